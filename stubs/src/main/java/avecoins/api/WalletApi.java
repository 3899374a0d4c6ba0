// Stand-in for the wallet mod's ("avecoins") API: balances kept in memory per player and currency.
package avecoins.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WalletApi {
    public enum Outcome { APPLIED, INSUFFICIENT_BALANCE, UNKNOWN_CURRENCY, INVALID_AMOUNT }

    private static Set<String> currencies = Set.of();
    private static final Map<UUID, Map<String, Long>> BALANCES = new HashMap<>();
    private static final Map<UUID, Outcome> OPERATIONS = new HashMap<>();

    private WalletApi() {}

    public static synchronized Set<String> currencies() { return currencies; }

    /** Throws IllegalArgumentException for a currency that is not managed. */
    public static synchronized long balance(UUID player, String currency) {
        if (!currencies.contains(currency)) throw new IllegalArgumentException("Unknown currency " + currency);
        return BALANCES.getOrDefault(player, Map.of()).getOrDefault(currency, 0L);
    }

    /** Applied at most once per operation id: a repeated id returns its first outcome. */
    public static synchronized Outcome debit(UUID operation, UUID player, String currency, long amount) {
        return OPERATIONS.computeIfAbsent(operation, id -> {
            if (!currencies.contains(currency)) return Outcome.UNKNOWN_CURRENCY;
            if (amount <= 0) return Outcome.INVALID_AMOUNT;
            long balance = balance(player, currency);
            if (balance < amount) return Outcome.INSUFFICIENT_BALANCE;
            setBalance(player, currency, balance - amount);
            return Outcome.APPLIED;
        });
    }

    /** For the host example and tests: declares the managed currency ids. */
    public static synchronized void setCurrencies(Set<String> ids) { currencies = Set.copyOf(ids); }

    /** For the host example and tests: sets a player's balance in one currency. */
    public static synchronized void setBalance(UUID player, String currency, long amount) {
        BALANCES.computeIfAbsent(player, id -> new HashMap<>()).put(currency, amount);
    }
}
