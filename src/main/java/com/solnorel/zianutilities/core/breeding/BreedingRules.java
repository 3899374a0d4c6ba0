package com.solnorel.zianutilities.core.breeding;

public final class BreedingRules {
    private BreedingRules() {}
    public record Quote(long reductionMillis) {}

    /**
     * What units at rateMillis each buy: only time above the later of now and the job's minimum
     * is useful, so the reduction is capped there, and units beyond those needed are refused.
     */
    public static Quote quote(long startedAt, long baseMillis, long minimumMillis, long reductionMillis, long now, long rateMillis, long units) {
        // No reduction can bring the ready time before now or before start plus the minimum.
        long floor = Math.max(now, startedAt + minimumMillis);
        long useful = Math.max(0L, Math.max(startedAt + minimumMillis, startedAt + baseMillis - reductionMillis) - floor);
        // Rounds up: 25 min useful at 10 min each needs 3 units, the third buying only 5 min.
        // rateMillis must be above zero.
        long needed = useful / rateMillis + (useful % rateMillis == 0 ? 0 : 1);
        if (needed == 0) throw new IllegalStateException("La crianza ya está en su tiempo mínimo");
        if (units < 1 || units > needed) throw new IllegalArgumentException("Unidades inválidas: de 1 a " + needed);
        return new Quote(Math.min(useful, units * rateMillis));
    }
}
