/*
 * Implements a client screen for breeding: picking two parents from the team, previewing possible
 * offspring, and managing running breedings with speed-ups, delivery and cancellation. The data
 * shown comes from the State snapshot passed to receive, which either opens a new screen or swaps
 * the snapshot into the open one and rebuilds its widgets. Changes to breeding data are sent as
 * numbered operations through BreedingNetwork.action, and the screen waits for the next snapshot
 * rather than editing state locally. init builds widgets for one of three views: a pending
 * confirmation, the parent pair or picker, or the jobs carousel. renderCanvas draws the matching
 * text, then the widgets, then tooltips from what the widgets flagged as hovered during that
 * frame.
 */
package com.solnorel.zianutilities.neoforge.breeding.client;

import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Currency;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Job;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Offspring;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.Parent;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork.State;
import com.solnorel.zianutilities.neoforge.client.ResponsiveScreen;
import com.solnorel.zianutilities.neoforge.hub.ZianHubNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BreedingScreen extends ResponsiveScreen {
    /**
     * Colours are ARGB with a full 0xFF alpha, so fills and text draw opaque.
     */
    private static final int GOLD = 0xFFF0C75E;
    private static final int WHITE = 0xFFF4F7FA;
    private static final int MUTED = 0xFF9FAAB5;
    private static final int GREEN = 0xFF78D498;
    private static final int RED = 0xFFF19191;
    /**
     * jobs selects the "Mis crianzas" tab. picker is 0 when no slot is being chosen and 1 or 2
     * while the team grid for that slot is shown. childIndex cycles through the offspring list and
     * is always read modulo its size. childHovered is rewritten on every frame.
     */
    private State state; private boolean jobs; private int jobIndex, currencyIndex, ticks, picker, childIndex; private boolean childHovered;
    /**
     * received marks when the current snapshot arrived and is the base for now(). hovered holds
     * the id of the parent under the mouse for the current frame only.
     */
    private long received = System.nanoTime(); private String hovered = "";
    /**
     * Private, so new instances come only from receive when a snapshot asks to open the screen.
     */
    private BreedingScreen(State state) { super(Component.translatableWithFallback("ui.zianutilities.d5dbf7a2c5f1", "Zian Utilities | Crianza")); this.state = state; }
    /**
     * The work is deferred with mc.execute so that screen changes happen on the client thread and
     * not on the thread that delivered the snapshot.
     */
    public static void receive(State state) { Minecraft mc = Minecraft.getInstance(); mc.execute(() -> {
        // Open snapshots always build a fresh screen. Other snapshots update the open screen in
        // place, keeping the tab and picker flags. jobIndex is clamped, for example to 0 when the
        // job list is empty because min gives -1 and max lifts it to 0, and then moved to the job
        // whose id matches state.job(). A snapshot that arrives while no breeding screen is open
        // is dropped.
        if (state.open()) mc.setScreen(new BreedingScreen(state));
        else if (mc.screen instanceof BreedingScreen old) { old.state = state; old.received = System.nanoTime(); old.jobIndex = Math.max(0, Math.min(old.jobIndex, state.jobs().size() - 1)); for (int i = 0; i < state.jobs().size(); i++) if (state.jobs().get(i).id().equals(state.job())) old.jobIndex = i; old.rebuildWidgets(); }
    }); }
    /**
     * With width 500, contentWidth is min(480, 420) = 420 and left is 40. panelHeight is 306 on
     * the jobs view and 270 in the confirmation dialog. With height 400 and panel 306, panelTop is
     * max(65, 47) = 65, so the panel never rises above the tabs.
     */
    private int left() { return (width - contentWidth()) / 2; } private int contentWidth() { return Math.min(width - 20, 420); } private int panelHeight() { return jobs && state.pending().isEmpty() ? 306 : 270; } private int panelTop() { return Math.max(65, (height - panelHeight()) / 2); } private void act(int op, String id, boolean max) { BreedingNetwork.action(state, op, id, max); }
    /**
     * Every text button is 19 pixels high. enabled only greys it out and stops presses; the widget
     * is still added.
     */
    private void button(int x, int y, int w, String label, Runnable action, boolean enabled) { StyledButton b = addRenderableWidget(new StyledButton(x, y, w, 19, label, action)); b.active = enabled; }
    /**
     * Returns null when no job has the id in state.job(), which init uses to request a job
     * selection.
     */
    private Job job() { return state.jobs().stream().filter(j -> j.id().equals(state.job())).findFirst().orElse(null); }
    private Currency currency() { return state.currencies().stream().filter(c -> c.id().equals(state.currency())).findFirst().orElse(null); }
    /**
     * init runs again on every rebuildWidgets, so all layout depends only on the current state and
     * local flags.
     */
    @Override protected void init() {
        fitViewport(440, 410);
        int x = left(), w = contentWidth();
        // Both top-corner buttons exist in every view. Inicio sends operation 11 before asking the
        // hub for its screen, the same operation onClose sends.
        button(10, 9, 55, "Inicio", () -> { act(11, "", false); ZianHubNetwork.requestHub(); }, true); button(width - 65, 9, 55, "Cerrar", this::onClose, true);
        // A non-empty pending value overrides both tabs. Only Confirm and Back, plus a parent and
        // offspring preview for "start", are built, and the early return skips the rest.
        if (!state.pending().isEmpty()) {
            int y = panelTop();
            if (state.pending().equals("start")) {
                // These slots have active set to false so the pair is shown for review and
                // clicking cannot open the picker during confirmation.
                ParentSlot a = addRenderableWidget(new ParentSlot(x + 12, y + 55, (w - 36) / 2, 64, 1)), b = addRenderableWidget(new ParentSlot(x + w / 2 + 6, y + 55, (w - 36) / 2, 64, 2)); a.active = b.active = false;
                addRenderableWidget(new OffspringButton(x + (w - 250) / 2, y + 125, 250, 80));
            }
            button(x + 12, y + 242, (w - 36) / 2, "Confirmar", () -> act(9, "", false), true); button(x + w / 2 + 6, y + 242, (w - 36) / 2, "Volver", () -> act(10, "", false), true); return;
        }
        // With content width 420, tabWidth is min(170, 204) = 170 and tabLeft is width/2 - 176, so
        // the two tabs sit 12 pixels apart around the centre.
        int tabWidth = Math.min(170, (w - 12) / 2), tabLeft = width / 2 - tabWidth - 6;
        button(tabLeft, 39, tabWidth, "Elegir padres", () -> { jobs = false; picker = 0; rebuildWidgets(); }, true);
        button(width / 2 + 6, 39, tabWidth, "Mis crianzas (" + state.used() + "/" + state.capacity() + ")", () -> { jobs = true; picker = 0; rebuildWidgets(); }, true);
        if (!jobs) {
            int gap = 6, ch = cardHeight();
            // While a slot is being picked, the team grid replaces the pair view and its own Back
            // button ends this branch.
            if (picker != 0) {
                int cw = (w - 2 * gap) / 3;
                for (int i = 0; i < state.parents().size(); i++) {
                    Parent p = state.parents().get(i); String id = p.id(); int slot = picker;
                    // Three columns from y 79, so index 4 lands in column 1, row 1. slot copies
                    // picker before the lambda because the click resets picker to 0. Slot 1 sends
                    // operation 12 and slot 2 sends 13.
                    addRenderableWidget(new PokemonButton(x + (i % 3) * (cw + gap), 79 + (i / 3) * (ch + gap), cw, ch, p, () -> { picker = 0; act(slot == 1 ? 12 : 13, id, false); rebuildWidgets(); }));
                }
                button(x, height - 29, w, "Volver a la pareja", () -> { picker = 0; rebuildWidgets(); }, true); return;
            }
            // The two parent slots reuse the tab columns so they line up under "Elegir padres" and
            // "Mis crianzas".
            int cw = tabWidth;
            addRenderableWidget(new ParentSlot(tabLeft, 65, cw, ch, 1)); addRenderableWidget(new ParentSlot(width / 2 + 6, 65, cw, ch, 2));
            int childWidth = Math.min(w, 190);
            addRenderableWidget(new OffspringButton((width - childWidth) / 2, 65 + ch + 12, childWidth, ch));
            // Clear is enabled when either slot holds a parent; start requires a compatible pair
            // and a used count below capacity.
            button(tabLeft, height - 29, tabWidth, "Limpiar selecci\u00f3n", () -> act(2, "", false), !state.first().isEmpty() || !state.second().isEmpty());
            button(width / 2 + 6, height - 29, tabWidth, "Iniciar gratis", () -> act(3, "", false), state.compatible() && state.used() < state.capacity());
        } else if (!state.jobs().isEmpty()) {
            int top = panelTop();
            button(x + 12, top + 10, 28, "<", () -> selectJob(-1), state.jobs().size() > 1); button(x + w - 40, top + 10, 28, ">", () -> selectJob(1), state.jobs().size() > 1);
            // If the snapshot names no matching job, it asks for the job at the clamped jobIndex
            // and builds no action buttons. The next snapshot triggers a rebuild through receive.
            Job j = job(); if (j == null) { act(4, state.jobs().get(Math.min(jobIndex, state.jobs().size() - 1)).id(), false); return; }
            int y = top + 160; Currency c = currency();
            if (c != null) button(x + 12, y, w - 24, "Acelerar con " + friendly(c.id()), this::nextCurrency, true);
            // Speed-up needs an ACTIVE job that is not yet ready and a selected currency with a
            // non-zero balance. A negative balance, shown as "?", still enables it. Both buttons
            // send operation 6 and differ only in the max flag.
            boolean canBuy = j.status().equals("ACTIVE") && j.readyAt() > now() && c != null && c.balance() != 0;
            button(x + 12, y + 50, (w - 36) / 2, "Acelerar 1 unidad", () -> act(6, "", false), canBuy); button(x + w / 2 + 6, y + 50, (w - 36) / 2, "Hasta el m\u00ednimo", () -> act(6, "", true), canBuy);
            // Delivery is offered once the estimated server time reaches readyAt, for both ACTIVE
            // and BLOCKED jobs; cancel only needs one of those two statuses.
            boolean claim = (j.status().equals("ACTIVE") || j.status().equals("BLOCKED")) && j.readyAt() <= now();
            button(x + 12, top + 278, (w - 36) / 2, "Entregar al PC", () -> act(7, "", false), claim); button(x + w / 2 + 6, top + 278, (w - 36) / 2, "Cancelar crianza", () -> act(8, "", false), j.status().equals("ACTIVE") || j.status().equals("BLOCKED"));
        }
    }
    /**
     * Two cards must fit between the tabs and the bottom buttons. Height 300 gives 75, height 200
     * gives 25 which is lifted to 44, and very tall screens stop at 80.
     */
    private int cardHeight() { return Math.max(44, Math.min(80, (height - 150) / 2)); }
    // Server time estimated from the last snapshot plus the locally elapsed milliseconds.
    private long now() { return state.serverNow() + Math.max(0, (System.nanoTime() - received) / 1_000_000); }
    /**
     * floorMod wraps both ways, so with three jobs, index 0 and delta -1 gives 2. The new id is
     * sent as operation 4, and the highlighted job only changes when the reply arrives.
     */
    private void selectJob(int delta) { jobIndex = Math.floorMod(jobIndex + delta, state.jobs().size()); act(4, state.jobs().get(jobIndex).id(), false); }
    /**
     * Currency choice happens in a separate screen; the callback sends the chosen id as operation
     * 5.
     */
    private void nextCurrency() { if (state.currencies().isEmpty()) return; minecraft.setScreen(new BreedingCurrencyScreen(this, state.currencies(), id -> act(5, id, false))); }
    // Requests a state refresh every 40 ticks.
    @Override public void tick() { super.tick(); if (++ticks % 40 == 0) act(0, "", false); }
    /**
     * Operation 11 is always sent. When GuiReturn.returnToMenu() reports true, the default close
     * is skipped.
     */
    @Override public void onClose() { act(11, "", false); if (GuiReturn.returnToMenu()) return; super.onClose(); }
    /**
     * The empty renderBackground leaves all background drawing to renderCanvas, which fills the
     * whole screen itself.
     */
    @Override public boolean isPauseScreen() { return false; } @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }
    @Override protected void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
        // hovered and childHovered are cleared before the widgets draw, because the widgets set
        // them inside renderWidgets and the tooltip code at the end reads them.
        g.fill(0, 0, width, height, 0xE00D1117); g.fill(0, 0, width, 4, GOLD); g.drawCenteredString(font, title, width / 2, 12, GOLD); hovered = ""; childHovered = false; int x = left(), w = contentWidth();
        if (jobs && state.pending().isEmpty()) card(g, x, panelTop(), w, panelHeight(), GOLD);
        if (!state.pending().isEmpty()) {
            // Any pending value other than "start" or "cancel" gets the speed-up heading, icon and
            // note.
            int top = panelTop(); card(g, x, top, w, 270, GOLD); g.drawCenteredString(font, Component.literal(state.pending().equals("start") ? "Confirmar crianza gratuita" : state.pending().equals("cancel") ? "Confirmar cancelaci\u00f3n" : "Confirmar aceleraci\u00f3n"), width / 2, top + 14, GOLD);
            // The start dialog leaves one text row because the parent and offspring cards occupy
            // the space below it; the other dialogs allow five.
            wrapCentered(g, state.confirmation(), x + 12, top + 34, w - 24, WHITE, state.pending().equals("start") ? 1 : 5);
            if (!state.pending().equals("start")) pokemonIcon(g, new ItemStack(state.pending().equals("cancel") ? Items.BARRIER : Items.CLOCK), width / 2 - 22, top + 105, 44);
            wrap(g, state.pending().equals("accelerate") ? "Se cobra la cantidad completa. La \u00faltima unidad puede cubrir tiempo parcial; no hay devoluci\u00f3n parcial." : state.pending().equals("cancel") ? "Los padres quedar\u00e1n libres. No se devuelven monedas de aceleraciones." : "Los padres seguir\u00e1n contigo. La cr\u00eda se entregar\u00e1 al PC al finalizar.", x + 12, top + 214, w - 24, MUTED, 2);
        } else {
            if (!jobs) { if (picker != 0) { g.drawCenteredString(font, "Elige " + (picker == 1 ? "el padre" : "la madre") + " de tu equipo", width / 2, 65, GOLD); if (state.parents().isEmpty()) wrap(g, "Tu equipo est\u00e1 vac\u00edo", x, 90, w, MUTED, 2); }
            else { int y = 65 + 2 * cardHeight() + 18;
                // Shows the server message first, then the compatible summary with durations, then
                // the compatibility explanation. The wrap width spans both tab columns, 2 *
                // tabWidth + 12.
                wrapCentered(g, !state.message().isEmpty() ? state.message() : state.compatible() ? "Pareja compatible \u00b7 Gratis \u00b7 " + hours(state.baseMinutes()) + " (m\u00ednimo " + hours(state.minimumMinutes()) + ")" : state.compatibility(), width / 2 - Math.min(170, (w - 12) / 2) - 6, y, 2 * Math.min(170, (w - 12) / 2) + 12, state.compatible() ? GREEN : MUTED, 2); } }
            else if (state.jobs().isEmpty()) wrap(g, "Todav\u00eda no tienes crianzas pendientes. Elige dos padres para iniciar una.", x + 12, panelTop() + 40, w - 24, MUTED, 3);
            else { Job j = job(); if (j != null) {
                int top = panelTop(); g.drawCenteredString(font, Component.literal("Crianza " + (jobIndex + 1) + " de " + state.jobs().size()), width / 2, top + 15, WHITE);
                // Any status outside the four named ones falls to the default label.
                String label = switch (j.status()) { case "ACTIVE" -> j.readyAt() <= now() ? "Lista para entregar" : "En progreso"; case "BLOCKED" -> "Entrega pendiente"; case "UNCERTAIN" -> "Necesita revisi\u00f3n administrativa"; case "DELIVERING" -> "Comprobando guardado del PC"; default -> "Comprobando cobro"; };
                g.drawCenteredString(font, Component.literal(label), width / 2, top + 42, j.status().equals("UNCERTAIN") ? RED : GOLD);
                pokemonIcon(g, new ItemStack(Items.EGG), width / 2 - 22, top + 60, 44);
                // The countdown uses the locally estimated server time, so it keeps ticking
                // between snapshots.
                g.drawCenteredString(font, remaining(j.readyAt() - now()), width / 2, top + 110, WHITE);
                String reasonText = switch (j.reason()) {
                    case "PC_FULL" -> "Tu PC est\u00e1 lleno: libera espacio y reclama aqu\u00ed";
                    case "PARENTS_NOT_OWNED" -> "Debes recuperar los padres en tu equipo o PC";
                    case "GENERATION_DISABLED" -> "La pol\u00edtica de crianza no permite esta generaci\u00f3n";
                    case "SPECIES_UNAVAILABLE", "SPECIES_OR_GENERATION" -> "La especie o su generaci\u00f3n no est\u00e1 disponible; la cr\u00eda sigue reservada";
                    default -> j.status().equals("UNCERTAIN") ? "Un administrador debe revisar la operaci\u00f3n antes de continuar" : "La cr\u00eda permanece reservada; no se vuelve a sortear";
                };
                // A non-empty server message replaces the reason text.
                wrap(g, state.message().isEmpty() ? reasonText : state.message(), x + 12, top + 126, w - 24, MUTED, 2);
                // A negative balance is displayed as "?" instead of a number.
                g.fill(x + 12, top + 152, x + w - 12, top + 153, 0xFF3B4148); Currency c = currency(); if (c != null) g.drawCenteredString(font, c.minutes() + " min por unidad \u00b7 saldo " + (c.balance() < 0 ? "?" : c.balance()), width / 2, top + 188, WHITE);
                wrapCentered(g, currency() == null ? "No hay monedas de aceleraci\u00f3n configuradas" : currency().balance() == 0 ? "Sin saldo para acelerar \u00b7 puedes esperar sin costo" : "Acelerar reduce la espera hasta el m\u00ednimo permitido", x + 12, top + 241, w - 24, MUTED, 2);
            } }
        }
        // Widgets draw after the text so cards cover the background, and before the tooltips,
        // which need the hover flags set during this call.
        renderWidgets(g, mx, my, pt);
        // The tooltip looks the hovered id up again in the parent list and shows nothing if it is
        // gone. It reads six entries from both stats and ivs, so each list must hold at least six.
        if (!hovered.isEmpty()) { Parent p = state.parents().stream().filter(a -> a.id().equals(hovered)).findFirst().orElse(null); if (p != null) { ArrayList<Component> lines = new ArrayList<>(); lines.add(Component.literal(p.name() + " \u00b7 Nv. " + p.level() + " \u00b7 " + sex(p.sex()))); lines.add(Component.translatable("cobblemon.nature." + p.nature())); lines.add(Component.translatableWithFallback("ui.zianutilities.d15ab4bd0f10", "Habilidad: ").append(Component.translatable("cobblemon.ability." + p.ability()))); String[] st = {"PS","Ataque","Defensa","At. especial","Def. especial","Velocidad"}; for (int i = 0; i < 6; i++) lines.add(Component.literal(st[i] + ": " + p.stats().get(i) + " \u00b7 IV " + p.ivs().get(i) + "/31")); lines.add(Component.literal("Grupos huevo: " + p.groups())); lines.add(Component.translatableWithFallback("ui.zianutilities.f74d81c04bb3", "Objeto: ").append(p.held().isEmpty() ? Component.translatableWithFallback("ui.zianutilities.f3c24118253b", "Ninguno") : p.held().getHoverName())); lines.add(Component.literal(p.reason().isEmpty() ? "Disponible para seleccionar" : p.reason())); queueTooltip(lines); } }
        // The detail text is split on ". " so each sentence gets its own tooltip line. The cycling
        // hint is added only when more than one offspring exists.
        if (childHovered && !state.offspring().isEmpty()) { Offspring child = state.offspring().get(Math.floorMod(childIndex, state.offspring().size())); ArrayList<Component> lines = new ArrayList<>(); lines.add(Component.literal(child.name() + " \u00b7 Posible cr\u00eda \u00b7 Nv. 1")); lines.add(Component.literal("Forma: " + child.form())); String[] st = {"PS","Ataque","Defensa","At. especial","Def. especial","Velocidad"}; for (int i = 0; i < 6; i++) lines.add(Component.literal(st[i] + " \u2248 " + child.stats().get(i) + " \u00b7 IV medio \u2248 " + child.ivs().get(i) + "/31")); for (String sentence : child.detail().split("\\. ")) lines.add(Component.literal(sentence)); lines.add(Component.translatableWithFallback("ui.zianutilities.8cc1b8ef0629", "Sexo, naturaleza, habilidad y shiny se determinan al iniciar.")); if (state.offspring().size() > 1) lines.add(Component.translatableWithFallback("ui.zianutilities.fcd5767d2c74", "Haz clic para ver otra especie o forma posible.")); queueTooltip(lines); } }
    /**
     * Lines are 11 pixels apart, and text past the rows limit is dropped without an ellipsis.
     */
    private void wrap(GuiGraphics g, String text, int x, int y, int w, int color, int rows) { List<FormattedCharSequence> lines = font.split(Component.literal(text), w); for (int i = 0; i < Math.min(rows, lines.size()); i++) g.drawString(font, lines.get(i), x, y + i * 11, color, false); }
    /**
     * Each line is centred on the screen's middle column, width / 2, with the same 11-pixel
     * spacing and row limit as wrap.
     */
    private void wrapCentered(GuiGraphics g, String text, int x, int y, int w, int color, int rows) { List<FormattedCharSequence> lines = font.split(Component.literal(text), w); for (int i = 0; i < Math.min(rows, lines.size()); i++) g.drawCenteredString(font, lines.get(i), width / 2, y + i * 11, color); }
    /**
     * Text that is too wide is cut to 8 pixels less than the limit, at least 1, to make room for
     * the ellipsis.
     */
    private String fit(String text, int pixels) { return font.width(text) <= pixels ? text : font.plainSubstrByWidth(text, Math.max(1, pixels - 8)) + "\u2026"; }
    private static String sex(String s) { return switch (s) { case "MALE" -> "\u2642 Macho"; case "FEMALE" -> "\u2640 Hembra"; default -> "Sin sexo"; }; }
    /**
     * hours(90) gives "1 h 30 min" and hours(120) gives "2 h".
     */
    private static String hours(long minutes) { return minutes / 60 + " h" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + " min"); }
    /**
     * Milliseconds round up to whole seconds, so 1 ms shows "0h 00m 01s". Negatives clamp to zero,
     * and 3,661,000 ms gives "1h 01m 01s".
     */
    private static String remaining(long ms) { long s = Math.max(0, (ms + 999) / 1000); return "%dh %02dm %02ds".formatted(s / 3600, s / 60 % 60, s % 60); }
    /**
     * Everything up to the first colon is dropped. An id with no colon is used whole because
     * indexOf returns -1. Unknown names are shown as they are.
     */
    private static String friendly(String id) { String n = id.substring(id.indexOf(':') + 1); return switch (n) { case "coppercoin" -> "Moneda de Cobre"; case "ironcoin" -> "Moneda de Hierro"; case "goldcoin" -> "Moneda de Oro"; case "diamondcoin" -> "Moneda de Diamante"; case "netheritecoin" -> "Moneda de Netherita"; case "goldticket" -> "Ticket de Oro"; case "diamondticket" -> "Ticket de Diamante"; case "netheriteticket" -> "Ticket de Netherita"; default -> n; }; }
    /**
     * Draws a 1-pixel grey border, a dark interior, and a 3-pixel accent strip along the inner top
     * edge.
     */
    private static void card(GuiGraphics g, int x, int y, int w, int h, int accent) { g.fill(x, y, x + w, y + h, 0xFF59616B); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF181D24); g.fill(x + 1, y + 1, x + w - 1, y + 4, accent); }
    /**
     * Items render at 16 pixels, so size 44 scales by 2.75. Push and pop keep the scale from
     * leaking into later drawing.
     */
    private void pokemonIcon(GuiGraphics g, ItemStack icon, int x, int y, int size) { g.pose().pushPose(); g.pose().translate(x, y, 0); float scale = size / 16f; g.pose().scale(scale, scale, 1); g.renderItem(icon, 0, 0); g.pose().popPose(); }
    /**
     * Returns null when the slot is empty or the chosen id is no longer in the team list.
     */
    private Parent parent(int slot) { String id = slot == 1 ? state.first() : state.second(); return state.parents().stream().filter(p -> p.id().equals(id)).findFirst().orElse(null); }
    /**
     * Clicking stores this slot in picker and rebuilds, which switches init to the team grid.
     */
    private final class ParentSlot extends StyledButton { private final int slot; ParentSlot(int x, int y, int w, int h, int slot) { super(x, y, w, h, slot == 1 ? "Padre" : "Madre", () -> { picker = slot; rebuildWidgets(); }); this.slot = slot; }
        /**
         * The icon is min(52, height - 28), so a 64-pixel card gets a 36-pixel icon. Sex and level
         * appear from height 60 and "Cambiar" from 75. Hovering a filled slot records its id for
         * the tooltip.
         */
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) { Parent p = parent(slot); card(g, getX(), getY(), width, height, isHovered ? GOLD : 0xFF526575); g.drawString(font, getMessage(), getX() + 8, getY() + 8, GOLD, false); if (p == null) { g.drawCenteredString(font, "+", getX() + width / 2, getY() + 24, WHITE); if (height >= 60) g.drawCenteredString(font, "Elegir del equipo", getX() + width / 2, getY() + 44, MUTED); } else { int iconSize = Math.min(52, height - 28); pokemonIcon(g, p.icon(), getX() + 8, getY() + 22, iconSize); int textX = getX() + iconSize + 15; int textWidth = width - iconSize - 23; g.drawString(font, fit(p.name(), textWidth), textX, getY() + 25, WHITE, false); if (height >= 60) { g.drawString(font, fit(sex(p.sex()), textWidth), textX, getY() + 39, MUTED, false); g.drawString(font, "Nv. " + p.level(), textX, getY() + 51, MUTED, false); } if (height >= 75) g.drawString(font, fit("Cambiar", textWidth), textX, getY() + 65, GREEN, false); if (isHovered) hovered = p.id(); } } }
    /**
     * Clicking steps to the next offspring estimate and wraps at the end. With no offspring it
     * does nothing.
     */
    private final class OffspringButton extends StyledButton { OffspringButton(int x, int y, int w, int h) { super(x, y, w, h, "Posible cr\u00eda", () -> { if (!state.offspring().isEmpty()) childIndex = (childIndex + 1) % state.offspring().size(); }); }
        /**
         * Reads childIndex with floorMod so a shorter list in a new snapshot still gives a valid
         * index. Stat lines need height 65 and the estimate counter 75. Hover is copied to
         * childHovered for the tooltip pass.
         */
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) { card(g, getX(), getY(), width, height, state.compatible() ? GREEN : 0xFF526575); g.drawString(font, getMessage(), getX() + 8, getY() + 8, GOLD, false); if (state.offspring().isEmpty()) { g.drawCenteredString(font, "?", getX() + width / 2, getY() + 24, WHITE); if (height >= 60) g.drawCenteredString(font, "Elige una pareja compatible", getX() + width / 2, getY() + 44, MUTED); return; } Offspring child = state.offspring().get(Math.floorMod(childIndex, state.offspring().size())); int iconSize = Math.min(52, height - 28); pokemonIcon(g, child.icon(), getX() + 8, getY() + 22, iconSize); int textX = getX() + iconSize + 15; int textWidth = width - iconSize - 23; g.drawString(font, fit(child.name() + " \u00b7 Nv. 1", textWidth), textX, getY() + 25, WHITE, false); if (height >= 65) { g.drawString(font, fit("\u2248 PS " + child.stats().get(0) + " Atq " + child.stats().get(1) + " Def " + child.stats().get(2), textWidth), textX, getY() + 39, MUTED, false); g.drawString(font, fit("\u2248 AE " + child.stats().get(3) + " DE " + child.stats().get(4) + " Vel " + child.stats().get(5), textWidth), textX, getY() + 51, MUTED, false); } if (height >= 75) g.drawString(font, fit(state.offspring().size() > 1 ? "Estimaci\u00f3n " + (Math.floorMod(childIndex, state.offspring().size()) + 1) + "/" + state.offspring().size() : "Estimaci\u00f3n", textWidth), textX, getY() + 65, GREEN, false); childHovered = isHovered; } }
    private final class PokemonButton extends StyledButton { private final Parent parent;
        PokemonButton(int x, int y, int w, int h, Parent p, Runnable action) { super(x, y, w, h, p.name(), action); parent = p; }
        /**
         * The accent is gold for a parent already in either slot, red when the parent has a
         * reason, and blue-grey otherwise. The icon draws at 1.5 scale, 24 pixels, left of the
         * text column that starts 35 pixels in.
         */
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) { boolean chosen = parent.id().equals(state.first()) || parent.id().equals(state.second()); card(g, getX(), getY(), width, height, chosen ? GOLD : parent.reason().isEmpty() ? 0xFF526575 : RED); if (isHovered) { g.renderOutline(getX(), getY(), width, height, GOLD); hovered = parent.id(); } g.pose().pushPose(); g.pose().translate(getX() + 6, getY() + 12, 0); g.pose().scale(1.5f, 1.5f, 1); g.renderItem(parent.icon(), 0, 0); g.pose().popPose(); g.drawString(font, fit(parent.name(), width - 42), getX() + 35, getY() + 9, WHITE, false);
            // Short cards fold the HP stat into the marker line. Cards of 65 and 80 pixels or more
            // add the full stat rows instead.
            g.drawString(font, fit(sex(parent.sex()) + " \u00b7 Nv. " + parent.level(), width - 42), getX() + 35, getY() + 21, parent.sex().equals("MALE") ? 0xFF79B9EF : parent.sex().equals("FEMALE") ? 0xFFF79BC4 : MUTED, false); String marker = parent.id().equals(state.first()) ? "Padre 1" : parent.id().equals(state.second()) ? "Padre 2" : parent.reason().isEmpty() ? "Seleccionar" : "No compatible"; g.drawString(font, fit(height < 65 ? "PS " + parent.stats().get(0) + " \u00b7 " + marker : marker, width - 42), getX() + 35, getY() + 33, chosen ? GOLD : parent.reason().isEmpty() ? GREEN : RED, false); if (height >= 65) g.drawString(font, fit("PS " + parent.stats().get(0) + "  Atq " + parent.stats().get(1) + "  Def " + parent.stats().get(2), width - 12), getX() + 6, getY() + 49, MUTED, false); if (height >= 80) g.drawString(font, fit("AtE " + parent.stats().get(3) + "  DfE " + parent.stats().get(4) + "  Vel " + parent.stats().get(5), width - 12), getX() + 6, getY() + 61, MUTED, false); } }
    /**
     * A plain button that runs the supplied Runnable on press and serves as the base for all
     * widgets on this screen.
     */
    private static class StyledButton extends AbstractButton { private final Runnable action; StyledButton(int x, int y, int w, int h, String label, Runnable action) { super(x, y, w, h, Component.literal(label)); this.action = action; }
        @Override public void onPress() { action.run(); } @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
        /**
         * Disabled buttons get darker fill, border and text. Labels wider than width - 12 are cut
         * to width - 20 plus an ellipsis and centred vertically with (height - 8) / 2.
         */
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) { int border = isHovered && active ? GOLD : active ? 0xFF526575 : 0xFF3B4148; g.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF20262D : 0xFF161A20); g.renderOutline(getX(), getY(), width, height, border); Font font = Minecraft.getInstance().font; String label = getMessage().getString(); if (font.width(label) > width - 12) label = font.plainSubstrByWidth(label, Math.max(1, width - 20)) + "\u2026"; g.drawCenteredString(font, label, getX() + width / 2, getY() + (height - 8) / 2, active ? WHITE : 0xFF7C838B); } }
}
