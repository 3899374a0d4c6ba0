// Stand-in for Minecraft's block tags used by tool tiers.
package net.minecraft.tags;

public final class BlockTags {
    public static final TagKey<Object> INCORRECT_FOR_NETHERITE_TOOL = new TagKey<>("minecraft:incorrect_for_netherite_tool");

    private BlockTags() {}
}
