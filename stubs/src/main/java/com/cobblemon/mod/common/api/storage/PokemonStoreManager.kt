// Stand-in for Cobblemon's store manager: one file-backed factory per running server, saving to <world>/pokemon.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.adapter.flatfile.JSONStoreAdapter
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.server.ServerStoppingEvent

class PokemonStoreManager {
    private val factories = mutableListOf<FileBackedPokemonStoreFactory<*>>()
    private var server: MinecraftServer? = null

    init {
        // Every cached store is saved when its server stops.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent::class.java) { event ->
            if (event.server === server) factories.forEach { it.saveAll(event.server.registryAccess()) }
        }
    }

    fun getParty(player: ServerPlayer): PlayerPartyStore = factory(player).getParty(player.getUUID(), player.registryAccess())

    fun getPC(player: ServerPlayer): PCStore = factory(player).getPC(player.getUUID(), player.registryAccess())

    /** A new server (a restart) gets a fresh factory, which reads what the last one saved. */
    private fun factory(player: ServerPlayer): FileBackedPokemonStoreFactory<*> {
        if (player.server !== server) {
            server = player.server
            factories.clear()
            factories += FileBackedPokemonStoreFactory(JSONStoreAdapter(player.server.getWorldPath(LevelResource.ROOT).resolve("pokemon")))
        }
        return factories.first()
    }
}
