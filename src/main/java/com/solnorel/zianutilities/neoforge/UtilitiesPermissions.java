/*
 * Decides whether a command source may perform a named action, using LuckPerms nodes under
 * "zianutilities.", with operator level 2 as the fallback. An explicit false on the specific node,
 * or on the admin node when the action is administrative, always denies. An explicit true on
 * either node allows. When both are undefined, a normal action is allowed and an admin action
 * needs op level 2. Console sources are judged only by op level, and any lookup error denies.
 */
package com.solnorel.zianutilities.neoforge;

import com.solnorel.zianutilities.neoforge.breeding.LuckPermsLookup;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class UtilitiesPermissions {
    private UtilitiesPermissions() {}

    public static boolean allows(ServerPlayer player, String action, boolean admin) {
        return allows(player.createCommandSourceStack(), action, admin);
    }

    public static boolean allows(CommandSourceStack source, String action, boolean admin) {
        if (source.getPlayer() == null) return source.hasPermission(2);
        try {
            LuckPermsLookup.Decision specific = LuckPermsLookup.lookup(source.getPlayer(), "zianutilities." + action);
            if (specific == LuckPermsLookup.Decision.FALSE) return false;
            LuckPermsLookup.Decision parent = admin
                    ? LuckPermsLookup.lookup(source.getPlayer(), "zianutilities.admin")
                    : LuckPermsLookup.Decision.UNDEFINED;
            if (parent == LuckPermsLookup.Decision.FALSE) return false;
            if (specific == LuckPermsLookup.Decision.TRUE || parent == LuckPermsLookup.Decision.TRUE) return true;
            return !admin || source.hasPermission(2);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }
}
