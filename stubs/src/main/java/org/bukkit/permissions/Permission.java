// Stand-in for a Bukkit permission node with its default.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private PermissionDefault value;

    public Permission(String name, PermissionDefault value) { this.name = name; this.value = value; }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return value; }

    /**
     * This only stores the value, while Bukkit's setDefault also recalculates the node's holders.
     */
    public void setDefault(PermissionDefault value) { this.value = value; }
}
