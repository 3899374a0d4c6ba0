// Stand-in for Minecraft's sound event.
package net.minecraft.sounds;

public record SoundEvent(String id) {}
