package com.solnorel.zianutilities.neoforge.economy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.ModList;

/** Checks by reflection that the wallet mod's API is loaded and has every method the port calls. */
public final class AvecoinsContractProbe {
    static final String API = "avecoins.api.WalletApi";

    private AvecoinsContractProbe() {}

    public record ProbeResult(boolean compatible, String detail, Set<String> currencies) {}

    static Method method(String name, Class<?>... parameters) throws ReflectiveOperationException {
        return Class.forName(API).getMethod(name, parameters);
    }

    static String describe(Throwable failure) {
        return String.valueOf(failure instanceof InvocationTargetException wrapped ? wrapped.getCause() : failure);
    }

    @SuppressWarnings("unchecked")
    public static ProbeResult inspect() {
        if (!ModList.get().isLoaded("avecoins")) return new ProbeResult(false, "wallet mod not loaded", Set.of());
        try {
            method("balance", UUID.class, String.class);
            method("debit", UUID.class, UUID.class, String.class, long.class);
            Set<String> currencies = Set.copyOf((Collection<String>) method("currencies").invoke(null));
            return new ProbeResult(true, "wallet API ready", currencies);
        } catch (ClassNotFoundException absent) {
            return new ProbeResult(false, "wallet mod not loaded", Set.of());
        } catch (NoSuchMethodException missing) {
            return new ProbeResult(false, "wallet API lacks " + missing.getMessage(), Set.of());
        } catch (Exception | LinkageError failure) {
            return new ProbeResult(false, "wallet API failed: " + describe(failure), Set.of());
        }
    }
}
