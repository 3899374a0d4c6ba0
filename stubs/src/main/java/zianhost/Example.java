// The example: does the host's part and no more. It loads the mods found on the class path through their
// @Mod classes, starts a stand-in server on a world folder with one player, then reads typed lines.
package zianhost;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Example {
    private static boolean loaded;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final Minecraft client = Minecraft.getInstance();

    /**
     * Options: --name NAME, --op LEVEL, --party "SPEC; SPEC" (Pokémon properties, used when the saved party is empty),
     * --wallet "currency=amount,..." (the wallet mod present with those balances), --perms "node=true,..." (LuckPerms
     * present with those nodes), --hybrid (a Bukkit hybrid server), --capture-missions, --window WIDTHxHEIGHT.
     */
    public Example(Path gameDir, String... args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++)
            options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
        if (options.containsKey("--capture-missions")) System.setProperty("zianutilities.captureMissionTestEnabled", "true");
        String name = options.getOrDefault("--name", "Steve");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (options.containsKey("--wallet")) {
            Map<String, Long> balances = pairs(options.get("--wallet"), Long::parseLong);
            avecoins.api.WalletApi.setCurrencies(balances.keySet());
            for (String currency : balances.keySet()) // the wallet mod's coin items
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(currency))) BuiltInRegistries.ITEM.register(ResourceLocation.parse(currency), new Item(new Item.Properties()));
            balances.forEach((currency, amount) -> avecoins.api.WalletApi.setBalance(id, currency, amount));
            ModList.get().loaded.add("avecoins");
        }
        if (options.containsKey("--perms")) {
            luckpermsmod.LuckPermsMod.install(Map.of(id, pairs(options.get("--perms"), Boolean::parseBoolean)));
        }
        if (options.containsKey("--hybrid")) org.bukkit.Bukkit.pluginManager = new org.bukkit.plugin.PluginManager();
        FMLPaths.gameDir = gameDir;
        loadMods();
        String[] window = options.getOrDefault("--window", "480x270").split("x");
        client.getWindow().guiScaledWidth = Integer.parseInt(window[0]);
        client.getWindow().guiScaledHeight = Integer.parseInt(window[1]);
        server = new MinecraftServer(gameDir.resolve("world"));
        server.start();
        player = new ServerPlayer(server, id, name, Integer.parseInt(options.getOrDefault("--op", "0")));
        player.connection.channels.addAll(NetworkRegistry.channels());
        client.player = player;
        client.setScreen(null);
        if (org.bukkit.Bukkit.pluginManager != null) org.bukkit.Bukkit.online.add(new org.bukkit.entity.Player());
        var party = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (options.containsKey("--party") && !party.iterator().hasNext())
            for (String spec : options.get("--party").split(";")) party.add(PokemonProperties.parse(spec.trim()).create());
        server.login(player);
    }

    private static <V> Map<String, V> pairs(String text, java.util.function.Function<String, V> value) {
        Map<String, V> result = new LinkedHashMap<>();
        for (String pair : text.split(",")) if (!pair.isBlank()) result.put(pair.split("=")[0].trim(), value.apply(pair.split("=")[1].trim()));
        return result;
    }

    /** Constructs every @Mod class next to a META-INF/neoforge.mods.toml, then fires the registration events. */
    private static synchronized void loadMods() throws Exception {
        if (loaded) return;
        loaded = true;
        ModList.get().loaded.add("cobblemon");
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader loader = Example.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Path root = url.getProtocol().equals("jar")
                    ? FileSystems.newFileSystem(Path.of(new java.net.URI(url.getPath().substring(0, url.getPath().indexOf('!'))))).getPath("/")
                    : Path.of(url.toURI()).getParent().getParent();
            List<String> names;
            try (var walk = Files.walk(root)) {
                names = walk.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".class") && !p.contains("-"))
                        .map(p -> p.substring(0, p.length() - 6).replace('/', '.')).toList();
            }
            for (String className : names) {
                Class<?> type = Class.forName(className, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) continue;
                ModList.get().loaded.add(mod.value());
                type.getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        modBus.post(new RegisterEvent(BuiltInRegistries.ARMOR_MATERIAL));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Runs one typed line and returns what it printed: what the player was told, the screen, the inventory... */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) { server.tickServer(); client.tick(); NetworkRegistry.flush(); }
            }
            case "screen" -> out.append(screen());
            case "click" -> out.append(click(rest));
            case "capture" -> {
                var pokemon = PokemonProperties.parse(rest).create();
                Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
                CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(pokemon, player));
            }
            case "give" -> {
                String[] parts = rest.split("\\s+");
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(parts[0]));
                player.getInventory().add(new ItemStack(item, parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
            }
            case "inventory" -> {
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (!stack.isEmpty()) out.append(i).append(": ").append(stack.getCount()).append(' ').append(stack.getItem())
                            .append(" \"").append(stack.getHoverName().getString()).append("\"\n");
                }
            }
            case "tooltip" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(rest)));
                for (Component tooltip : stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL))
                    out.append(tooltip.getString()).append("   {").append(tooltip.getStyle()).append("}\n");
            }
            case "suggest" -> out.append(String.join(" ", server.getCommands().suggest(player.createCommandSourceStack(), rest))).append('\n');
            default -> {
                if (!line.startsWith("/")) return "Líneas: /comando, tick N, screen, click ETIQUETA, capture ESPECIE, give ÍTEM [N], inventory, tooltip ÍTEM, suggest /comando\n";
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            }
        }
        NetworkRegistry.flush();
        for (Component message : player.received) out.append("> ").append(message.getString().replaceAll("§.", "")).append('\n');
        player.received.clear();
        return out.toString();
    }

    private GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        if (client.screen != null) client.screen.render(graphics, -1, -1, 0);
        return graphics;
    }

    private String screen() {
        if (client.screen == null) return "(sin pantalla)\n";
        return "== " + client.screen.getTitle().getString() + " ==\n"
                + render().drawn.stream().map(Object::toString).collect(Collectors.joining("\n")) + "\n";
    }

    /** Clicks the button with that label; LABEL#N clicks the Nth one of that label. */
    private String click(String label) {
        int nth = label.matches(".*#\\d+") ? Integer.parseInt(label.substring(label.lastIndexOf('#') + 1)) : 1;
        String name = nth > 1 || label.matches(".*#1") ? label.substring(0, label.lastIndexOf('#')) : label;
        for (GuiGraphics.Drawn drawn : render().drawn)
            if (drawn.widget != null && drawn.widget.getMessage().getString().equals(name) && --nth == 0) {
                client.screen.mouseClicked(drawn.x + drawn.width / 2.0, drawn.y + drawn.height / 2.0, 0);
                NetworkRegistry.flush();
                return "";
            }
        return "No hay botón \"" + label + "\" en pantalla\n";
    }

    public void stop() { server.stop(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) throw new IllegalArgumentException("Uso: Example <directorio del juego> [opciones]");
        Example example = new Example(Path.of(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.print(example.run("tick"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) System.out.print(example.run(line));
        example.stop();
    }
}
