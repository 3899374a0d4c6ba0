// Stand-in for a Bukkit permission holder.
package org.bukkit.permissions;

public interface Permissible {
    void recalculatePermissions();
}
