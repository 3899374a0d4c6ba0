// Stand-in for the LuckPerms mod: keeps each player's explicit nodes and answers, through the real
// LuckPerms API, only the calls that LuckPermsLookup makes; anything else is unsupported.
package luckpermsmod;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;

public final class LuckPermsMod {
    private LuckPermsMod() {}

    /** Registers a LuckPerms answering from these nodes (player -> node -> value). */
    public static void install(Map<UUID, Map<String, Boolean>> nodes) throws ReflectiveOperationException {
        LuckPerms api = proxy(LuckPerms.class, (name, args) -> name.equals("getPlayerAdapter")
                ? proxy(PlayerAdapter.class, (n, a) -> n.equals("getPermissionData")
                        ? permissions(nodes.getOrDefault(((ServerPlayer) a[0]).getUUID(), Map.of())) : null)
                : null);
        provider("register", LuckPerms.class).invoke(null, api);
    }

    public static void uninstall() throws ReflectiveOperationException { provider("unregister").invoke(null); }

    private static CachedPermissionData permissions(Map<String, Boolean> own) {
        // Only explicit nodes count: no groups or inheritance, which LuckPerms applies.
        return proxy(CachedPermissionData.class, (name, args) -> name.equals("checkPermission")
                ? Tristate.of(own.get((String) args[0])) : null);
    }

    private interface Answer { Object of(String method, Object[] args); }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object result = answer.of(method.getName(), args);
            // hashCode, equals and toString come here too, so they throw.
            if (result == null) throw new UnsupportedOperationException(method.getName());
            return result;
        }));
    }

    // LuckPermsProvider's register and unregister are package-private: the real mod calls them from its package.
    private static Method provider(String name, Class<?>... types) throws ReflectiveOperationException {
        Method method = LuckPermsProvider.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }
}
