// Stand-in for NeoForge's payload registry and the connection between the one client and the server:
// every payload is encoded and decoded through its codec, then handled when the host flushes the network.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient, HandlerThread thread) {}

    private static final Map<ResourceLocation, Channel> CHANNELS = new HashMap<>();
    private static final Queue<Runnable> IN_FLIGHT = new ArrayDeque<>();

    static void register(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient, HandlerThread thread) {
        CHANNELS.put(id, new Channel(codec, handler, toClient, thread));
    }

    public static boolean hasChannel(ServerGamePacketListenerImpl connection, ResourceLocation id) { return connection.channels.contains(id); }

    /** The channels a client with this mod installed declares when it connects. */
    public static java.util.Set<ResourceLocation> channels() { return CHANNELS.keySet(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(CustomPacketPayload payload, ServerPlayer player, boolean toClient) {
        Channel channel = CHANNELS.get(payload.type().id());
        if (channel == null || channel.toClient != toClient || !player.connection.channels.contains(payload.type().id()))
            throw new IllegalStateException("Unknown payload channel " + payload.type().id());
        // Unlike NeoForge, the payload never crosses a connection here: it is encoded and decoded
        // in this process, and its handler waits for flush.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.registryAccess());
        ((StreamCodec) channel.codec).encode(buffer, payload);
        Object received = ((StreamCodec) channel.codec).decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        Player receiver = toClient ? Minecraft.getInstance().player : player;
        Runnable handle = () -> ((IPayloadHandler) channel.handler).handle(received, () -> receiver);
        // A payload sent to the client runs inside flush whatever its handler thread, whereas
        // NeoForge runs main-thread handlers on the receiving side's main thread.
        IN_FLIGHT.add(toClient || channel.thread != HandlerThread.MAIN ? handle : () -> player.getServer().execute(handle));
    }

    /** Delivers every payload in flight, including those sent while handling them. */
    public static void flush() {
        for (Runnable next; (next = IN_FLIGHT.poll()) != null; ) next.run();
    }

    private NetworkRegistry() {}
}
