package com.solnorel.zianutilities.neoforge.hub;

import com.solnorel.zianutilities.neoforge.breeding.client.GuiReturn;

import net.minecraft.client.Minecraft;

public final class ZianHubNetwork {
    private ZianHubNetwork() {}

    /** Back to the previous menu when there is one; otherwise the screen closes. */
    public static void requestHub() {
        if (!GuiReturn.returnToMenu()) Minecraft.getInstance().setScreen(null);
    }
}
