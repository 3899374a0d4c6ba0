// Stand-in for Cobblemon's file-backed store factory: caches each player's stores, loading them through its adapter.
package com.cobblemon.mod.common.api.storage.factory

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.adapter.flatfile.FileStoreAdapter
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import java.util.UUID
import net.minecraft.core.RegistryAccess

class FileBackedPokemonStoreFactory<S>(private val fileAdapter: FileStoreAdapter<S>) {
    private val cache = LinkedHashMap<Pair<Class<*>, UUID>, PokemonStore<*>>()

    fun getParty(playerID: UUID, registryAccess: RegistryAccess): PlayerPartyStore = get(PlayerPartyStore::class.java, playerID, registryAccess)

    fun getPC(playerID: UUID, registryAccess: RegistryAccess): PCStore = get(PCStore::class.java, playerID, registryAccess)

    fun isCached(store: PokemonStore<*>): Boolean = cache.values.any { it === store }

    fun save(store: PokemonStore<*>, registryAccess: RegistryAccess) =
        getAdapter().save(store.javaClass, store.uuid, getAdapter().serialize(store, registryAccess))

    fun saveAll(registryAccess: RegistryAccess) = cache.values.forEach { save(it, registryAccess) }

    private fun <E : PokemonStore<*>> get(type: Class<E>, uuid: UUID, registryAccess: RegistryAccess): E = type.cast(cache.getOrPut(type to uuid) {
        getAdapter().load(type, uuid, registryAccess) ?: type.getConstructor(UUID::class.java).newInstance(uuid)
    })

    private fun getAdapter() = fileAdapter
}
