// Stand-in for a Bukkit player: recomputes its permissions and command tree when asked.
package org.bukkit.entity;

import org.bukkit.permissions.Permissible;

public class Player implements Permissible {
    /**
     * These only count calls, while Bukkit's player does the recalculation and resends commands.
     */
    public int recalculated, commandUpdates;

    @Override public void recalculatePermissions() { recalculated++; }

    public void updateCommands() { commandUpdates++; }
}
