// Stand-in for Bukkit's default holders of a permission.
package org.bukkit.permissions;

public enum PermissionDefault { TRUE, FALSE, OP, NOT_OP }
