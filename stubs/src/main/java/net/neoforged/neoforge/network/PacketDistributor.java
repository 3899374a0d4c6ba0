// Stand-in for NeoForge's packet distributor between the server and the one client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, player, true);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(more, player, true);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Casts the client player to ServerPlayer; NeoForge's version sends over the client
        // connection without one.
        ServerPlayer player = (ServerPlayer) Minecraft.getInstance().player;
        NetworkRegistry.send(payload, player, false);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(more, player, false);
    }

    private PacketDistributor() {}
}
