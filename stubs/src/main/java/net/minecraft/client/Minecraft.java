// Stand-in for the game client: its window, font, open screen and the player it plays as.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    private final Window window = new Window();
    public Screen screen;
    public Player player;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }

    /**
     * Null only closes here; Minecraft opens the title screen when no world is loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs on the client thread; this host has one thread for client and server. */
    public void execute(Runnable task) { task.run(); }

    public void tick() { if (screen != null) screen.tick(); }
}
