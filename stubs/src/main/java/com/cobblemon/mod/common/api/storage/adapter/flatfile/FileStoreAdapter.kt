// Stand-in for Cobblemon's file store adapter, and its JSON one: <root>/<store class>/<uuid>.json.
package com.cobblemon.mod.common.api.storage.adapter.flatfile

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import net.minecraft.core.RegistryAccess

interface FileStoreAdapter<S> {
    /** The saved store, or null when none was saved. */
    fun <E : PokemonStore<*>> load(storeClass: Class<E>, uuid: UUID, registryAccess: RegistryAccess): E?

    fun save(storeClass: Class<out PokemonStore<*>>, uuid: UUID, serialized: S)

    fun serialize(store: PokemonStore<*>, registryAccess: RegistryAccess): S
}

class JSONStoreAdapter(private val root: Path) : FileStoreAdapter<JsonObject> {
    fun file(storeClass: Class<*>, uuid: UUID): Path = root.resolve(storeClass.simpleName.lowercase()).resolve("$uuid.json")

    override fun <E : PokemonStore<*>> load(storeClass: Class<E>, uuid: UUID, registryAccess: RegistryAccess): E? {
        val file = file(storeClass, uuid)
        if (!Files.isRegularFile(file)) return null
        return storeClass.getConstructor(UUID::class.java).newInstance(uuid)
            .also { it.loadFromJSON(JsonParser.parseString(Files.readString(file)).asJsonObject) }
    }

    /** Written to a temporary file first and moved over the old one, so a save is whole or absent. */
    override fun save(storeClass: Class<out PokemonStore<*>>, uuid: UUID, serialized: JsonObject) {
        val file = file(storeClass, uuid)
        Files.createDirectories(file.parent)
        val temporary = file.resolveSibling("$uuid.json.tmp")
        Files.writeString(temporary, serialized.toString())
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun serialize(store: PokemonStore<*>, registryAccess: RegistryAccess) = store.saveToJSON()
}
