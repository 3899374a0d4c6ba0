// Stand-in for a player's server connection: the payload channels that the player's client declared.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ServerGamePacketListenerImpl {
    public final Set<ResourceLocation> channels = new HashSet<>();
}
