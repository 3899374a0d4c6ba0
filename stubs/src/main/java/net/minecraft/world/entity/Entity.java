// Stand-in for a Minecraft entity: its id, level and age in ticks.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class Entity {
    public int tickCount;
    protected final Level level;
    protected UUID uuid = UUID.randomUUID();

    protected Entity(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }
}
