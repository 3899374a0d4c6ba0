// Stand-in for Minecraft's armour item: a material and a piece type.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    public int getDefense() { return material.value().getDefense(type); }

    public enum Type {
        /**
         * Has no BODY type, which Minecraft's enum has for animal armour.
         */
        HELMET("helmet", 11), CHESTPLATE("chestplate", 16), LEGGINGS("leggings", 15), BOOTS("boots", 13);

        private final String name;
        private final int durability;

        Type(String name, int durability) { this.name = name; this.durability = durability; }

        public String getName() { return name; }

        public int getDurability(int multiplier) { return durability * multiplier; }
    }
}
