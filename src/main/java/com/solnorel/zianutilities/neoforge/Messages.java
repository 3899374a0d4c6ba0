/*
 * Adds a chat prefix to outgoing messages, with the prefix text read from
 * config/zianutilities/messages.json and cached in memory. format wraps a message as marker, bold
 * gold prefix, separator and body. It gets the prefix from prefix(), which checks the file at most
 * once every five seconds and parses it again only when the file's modification time has changed.
 * If the file is invalid or unreadable, the last accepted prefix stays in use.
 */
package com.solnorel.zianutilities.neoforge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/** Live-reloads the public prefix without forcing a server restart. */
public final class Messages {
    private Messages() {}

    /**
     * This is the in-memory value. It starts as the default and is replaced only by a prefix that
     * passes validation.
     */
    private static String prefix = "Rassvet";
    /**
     * nanoTime deadline before which prefix() returns the cached value without touching the disk.
     */
    private static long nextRead;
    /**
     * Millisecond modification time of the last file that parsed successfully. Starting at
     * Long.MIN_VALUE forces the first successful check to parse the file.
     */
    private static long modified = Long.MIN_VALUE;

    private static synchronized String prefix() {
        long now = System.nanoTime();
        if (now < nextRead) return prefix;
        // The deadline is moved forward before any file access, so a failing read is also retried
        // at most once per five-second window.
        nextRead = now + 5_000_000_000L;
        Path file = FMLPaths.CONFIGDIR.get().resolve("zianutilities/messages.json");
        try {
            // A missing file is recreated with the default prefix. CREATE_NEW makes the write
            // fail, instead of overwriting, if another writer created the file first.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "{\n  \"prefix\": \"Rassvet\"\n}\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            // Symbolic links and files larger than 4096 bytes are rejected before they are read.
            if (Files.isSymbolicLink(file) || Files.size(file) > 4096) throw new IllegalArgumentException("Archivo de mensajes inv\u00e1lido");
            long stamp = Files.getLastModifiedTime(file).toMillis();
            // An unchanged timestamp means the cached prefix already matches the file, so the JSON
            // is not parsed again.
            if (stamp == modified) return prefix;
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "prefix" key or a value that is not a string throws here and is handled by
            // the catch below.
            String next = json.get("prefix").getAsString();
            // For example, "  " is rejected as blank, and a 40-character name is rejected for
            // being over 32 characters. Control characters such as newlines are also rejected.
            if (next.isBlank() || next.length() > 32 || next.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Prefijo inv\u00e1lido");
            prefix = next;
            // The timestamp is recorded only after a successful parse. An edited but invalid file
            // is therefore read again on the next window, and it is picked up once it is fixed.
            modified = stamp;
        } catch (Exception e) {
            LoggerFactory.getLogger("zianutilities").warn("No se pudo leer messages.json; se conserva el \u00faltimo prefijo v\u00e1lido: {}", e.toString());
        }
        return prefix;
    }

    /**
     * Blank text, and text that already starts with the marker character, is returned unchanged,
     * so a message that was already formatted is not prefixed twice.
     */
    public static Component format(Component original) {
        String text = original.getString();
        if (text.isBlank() || text.startsWith("\u2726")) return original;
        MutableComponent body = original.copy();
        // The body is a copy, so the caller's component keeps its style. Only an uncoloured body
        // is turned gray.
        if (body.getStyle().getColor() == null) body.withStyle(ChatFormatting.GRAY);
        return Component.literal("\u2726 ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(prefix()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(" \u00bb ").withStyle(ChatFormatting.DARK_GRAY)).append(body);
    }
}
