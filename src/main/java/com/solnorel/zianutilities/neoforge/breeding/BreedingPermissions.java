/*
 * Resolves breeding permission nodes through LuckPermsLookup with fallbacks, and derives how many
 * breeding slots a player gets from those nodes and the config.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.solnorel.zianutilities.neoforge.UtilitiesPermissions;

import net.minecraft.server.level.ServerPlayer;

public final class BreedingPermissions {
    private BreedingPermissions() {
    }

    public static boolean allows(ServerPlayer player, String action, boolean admin) {
        try {
            return switch (LuckPermsLookup.lookup(player, "zianutilities.breeding." + action)) {
                case TRUE -> true;
                case FALSE -> false;
                // An unset node allows non-admin checks. For admin checks, the "admin" action
                // falls back to UtilitiesPermissions' admin.breeding node and any other action to
                // permission level 2. A lookup failure, including a LinkageError from a missing
                // class, denies.
                case ABSENT, UNDEFINED -> !admin || (action.equals("admin") ? UtilitiesPermissions.allows(player, "admin.breeding", true) : player.hasPermissions(2));
            };
        } catch (Exception | LinkageError error) {
            return false;
        }
    }

    public static int slots(ServerPlayer p, BreedingConfig c) {
        int count = c.defaultSlots;
        if (allows(p, "slots.vip", true)) count = c.vipSlots;
        // Only an explicit TRUE on a numbered node counts. With defaults 1 and 2 and slots.5
        // granted, the result is 5, and the final min caps it at maxSlots.
        for (int n = 1; n <= c.maxSlots; n++) if (explicit(p, "slots." + n)) count = Math.max(count, n);
        return Math.min(count, c.maxSlots);
    }

    private static boolean explicit(ServerPlayer p, String node) {
        try { return LuckPermsLookup.lookup(p, "zianutilities.breeding." + node) == LuckPermsLookup.Decision.TRUE; }
        catch (Exception | LinkageError e) { return false; }
    }
}
