// Stand-in for Minecraft's data component patch: the components a stack sets beyond its item's defaults.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<DataComponentType<?>, Object> values) {}
