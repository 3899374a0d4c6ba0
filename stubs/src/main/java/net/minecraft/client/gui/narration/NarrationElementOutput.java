// Stand-in for the narrator output of a widget; nothing is narrated here.
package net.minecraft.client.gui.narration;

/**
 * Has no methods here, unlike Minecraft's, which takes narration parts.
 */
public interface NarrationElementOutput {}
