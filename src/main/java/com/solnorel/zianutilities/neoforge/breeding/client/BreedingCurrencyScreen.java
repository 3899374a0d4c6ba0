/*
 * Shows a paged list of breeding currencies as buttons on a scaled canvas; picking one hands its
 * id to the accept callback and returns to the parent screen. init builds every button for the
 * current page, and the page buttons change the page and call rebuildWidgets so that init runs
 * again. Back, Escape and a pick all lead to the parent screen.
 */
package com.solnorel.zianutilities.neoforge.breeding.client;

import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork;
import com.solnorel.zianutilities.neoforge.client.ResponsiveScreen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BreedingCurrencyScreen extends ResponsiveScreen {
    private final Screen parent;
    private final List<BreedingNetwork.Currency> currencies;
    private final Consumer<String> accept;
    /**
     * Zero-based page index; it survives rebuildWidgets and is clamped at the start of init.
     */
    private int page;

    public BreedingCurrencyScreen(Screen parent, List<BreedingNetwork.Currency> currencies, Consumer<String> accept) {
        super(Component.literal("Elegir moneda o ticket"));
        this.parent = parent;
        // Copied once, so the paging in init always works on the same list contents.
        this.currencies = List.copyOf(currencies);
        this.accept = accept;
    }

    @Override
    protected void init() {
        fitViewport(560, 380);
        int panelWidth = 500;
        int panelHeight = 340;
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        int perPage = 8;
        // Ceiling division with at least one page: 17 currencies give (17 + 7) / 8 = 3 pages, and
        // an empty list gives 1.
        int pages = Math.max(1, (this.currencies.size() + perPage - 1) / perPage);
        this.page = Math.min(this.page, pages - 1);

        // Buttons on this page: with 17 currencies, page 2 shows min(8, 17 - 16) = 1, and an empty
        // list shows none but still gets the Back button.
        for (int i = 0; i < Math.min(perPage, this.currencies.size() - this.page * perPage); i++) {
            BreedingNetwork.Currency currency = this.currencies.get(this.page * perPage + i);
            ResourceLocation id = ResourceLocation.parse(currency.id());
            Item item = BuiltInRegistries.ITEM.get(id);
            // A negative balance is shown as unavailable rather than as a number.
            String balance = currency.balance() < 0L ? "no disponible" : currency.balance() + "";
            String name = item.getDescription().getString();
            String label = name + " · " + currency.minutes() + " min · saldo " + balance;
            button(left + 12, top + 48 + i * 30, panelWidth - 24, label, () -> {
                // The id is handed to the callback before the parent screen is restored.
                this.accept.accept(currency.id());
                this.minecraft.setScreen(this.parent);
            });
        }
        if (this.page > 0) {
            button(left + 12, top + panelHeight - 30, 130, "Anterior", () -> {
                this.page--;
                rebuildWidgets();
            });
        }
        button(left + 180, top + panelHeight - 30, 140, "Volver", () -> this.minecraft.setScreen(this.parent));
        if (this.page + 1 < pages) {
            button(left + 358, top + panelHeight - 30, 130, "Siguiente", () -> {
                this.page++;
                rebuildWidgets();
            });
        }
    }

    private void button(int x, int y, int width, String name, Runnable action) {
        addRenderableWidget(new Button(x, y, width, 24, Component.literal(name), b -> action.run(), message -> message.get()) {
            @Override
            protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                // Fills the whole box in gold and then an inset dark box one unit smaller, which
                // leaves a one-unit border; the inner colour lightens on hover or focus.
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFFF2C14E);
                g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1,
                        isHoveredOrFocused() ? 0xFF38332A : 0xFF242424);
                // The label is drawn at y + 8 inside the fixed 24-unit height, using the outer
                // screen's font.
                g.drawCenteredString(BreedingCurrencyScreen.this.font, getMessage(), getX() + getWidth() / 2,
                        getY() + 8, 0xFFF7E2AC);
            }
        });
    }

    @Override
    protected void renderCanvas(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, this.width, this.height, 0xF0181818);
        // The title sits 14 units below the top of the 340-high panel that init centres.
        g.drawCenteredString(this.font, this.title, this.width / 2, (this.height - 340) / 2 + 14, 0xFFF2C14E);
        renderWidgets(g, mouseX, mouseY, partial);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing to the game.
        this.minecraft.setScreen(this.parent);
    }
}
