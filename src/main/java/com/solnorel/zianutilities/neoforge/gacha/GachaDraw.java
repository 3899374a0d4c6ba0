/*
 * Picks a prize index at random, with each index chosen in proportion to its weight; an empty list
 * or any null or non-positive weight is rejected.
 */
package com.solnorel.zianutilities.neoforge.gacha;

import java.util.List;
import java.util.random.RandomGenerator;

final class GachaDraw {
    private GachaDraw() {
    }

    static int choose(List<Integer> weights, RandomGenerator random) {
        if (weights.isEmpty() || weights.stream().anyMatch(weight -> weight == null || weight <= 0)) {
            throw new IllegalArgumentException("Every prize needs a positive weight");
        }
        long total = weights.stream().mapToLong(Integer::longValue).sum();
        // A uniform draw in [0, total) is walked down the weights: with weights 3 and 1, draws 0
        // to 2 return index 0 and draw 3 returns index 1.
        long draw = random.nextLong(total);
        for (int index = 0; index < weights.size(); index++) {
            draw -= weights.get(index);
            if (draw < 0) {
                return index;
            }
        }
        throw new IllegalStateException("Weighted draw overflow");
    }
}
