package com.solnorel.zianutilities.core.breeding;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One breeding reservation; every change makes a new version that the journal records. */
public record BreedingJob(UUID id, UUID owner, UUID first, UUID second, Child child, long startedAt, long baseMillis,
                          long minimumMillis, long reductionMillis, long updatedAt, Status status, String reason, List<Purchase> purchases) {
    /**
     * Every status except DELIVERED and CANCELLED keeps the job's slot taken, including BLOCKED
     * and UNCERTAIN.
     */
    public enum Status { ACTIVE, BLOCKED, ACCELERATING, DELIVERING, DELIVERED, CANCELLED, UNCERTAIN }
    /**
     * An UNCERTAIN purchase can still be settled later to APPLIED or REJECTED, but nothing is
     * settled back to PENDING.
     */
    public enum Payment { PENDING, APPLIED, REJECTED, UNCERTAIN }
    public record Child(int schema, UUID uuid, String species, String form, String properties, List<Integer> ivs, String nature,
                        String ability, String gender, String ball, boolean shiny, boolean alpha, float scale) {}
    public record Purchase(UUID id, String currency, long units, long rateMillis, long reductionMillis, Payment payment) {}

    /** Reductions shorten the base time but never below the minimum. */
    public long readyAt() { return Math.max(startedAt + minimumMillis, startedAt + baseMillis - reductionMillis); }
    public boolean occupiesSlot() { return status != Status.DELIVERED && status != Status.CANCELLED; }

    /**
     * Identity, parents, child, start and base time never change between versions; only reduction,
     * minimum, status, reason, purchases and updatedAt do.
     */
    private BreedingJob with(long reduction, long minimum, long now, Status next, String why, List<Purchase> bought) {
        return new BreedingJob(id, owner, first, second, child, startedAt, baseMillis, minimum, reduction, now, next, why, bought);
    }
    public BreedingJob phase(Status next, String why, long now) { return with(reductionMillis, minimumMillis, now, next, why, purchases); }

    /** Records the purchase as PENDING before the debit runs. */
    public BreedingJob begin(Purchase purchase, long now) {
        // The list is copied so the previous version keeps its own purchases.
        List<Purchase> bought = new ArrayList<>(purchases); bought.add(purchase);
        return with(reductionMillis, minimumMillis, now, Status.ACCELERATING, "", bought);
    }

    /** Settles the last purchase: only APPLIED takes its reduction; UNCERTAIN leaves the job for review. */
    public BreedingJob payment(Payment result, long now) {
        Purchase last = purchases.isEmpty() ? null : purchases.get(purchases.size() - 1);
        // Only the last purchase is settled, and only while it is PENDING or UNCERTAIN.
        if (last == null || result == Payment.PENDING || last.payment() == Payment.APPLIED || last.payment() == Payment.REJECTED)
            throw new IllegalStateException("No hay cobro pendiente");
        List<Purchase> bought = new ArrayList<>(purchases);
        bought.set(bought.size() - 1, new Purchase(last.id(), last.currency(), last.units(), last.rateMillis(), last.reductionMillis(), result));
        boolean uncertain = result == Payment.UNCERTAIN;
        // For example, a 10 min reduction plus an APPLIED 5 min purchase gives 15 min; REJECTED or
        // UNCERTAIN adds nothing.
        return with(reductionMillis + (result == Payment.APPLIED ? last.reductionMillis() : 0L), minimumMillis, now,
                uncertain ? Status.UNCERTAIN : Status.ACTIVE, uncertain ? "PAYMENT" : "", bought);
    }

    /** Admin shortcut: lowers the minimum and raises the reduction just enough to be ready now; the job stays ACTIVE to be delivered. */
    public BreedingJob completeNow(long now, String operator) {
        if (status != Status.ACTIVE && status != Status.BLOCKED) throw new IllegalStateException("La crianza no está activa");
        // Started at 0 with 60 min base, 30 min minimum and now at 20 min: reduction becomes 40
        // and minimum 20, so both bounds give 20.
        return with(Math.max(reductionMillis, startedAt + baseMillis - now), Math.min(minimumMillis, now - startedAt), now, Status.ACTIVE, "Operator: " + operator, purchases);
    }
}
