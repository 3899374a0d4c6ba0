// Stand-in for a Minecraft level: adding an entity fires the join event.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class Level {
    private final boolean clientSide;

    public Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }

    public boolean addFreshEntity(Entity entity) {
        // Only posts the event; no entity is added to the level.
        return !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled();
    }
}
