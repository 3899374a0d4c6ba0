// Stand-in for Bukkit's plugin manager: the registered permissions and who holds each by default.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class PluginManager {
    private final Map<String, Permission> permissions = new HashMap<>();
    /** The default each node had when its holders were last recalculated. */
    public final Map<String, PermissionDefault> effective = new HashMap<>();

    public Permission getPermission(String name) { return permissions.get(name); }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null)
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
    }

    /**
     * This only records the default, while Bukkit recalculates the permissibles subscribed to it.
     */
    public void recalculatePermissionDefaults(Permission permission) { effective.put(permission.getName(), permission.getDefault()); }
}
