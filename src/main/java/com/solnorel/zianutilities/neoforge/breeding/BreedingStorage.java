/*
 * Gives breeding direct access to a player's Cobblemon PC and party and to the file-backed storage
 * behind them. Delivery uses this to save the PC after adding the child, and verification uses it
 * to read the saved data instead of live memory.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter;
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class BreedingStorage {
    record Handle(PCStore pc, PlayerPartyStore party, FileBackedPokemonStoreFactory<?> factory, FileStoreAdapter<?> adapter) {}
    /**
     * Reads the manager's private factories list by reflection and picks the file-backed factory
     * that has this PC cached and returns the same instance. Any other storage backend makes this
     * throw, which stops delivery.
     */
    static Handle open(ServerPlayer player) throws ReflectiveOperationException {
        PokemonStoreManager manager = Cobblemon.INSTANCE.getStorage();
        PCStore pc = manager.getPC(player);
        PlayerPartyStore party = manager.getParty(player);
        Field field = PokemonStoreManager.class.getDeclaredField("factories");
        field.setAccessible(true);
        for (Object candidate : (Iterable<?>) field.get(manager)) {
            if (candidate instanceof FileBackedPokemonStoreFactory<?> factory
                    && factory.isCached(pc)
                    && factory.getPC(player.getUUID(), player.registryAccess()) == pc) {
                // The adapter is fetched through a private method so that saved() can load stores
                // from disk.
                Method adapter = FileBackedPokemonStoreFactory.class.getDeclaredMethod("getAdapter");
                adapter.setAccessible(true);
                return new Handle(pc, party, factory, (FileStoreAdapter<?>) adapter.invoke(factory));
            }
        }
        throw new IllegalStateException("Proveedor de PC sin confirmación de guardado compatible");
    }
    /**
     * Checks the in-memory PC first, then the party.
     */
    static Pokemon live(Handle storage, UUID uuid) {
        Pokemon pc = storage.pc().get(uuid);
        return pc != null ? pc : storage.party().get(uuid);
    }
    /**
     * Loads fresh PC and party copies through the adapter, so the result reflects what was
     * persisted rather than what is in memory.
     */
    static Pokemon saved(Handle storage, ServerPlayer player, UUID uuid) throws Exception {
        Pokemon inPc = find(storage.adapter().load(PCStore.class, storage.pc().getUuid(), player.registryAccess()), uuid);
        return inPc != null ? inPc : find(storage.adapter().load(PlayerPartyStore.class, storage.party().getUuid(), player.registryAccess()), uuid);
    }
    static Pokemon find(PokemonStore<?> store, UUID uuid) {
        // A store that failed to load counts as not found.
        if (store == null) return null;
        for (Pokemon pokemon : store) if (pokemon.getUuid().equals(uuid)) return pokemon;
        return null;
    }
}
