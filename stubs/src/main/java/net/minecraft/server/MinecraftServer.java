// Stand-in for the Minecraft server: world folder, players, commands, server thread, ticks and lifecycle events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path world;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList players = new PlayerList();
    private final Level overworld = new Level(false);
    private final Commands commands = new Commands();

    public MinecraftServer(Path world) { this.world = world.toAbsolutePath().normalize(); }

    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }

    public PlayerList getPlayerList() { return players; }

    public Level overworld() { return overworld; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task on the server thread: queued for the next tick when called from elsewhere. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, "Server", 4); }

    /**
     * Only command registration and ServerStartedEvent are posted; NeoForge also posts the
     * about-to-start and starting events first.
     */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void login(ServerPlayer player) {
        players.getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void tickServer() {
        // Only Post tick events are posted here; NeoForge also posts the Pre events.
        for (Runnable task; (task = poll()) != null; ) task.run();
        for (ServerPlayer player : players.getPlayers()) {
            player.tickCount++;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private Runnable poll() { synchronized (tasks) { return tasks.poll(); } }

    /**
     * Posts only the stopping event; no world save and no ServerStoppedEvent follow, unlike
     * Minecraft.
     */
    public void stop() { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this)); }
}
