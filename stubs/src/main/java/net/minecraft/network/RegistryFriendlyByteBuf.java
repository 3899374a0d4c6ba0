// Stand-in for Minecraft's registry-aware network buffer.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess access;

    /**
     * Starts with its own empty buffer; Minecraft's wraps a given one.
     */
    public RegistryFriendlyByteBuf(RegistryAccess access) { this.access = access; }

    public RegistryAccess registryAccess() { return access; }
}
