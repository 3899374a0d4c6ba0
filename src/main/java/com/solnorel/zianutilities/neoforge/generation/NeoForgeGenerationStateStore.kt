package com.solnorel.zianutilities.neoforge.generation

import com.google.gson.JsonParser
import com.solnorel.zianutilities.core.generation.Generation
import com.solnorel.zianutilities.core.storage.StorageFiles
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource

data class GenerationState(val enabled: Set<Generation>)

/**
 * Keeps the enabled generations in `<world>/data/zianutilities/generations.json` as
 * `{"enabled": [1, 2, ...]}`, a file operators edit by hand; it is written with all nine when missing.
 */
class NeoForgeGenerationStateStore(private val server: MinecraftServer) {
    fun load(): GenerationState {
        val path = server.getWorldPath(LevelResource.ROOT).resolve("data/zianutilities/generations.json")
        if (!StorageFiles.exists(path)) {
            StorageFiles.createDirectories(path.parent)
            StorageFiles.writeString(path, "{\"enabled\": [1, 2, 3, 4, 5, 6, 7, 8, 9]}\n")
        }
        val numbers = JsonParser.parseString(StorageFiles.readString(path)).asJsonObject.getAsJsonArray("enabled")
            ?: throw IllegalArgumentException("$path: missing \"enabled\" list")
        return GenerationState(numbers.map {
            Generation.entries.getOrNull(it.asInt - 1) ?: throw IllegalArgumentException("$path: unknown generation $it")
        }.toSet())
    }
}
