// Stand-in for a player on the server: name, op level, chat received and connection.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private final int opLevel;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    /** What the player has been told, in order; the host prints and clears it. */
    public final List<Component> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, UUID id, String name, int opLevel) {
        super(server.overworld());
        this.server = server;
        this.uuid = id;
        this.name = name;
        this.opLevel = opLevel;
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermissions(int level) { return opLevel >= level; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this, name, opLevel); }

    /**
     * Only adds the message to received; Minecraft's player sends it to the client's chat.
     */
    public void sendSystemMessage(Component message) { received.add(message); }

    public RegistryAccess registryAccess() { return server.registryAccess(); }
}
