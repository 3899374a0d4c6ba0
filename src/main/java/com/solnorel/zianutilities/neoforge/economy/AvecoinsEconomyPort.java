package com.solnorel.zianutilities.neoforge.economy;

import static com.solnorel.zianutilities.neoforge.economy.AvecoinsContractProbe.describe;
import static com.solnorel.zianutilities.neoforge.economy.AvecoinsContractProbe.method;

import com.solnorel.zianutilities.core.economy.EconomyBalanceResult;
import com.solnorel.zianutilities.core.economy.EconomyMutationResult;
import com.solnorel.zianutilities.core.economy.EconomyOperation;

import java.util.UUID;

/** Reads and charges wallet balances through the wallet mod's API, reached only by reflection. */
public final class AvecoinsEconomyPort {
    public EconomyBalanceResult balance(UUID playerId, String currency) {
        try {
            return new EconomyBalanceResult.Available(
                    (long) method("balance", UUID.class, String.class).invoke(null, playerId, currency));
        } catch (Exception | LinkageError failure) {
            return new EconomyBalanceResult.Unavailable(describe(failure));
        }
    }

    public EconomyMutationResult debit(EconomyOperation operation) {
        Object outcome;
        try {
            outcome = method("debit", UUID.class, UUID.class, String.class, long.class).invoke(null,
                    operation.getOperationId(), operation.getPlayerId(), operation.getCurrency(), operation.getAmount());
        } catch (Exception | LinkageError failure) {
            // The charge may or may not have happened, so a failed call is never read as a refusal.
            return new EconomyMutationResult.Uncertain(describe(failure));
        }
        String name = outcome instanceof Enum<?> value ? value.name() : String.valueOf(outcome);
        return switch (name) {
            case "APPLIED" -> EconomyMutationResult.Applied.INSTANCE;
            case "INSUFFICIENT_BALANCE", "UNKNOWN_CURRENCY", "INVALID_AMOUNT" -> new EconomyMutationResult.Rejected(name);
            default -> new EconomyMutationResult.Uncertain(name);
        };
    }
}
