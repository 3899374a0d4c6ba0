// Stand-in for a Minecraft player: inventory, ender chest and the open menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final SimpleContainer enderChest = new SimpleContainer(27);
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu() {};
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level) {
        super(level);
        // Holds only the 36 storage slots, index for index; Minecraft's menu also has crafting,
        // armour and offhand slots.
        for (int i = 0; i < inventory.getContainerSize(); i++) inventoryMenu.slots.add(new Slot(inventory, i, 0, 0));
    }

    public Inventory getInventory() { return inventory; }

    public SimpleContainer getEnderChestInventory() { return enderChest; }

    public void closeContainer() { containerMenu = inventoryMenu; }
}
