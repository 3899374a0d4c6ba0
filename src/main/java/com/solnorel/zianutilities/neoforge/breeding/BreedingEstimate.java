/*
 * Computes expected offspring IVs as probability-weighted averages of the parents' IVs, and
 * simplified level-1 stats from base stats and those IVs. Stats are indexed 0 to 5, and every IV
 * must lie in 0 to 31.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import java.util.ArrayList;
import java.util.List;

public final class BreedingEstimate {
    /**
     * Stands for a held item that forces one stat's IV: stat is an index 0 to 5 and iv is that
     * parent's value.
     */
    public record Power(int stat, int iv) {
        public Power {
            if (stat < 0 || stat >= 6 || iv < 0 || iv > 31) throw new IllegalArgumentException();
        }
    }

    public static List<Integer> ivs(List<Integer> a, List<Integer> b, boolean knot, List<Power> powers) {
        if (a.size() != 6 || b.size() != 6 || powers.size() > 2) throw new IllegalArgumentException();
        int count = knot ? 5 : 3;
        var result = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++) {
            if (a.get(i) < 0 || a.get(i) > 31 || b.get(i) < 0 || b.get(i) > 31) throw new IllegalArgumentException();
            double mean = (a.get(i) + b.get(i)) / 2D;
            double expected;
            if (powers.isEmpty()) {
                // Each stat is inherited with chance count/6, or else random with mean 15.5. Both
                // parents at 31 with no knot gives 0.5*31 + 0.5*15.5 = 23.25, which rounds to 23;
                // with the knot it is 5/6*31 + 1/6*15.5 ≈ 28.4, which rounds to 28.
                expected = count / 6D * mean + (1 - count / 6D) * 15.5D;
            } else {
                int matches = 0, sum = 0;
                for (var power : powers) if (power.stat() == i) { matches++; sum += power.iv(); }
                // Each listed Power is taken as equally likely to be the forced stat. The
                // remaining count-1 inherited picks spread over the other five stats. For one
                // Power on stat 0 at 31 with no knot, stat 0 expects 31, and every other stat uses
                // 2/5 of the parents' mean plus 3/5 of 15.5.
                double forced = matches / (double) powers.size();
                double other = (count - 1) / 5D;
                expected = sum / (double) powers.size() + (1 - forced) * (other * mean + (1 - other) * 15.5D);
            }
            result.add((int) Math.round(expected));
        }
        return List.copyOf(result);
    }

    public static List<Integer> stats(List<Integer> bases, List<Integer> ivs) {
        if (bases.size() != 6 || ivs.size() != 6) throw new IllegalArgumentException();
        var result = new ArrayList<Integer>();
        // Integer division makes this a level-1 formula: base 100 with IV 31 gives 231/100 = 2,
        // plus 11 for HP or 5 otherwise. A base HP of 1 always yields 1.
        for (int i = 0; i < 6; i++) result.add(i == 0 && bases.get(i) == 1 ? 1 :
                (2 * bases.get(i) + ivs.get(i)) / 100 + (i == 0 ? 11 : 5));
        return List.copyOf(result);
    }
}
