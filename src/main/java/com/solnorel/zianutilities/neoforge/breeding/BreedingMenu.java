/*
 * Delegates opening breeding for a server player to BreedingNetwork.open, with no logic of its
 * own.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import net.minecraft.server.level.ServerPlayer;

public final class BreedingMenu {
    private BreedingMenu() {
    }

    public static void open(ServerPlayer player) {
        BreedingNetwork.open(player);
    }
}
