// Stand-in for Minecraft's attribute modifiers of a tool: attack damage and speed.
package net.minecraft.world.item.component;

public record ItemAttributeModifiers(double attackDamage, double attackSpeed) {}
