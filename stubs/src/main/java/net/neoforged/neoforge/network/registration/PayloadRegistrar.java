// Stand-in for NeoForge's payload registrar.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final HandlerThread thread;

    /**
     * The version is ignored here, unlike NeoForge, which compares payload versions with the other
     * side on connection.
     */
    public PayloadRegistrar(String version, HandlerThread thread) { this.thread = thread; }

    public PayloadRegistrar executesOn(HandlerThread thread) { return new PayloadRegistrar("", thread); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type.id(), codec, handler, true, thread);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type.id(), codec, handler, false, thread);
        return this;
    }
}
