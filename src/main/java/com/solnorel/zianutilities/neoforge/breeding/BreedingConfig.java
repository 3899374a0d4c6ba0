/*
 * Holds breeding settings bound from a JSON file with Gson and checks them. load writes a default
 * file if none exists, then reads it strictly to reject duplicate keys and any extra top-level
 * value. It then binds and validates the fields and may upgrade a legacy file in place. Keys
 * missing from the JSON keep their field initializer values, because the class has a no-argument
 * constructor.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.solnorel.zianutilities.core.storage.StorageFiles;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BreedingConfig {
    public boolean enabled = false;
    public int balanceRevision = 1;
    public boolean respectGenerationRestrictions = false;
    public long baseMinutes = 720;
    public long minimumMinutes = 120;
    public int defaultSlots = 1;
    public int vipSlots = 2;
    public int maxSlots = 8;
    public double alphaChance = 0.05D;

    /**
     * Returns a new mutable LinkedHashMap on each call in insertion order, so each config and each
     * upgrade gets its own copy.
     */
    public static Map<String, Long> defaultCurrencies() {
        var values = new LinkedHashMap<String, Long>();
        values.put("avecoins:coppercoin", 2L);
        values.put("avecoins:ironcoin", 5L);
        values.put("avecoins:goldcoin", 10L);
        values.put("avecoins:diamondcoin", 20L);
        values.put("avecoins:netheritecoin", 40L);
        values.put("avecoins:goldticket", 60L);
        values.put("avecoins:diamondticket", 120L);
        values.put("avecoins:netheriteticket", 220L);
        return values;
    }

    /**
     * Keys are namespaced ids such as "avecoins:coppercoin", and values are minutes; validate
     * bounds both.
     */
    public Map<String, Long> currencyReductionsMinutes = defaultCurrencies();

    public static BreedingConfig load(Path path) throws Exception {
        var gson = new GsonBuilder().setPrettyPrinting().create();
        if (!StorageFiles.exists(path)) {
            StorageFiles.createDirectories(path.getParent());
            StorageFiles.writeString(path, gson.toJson(new BreedingConfig()));
        }
        // The text is read once, so the duplicate check, the Gson binding and the raw parse all
        // see the same content.
        String text = StorageFiles.readString(path);
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            // Consumes exactly the first top-level value, throwing on any duplicate key inside it.
            uniqueKeys(reader);
            // A strict reader refuses to look past the first value, so the reader turns lenient to
            // find a second top-level value after it.
            reader.setLenient(true);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("JSON adicional");
        }
        BreedingConfig c = gson.fromJson(text, BreedingConfig.class);
        // A file holding only JSON null passes the key check and binds to null, so it is rejected
        // here.
        if (c == null) throw new IllegalArgumentException("Configuración vacía");
        c.validate();
        // A raw tree is needed because the bound object cannot tell a missing balanceRevision from
        // its default of 1.
        JsonObject raw = JsonParser.parseString(text).getAsJsonObject();
        // Upgrades an untouched legacy 24h config to the 12h balance, keeping a backup of the original
        if (!raw.has("balanceRevision") && c.baseMinutes == 1440
                && c.currencyReductionsMinutes.equals(Map.of("avecoins:coppercoin", 2L, "avecoins:diamondcoin", 20L, "avecoins:netheriteticket", 220L))) {
            // For a file named breeding.json the backup is breeding.json.before-12h.json. It is
            // written only if absent, so the first original is never overwritten.
            Path backup = path.resolveSibling(path.getFileName() + ".before-12h.json");
            if (!StorageFiles.exists(backup)) StorageFiles.writeString(backup, text);
            c.baseMinutes = 720;
            c.currencyReductionsMinutes = defaultCurrencies();
            c.balanceRevision = 1;
            // The rewritten file now contains balanceRevision, so raw.has is true on later loads
            // and this upgrade runs at most once per file.
            StorageFiles.writeString(path, gson.toJson(c));
        }
        return c;
    }

    // Rejects duplicate object keys at any nesting depth
    private static void uniqueKeys(JsonReader r) throws IOException {
        switch (r.peek()) {
            case BEGIN_OBJECT -> {
                r.beginObject();
                var keys = new HashSet<String>();
                while (r.hasNext()) {
                    String key = r.nextName();
                    // Each object keeps its own key set, so the same key in sibling or nested
                    // objects is allowed.
                    if (!keys.add(key)) throw new IllegalArgumentException("Clave duplicada: " + key);
                    uniqueKeys(r);
                }
                r.endObject();
            }
            case BEGIN_ARRAY -> {
                r.beginArray();
                while (r.hasNext()) uniqueKeys(r);
                r.endArray();
            }
            // Primitives and nulls have no keys and are simply skipped.
            default -> r.skipValue();
        }
    }

    public void validate() {
        // Requires 120 <= minimumMinutes <= baseMinutes <= 525600 and defaultSlots between 1 and
        // maxSlots, with maxSlots at most 8. vipSlots must lie between defaultSlots and maxSlots,
        // and alphaChance must be a finite value from 0 to 1. The defaults pass: minimum 120, base
        // 720, and slots 1, 2 and 8. Each currency key must match lowercase "namespace" or
        // "namespace:path", with at most 128 entries and values from 1 to 525600.
        if (baseMinutes < minimumMinutes || minimumMinutes < 120 || baseMinutes > 525_600L || defaultSlots < 1
                || maxSlots > 8 || maxSlots < defaultSlots || vipSlots < defaultSlots || vipSlots > maxSlots
                || !Double.isFinite(alphaChance) || alphaChance < 0 || alphaChance > 1
                || currencyReductionsMinutes == null || currencyReductionsMinutes.size() > 128
                || currencyReductionsMinutes.entrySet().stream().anyMatch(e -> e.getKey() == null
                || !e.getKey().matches("[a-z0-9_.-]+(?::[a-z0-9/._-]+)?") || e.getValue() == null
                || e.getValue() < 1 || e.getValue() > 525_600L)) {
            throw new IllegalArgumentException("Configuración de crianza inválida");
        }
    }
}
