package com.solnorel.zianutilities.neoforge.breeding;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.server.level.ServerPlayer;

public final class LuckPermsLookup {
    private LuckPermsLookup() {}

    public enum Decision { TRUE, FALSE, UNDEFINED, ABSENT }

    /** The player's value for the node in LuckPerms; ABSENT when LuckPerms is not loaded. */
    public static Decision lookup(ServerPlayer player, String node) {
        try {
            return Decision.valueOf(LuckPermsProvider.get().getPlayerAdapter(ServerPlayer.class)
                    .getPermissionData(player).checkPermission(node).name());
        } catch (IllegalStateException | LinkageError notLoaded) {
            // get() throws IllegalStateException until LuckPerms registers; LinkageError when its API is missing.
            return Decision.ABSENT;
        }
    }
}
