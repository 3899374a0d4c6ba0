// Stand-in for Bukkit on a hybrid server: the plugin manager (null on a plain server) and the online players.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    /** Set by the host when it runs as a hybrid server. */
    public static PluginManager pluginManager;
    public static final List<Player> online = new ArrayList<>();

    public static PluginManager getPluginManager() { return pluginManager; }

    public static Collection<? extends Player> getOnlinePlayers() { return online; }

    private Bukkit() {}
}
