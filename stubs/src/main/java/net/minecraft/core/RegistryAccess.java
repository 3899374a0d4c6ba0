// Stand-in for Minecraft's registry access handed to storage and network code; the registries are static here.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
