// Stand-in for the game window: its size in GUI-scaled pixels, set by the host.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed until the host sets it, unlike Minecraft's real window.
     */
    public int guiScaledWidth = 480, guiScaledHeight = 270;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
