/*
 * Once the server has started, this class uses reflection to reach the Bukkit permission API on
 * hybrid servers. It gives each command root in ROOTS a permission node that defaults to granted,
 * so that ordinary players can see and run those commands. register only hooks the
 * ServerStartedEvent listener, and all the real work happens in enable. If the Bukkit classes are
 * not on the classpath, the step is skipped without a message. Any other reflection failure is
 * logged as a warning and does not stop startup.
 */
package com.solnorel.zianutilities.neoforge;

import java.util.Collection;
import java.util.List;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.LoggerFactory;

public final class HybridPublicAccess {
    /**
     * Each entry becomes the node "minecraft.command." plus the entry, for example
     * "minecraft.command.crianza".
     */
    public static final List<String> ROOTS = List.of("ZianUtilities", "crianza");

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> enable());
    }

    private static void enable() {
        try {
            // A ClassNotFoundException from these lookups means no Bukkit layer is present, and it
            // is handled by the first catch below.
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Class<?> permission = Class.forName("org.bukkit.permissions.Permission");
            Class<? extends Enum> defaults = (Class<? extends Enum>) Class.forName("org.bukkit.permissions.PermissionDefault");
            Class<?> managerType = Class.forName("org.bukkit.plugin.PluginManager");
            Object manager = bukkit.getMethod("getPluginManager").invoke(null);
            // If the server exposes no plugin manager, nothing is registered and no log line is
            // written.
            if (manager == null) return;
            // The default is looked up by its constant name through the raw enum class, because
            // PermissionDefault can only be reached reflectively.
            Object everyone = Enum.valueOf(defaults, "TRUE");
            for (String root: ROOTS) {
                String node = "minecraft.command." + root;
                Object existing = managerType.getMethod("getPermission", String.class).invoke(manager, node);
                // If a node is missing, it is created with the granted default and registered. If
                // it already exists, only its default is changed, which leaves any other settings
                // on it alone.
                if (existing == null) {
                    existing = permission.getConstructor(String.class, defaults).newInstance(node, everyone);
                    managerType.getMethod("addPermission", permission).invoke(manager, existing);
                } else permission.getMethod("setDefault", defaults).invoke(existing, everyone);
                // Defaults are recalculated for each node, so the change applies to permission
                // holders that were already computed.
                managerType.getMethod("recalculatePermissionDefaults", permission).invoke(manager, existing);
            }
            Class<?> permissible = Class.forName("org.bukkit.permissions.Permissible");
            Class<?> player = Class.forName("org.bukkit.entity.Player");
            // Players who are already online recompute their permissions and are sent a fresh
            // command tree, so the commands show up without a relog.
            for (Object online: (Collection<?>) bukkit.getMethod("getOnlinePlayers").invoke(null)) {
                permissible.getMethod("recalculatePermissions").invoke(online);
                player.getMethod("updateCommands").invoke(online);
            }
            LoggerFactory.getLogger("zianutilities").info("Public companion commands registered with Bukkit permission defaults; explicit permission denies remain respected.");
        } catch (ClassNotFoundException ignored) {
            // Not running on a Bukkit hybrid server; nothing to register.
        } catch (ReflectiveOperationException ex) {
            LoggerFactory.getLogger("zianutilities").warn("Could not register hybrid public companion permissions; allow minecraft.command.companions in your permission manager.", ex);
        }
    }

    private HybridPublicAccess() {}
}
