/*
 * Drives the breeding menu end to end through the Example harness. start() writes a breeding
 * config and launches a session for an op player with a fixed party and wallet; each test then
 * sends commands, clicks and ticks and checks the dumped screen text with see(). state() reads the
 * State that the open BreedingScreen last received, so a test can resend an altered copy or replay
 * an old one. Tests move time by adding milliseconds to BreedingRuntime.store.clock, not by
 * waiting.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import static org.junit.jupiter.api.Assertions.*;

import avecoins.api.WalletApi;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Action;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Offspring;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.State;
import com.solnorel.zianutilities.neoforge.breeding.client.BreedingScreen;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class BreedingMenuTest {
    @TempDir Path dir;

    /** Breeding on, with nine acceleration currencies c:a..c:i (c:b at the given minutes per unit). */
    void config(int rateOfB) throws Exception {
        // Builds the currencyReductionsMinutes body: each c:x gets x - 'a' + 2 minutes per unit,
        // so c:a is 2, c:h is 9 and c:i is 10, while c:b takes rateOfB instead; only the first
        // entry has no leading comma.
        StringBuilder rates = new StringBuilder();
        for (char c = 'a'; c <= 'i'; c++) rates.append(c == 'a' ? "" : ", ").append("\"c:").append(c).append("\": ").append(c == 'b' ? rateOfB : c - 'a' + 2);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zianutilities-breeding.json"), "{\"enabled\": true, \"currencyReductionsMinutes\": {" + rates + "}}");
    }

    Example start() throws Exception {
        config(3);
        // Party slots in order are a male Vulpix, a female Alolan Vulpix, a male Bulbasaur and a
        // female Bulbasaur; the wallet holds 1 of c:a, 100 of c:b and none of the rest.
        return new Example(dir, "--op", "4", "--party", "vulpix gender=male; vulpix form=alola gender=female; bulbasaur gender=male; bulbasaur gender=female",
                "--wallet", "c:a=1,c:b=100,c:c=0,c:d=0,c:e=0,c:f=0,c:g=0,c:h=0,c:i=0");
    }

    /**
     * Takes one screen dump, fails with the whole dump if any fragment is missing, and returns it
     * for further regex checks.
     */
    static String see(Example ex, String... texts) {
        String screen = ex.run("screen");
        for (String text : texts) assertTrue(screen.contains(text), text + " not in\n" + screen);
        return screen;
    }

    /**
     * The current screen must be an open BreedingScreen, since Field.get throws on a null or
     * other-typed target.
     */
    static State state() throws Exception {
        Field field = BreedingScreen.class.getDeclaredField("state");
        field.setAccessible(true);
        return (State) field.get(Minecraft.getInstance().screen);
    }

    @Test void startFlow() throws Exception {
        Example ex = start();
        ex.run("/crianza");
        // With no parents chosen the start button is inactive and the counter shows 0 of a
        // capacity of 2.
        see(ex, "== Zian Utilities | Crianza ==", "[Elegir padres]", "[Mis crianzas (0/2)]", "[Padre | + | Elegir del equipo]", "[Iniciar gratis] (inactivo)");
        ex.run("click Padre");
        see(ex, "Elige el padre de tu equipo", "[Volver a la pareja]");
        ex.run("click Vulpix#1");
        ex.run("click Madre");
        ex.run("click Bulbasaur#2");
        // This pair shares no egg group, so the offspring card shows a question mark instead of a
        // model.
        see(ex, "No comparten ning\u00fan grupo huevo", "[Posible cr\u00eda | ? | Elige una pareja compatible]");
        // Picking the other slot's Pokémon swaps the two.
        ex.run("click Padre");
        ex.run("click Bulbasaur#2");
        // Slot labels are positions, not genders: after the swap the female Bulbasaur sits under
        // Padre.
        see(ex, "[Padre | <cobblemon:pokemon_model> | Bulbasaur | \u2640 Hembra", "[Madre | <cobblemon:pokemon_model> | Vulpix | \u2642 Macho");
        ex.run("click Padre");
        ex.run("click Vulpix#2");
        // The Alolan Vulpix replaces the Bulbasaur and makes a compatible pair; the trailing
        // newline shows the start button is not marked inactive.
        see(ex, "Pareja compatible \u00b7 Gratis \u00b7 12 h (m\u00ednimo 2 h)", "[Posible cr\u00eda | <cobblemon:pokemon_model> | Vulpix \u00b7 Nv. 1 | \u2248 PS", "[Iniciar gratis]\n");
        // One possible offspring here; a state with two cycles through them on click.
        State s = state();
        Offspring child = s.offspring().getFirst();
        // Copies every component except the first boolean, set to false, the boolean after
        // compatibility, set to true, and the offspring list, which gains an Alolan Ninetales
        // built from the first entry's icon, stats, IVs and detail; arguments must follow the
        // State record's component order.
        BreedingScreen.receive(new State(false, s.session(), s.parents(), s.jobs(), s.currencies(), s.first(), s.second(), s.job(), s.currency(), s.compatibility(), true,
                s.used(), s.capacity(), s.baseMinutes(), s.minimumMinutes(), s.pending(), s.confirmation(), s.message(), s.serverNow(),
                List.of(child, new Offspring(child.icon(), "Ninetales", "alola", child.stats(), child.ivs(), child.detail()))));
        see(ex, "Vulpix \u00b7 Nv. 1", "Estimaci\u00f3n 1/2");
        ex.run("click Posible cr\u00eda");
        see(ex, "Ninetales \u00b7 Nv. 1", "Estimaci\u00f3n 2/2");

        ex.run("click Iniciar gratis");
        see(ex, "Confirmar crianza gratuita", "Inicio gratuito \u00b7 12 horas", "[Confirmar]", "[Volver]");
        ex.run("click Volver");
        see(ex, "[Iniciar gratis]\n", "[Mis crianzas (0/2)]");
        ex.run("click Iniciar gratis");
        ex.run("click Confirmar");
        see(ex, "Crianza iniciada. Encontrar\u00e1s el progreso en Mis crianzas", "[Mis crianzas (1/2)]", "[Padre | + | Elegir del equipo]", "[Madre | + | Elegir del equipo]");
        assertEquals(1, BreedingRuntime.store.pendingMine(ex.player.getUUID()).size());
        ex.run("click Padre");
        ex.run("click Bulbasaur#1");
        see(ex, "[Padre | <cobblemon:pokemon_model> | Bulbasaur", "[Limpiar selecci\u00f3n]\n");
        ex.run("click Limpiar selecci\u00f3n");
        see(ex, "[Padre | + | Elegir del equipo]", "[Limpiar selecci\u00f3n] (inactivo)");
        ex.stop();
    }

    @Test void jobsTabFlow() throws Exception {
        Example ex = start();
        // Keeps the non-space token after the last "Crianza reservada: ": (?s) lets the greedy .*
        // swallow earlier lines, and only that matched prefix is replaced.
        String first = ex.run("/crianza start 1 2").replaceAll("(?s).*Crianza reservada: (\\S+)\n", "$1");
        ex.run("/crianza start 3 4");
        ex.run("/crianza");
        ex.run("click Mis crianzas (2/2)");
        String screen = see(ex, "Crianza 1 de 2", "En progreso", "La cr\u00eda permanece reservada; no se vuelve a sortear", "2 min por unidad \u00b7 saldo 1", "[Entregar al PC] (inactivo)");
        // Accepts the full 12 h or 11h 59m 50s to 59s, since real time passes between the start
        // and the render.
        assertTrue(Pattern.compile("\n(12h 00m 00s|11h 59m 5\\ds)\n").matcher(screen).find(), screen);
        ex.run("click >");
        see(ex, "Crianza 2 de 2");
        ex.run("click <");
        see(ex, "Crianza 1 de 2");

        ex.run("click Acelerar con a");
        // The picker shows c:a and c:h on its first page and c:i only after Siguiente.
        screen = see(ex, "== Elegir moneda o ticket ==", "[item.c.a \u00b7 2 min \u00b7 saldo 1]", "[item.c.h \u00b7 9 min \u00b7 saldo 0]", "[Siguiente]");
        assertFalse(screen.contains("item.c.i"));
        ex.run("click Siguiente");
        see(ex, "[item.c.i \u00b7 10 min \u00b7 saldo 0]", "[Anterior]");
        ex.run("click Anterior");
        ex.run("click item.c.b \u00b7 3 min \u00b7 saldo 100");
        see(ex, "Crianza 1 de 2", "[Acelerar con b]", "3 min por unidad \u00b7 saldo 100");

        // The rate is checked again at confirmation.
        ex.run("click Acelerar 1 unidad");
        see(ex, "Confirmar aceleraci\u00f3n", "coste: 1 b \u00b7 saldo: 100 \u2192 99");
        // Rewrites c:b to 4 min per unit and reloads, so the purchase prepared at 3 no longer
        // matches the live rate.
        config(4);
        ex.run("/ZianUtilities breeding-admin reload");
        ex.run("click Confirmar");
        see(ex, "La tarifa cambi\u00f3; prepara de nuevo la compra");
        // A confirmation pressed twice before the answer runs once.
        ex.run("click Acelerar 1 unidad");
        // Both presses queue before the server answers; flush then delivers them, and c:b still
        // drops from 100 to 99 only once.
        for (var widget : Minecraft.getInstance().screen.children())
            if (widget.getMessage().getString().equals("Confirmar")) { ((AbstractButton) widget).onPress(); ((AbstractButton) widget).onPress(); }
        NetworkRegistry.flush();
        see(ex, "Aceleraci\u00f3n aplicada");
        assertEquals(99, WalletApi.balance(ex.player.getUUID(), "c:b"));
        // 720 - 4 - 120 minutes above the minimum at 4 per unit.
        ex.run("click Hasta el m\u00ednimo");
        // After the 4-minute unit, 716 minutes remain, 596 of them above the 2 h minimum; 596 / 4
        // = 149 units of b, more than the 99 left.
        see(ex, "\u2192 2h 00m 00s \u00b7 coste: 149 b", "insuficiente (tienes 99)");
        ex.run("click Volver");

        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(ex.player);
        // Fills the PC until add reports no room, so the completed job cannot be delivered.
        while (pc.add(PokemonProperties.parse("ditto").create())) { }
        ex.run("/ZianUtilities breeding-admin complete " + first);
        ex.run("tick 40");
        see(ex, "Crianza 1 de 2", "Entrega pendiente", "Tu PC est\u00e1 lleno: libera espacio y reclama aqu\u00ed", "[Entregar al PC]\n");
        pc.remove(pc.iterator().next());
        ex.run("click Entregar al PC");
        see(ex, "Entrega solicitada; se comprobar\u00e1 el PC guardado");
        BreedingRuntime.store.clock += 1_000; // past the refresh throttle
        assertTrue(ex.run("tick 40").contains("Crianza completada: tu Pok\u00e9mon est\u00e1 guardado en el PC."));
        see(ex, "[Mis crianzas (1/2)]", "Crianza 1 de 1");

        ex.run("click Cancelar crianza");
        see(ex, "Confirmar cancelaci\u00f3n", "Cancelar sin devolver aceleraciones");
        ex.run("click Confirmar");
        see(ex, "[Mis crianzas (0/2)]", "Todav\u00eda no tienes crianzas pendientes");
        ex.stop();
    }

    @Test void sessionsExpireThrottleRefreshesAndClose() throws Exception {
        Example ex = start();
        ex.run("/crianza");
        ex.run("click Padre");
        ex.run("click Vulpix#1");
        // A request with another token is refused and changes nothing.
        PacketDistributor.sendToServer(new Action(UUID.randomUUID().toString(), (byte) 2, "", false));
        NetworkRegistry.flush();
        see(ex, "La sesi\u00f3n venci\u00f3; abre de nuevo Crianza", "[Padre | <cobblemon:pokemon_model> | Vulpix");
        // The screen refreshes every 40 ticks, at most once a second; a parent gone from the party is cleared.
        ex.run("tick 40");
        var party = Cobblemon.INSTANCE.getStorage().getParty(ex.player);
        party.remove(party.get(0));
        // This refresh falls within the same second as the previous one, so the removed Vulpix is
        // still shown.
        ex.run("tick 40");
        see(ex, "[Padre | <cobblemon:pokemon_model> | Vulpix");
        BreedingRuntime.store.clock += 1_000;
        ex.run("tick 40");
        see(ex, "El primer Pok\u00e9mon sali\u00f3 del equipo; vuelve a elegirlo", "[Padre | + | Elegir del equipo]");
        BreedingRuntime.store.clock += 120_001;
        ex.run("tick 40");
        see(ex, "La sesi\u00f3n venci\u00f3; abre de nuevo Crianza");

        // Both Cerrar and Inicio close the screen; an action then sent with the old State's
        // session is answered with a prompt to reopen Crianza.
        for (String button : List.of("Cerrar", "Inicio")) {
            ex.run("/crianza");
            State old = state();
            ex.run("click " + button);
            assertNull(Minecraft.getInstance().screen);
            BreedingNetwork.action(old, 2, "", false);
            assertTrue(ex.run("tick 0").contains("Abre nuevamente Crianza"), button);
        }
        ex.stop();
    }

    @Test void payloadsRoundTripWithinTheirBounds() throws Exception {
        Example ex = start();
        ex.run("/crianza start 1 2");
        var party = Cobblemon.INSTANCE.getStorage().getParty(ex.player);
        BreedingNetwork.Session session = new BreedingNetwork.Session();
        session.first = party.get(2).getUuid();
        session.second = party.get(3).getUuid();
        State state = BreedingNetwork.view(ex.player, session, true);
        // Four party members, the one job started above, nine configured currencies and one
        // offspring estimate.
        assertEquals(List.of(4, 1, 9, 1), List.of(state.parents().size(), state.jobs().size(), state.currencies().size(), state.offspring().size()));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        State.CODEC.encode(buffer, state);
        assertEquals(state.toString(), State.CODEC.decode(buffer).toString());
        assertEquals(0, buffer.readableBytes());
        // Strings are cut to the bounds the decoder reads with.
        Action.CODEC.encode(buffer, new Action("s".repeat(40), (byte) 6, "t".repeat(200), true));
        assertEquals(new Action("s".repeat(36), (byte) 6, "t".repeat(128), true), Action.CODEC.decode(buffer));
        // A list count past its bound (six parents) is refused before anything is read.
        buffer.writeBoolean(true);
        buffer.writeUtf(state.session(), 36);
        // Seven is one past the bound and nothing follows it, so the expected message shows the
        // count is refused before any read, not that the buffer ran dry.
        buffer.writeVarInt(7);
        assertEquals("Invalid breeding packet length", assertThrows(IllegalArgumentException.class, () -> State.CODEC.decode(buffer)).getMessage());
        ex.stop();
    }
}
