// Stand-in for the tooltip positioner.
package net.minecraft.client.gui.screens.inventory.tooltip;

/**
 * Has no methods here; Minecraft's places the tooltip on screen.
 */
public interface ClientTooltipPositioner {}
