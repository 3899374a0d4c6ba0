// Stand-in for a client screen: title, size, widgets, rendering, clicks, ticks and closing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() { widgets.clear(); init(); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }

    public List<AbstractWidget> children() { return widgets; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        renderBackground(graphics, mouseX, mouseY, partial);
        for (AbstractWidget widget : List.copyOf(widgets)) widget.render(graphics, mouseX, mouseY, partial);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // No widget gets focus from a click here, unlike Minecraft.
        for (AbstractWidget widget : List.copyOf(widgets)) if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    /**
     * Releases, drags and scrolls are not passed to widgets here; Minecraft forwards them to the
     * focused child or the one under the mouse.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    public void mouseMoved(double mouseX, double mouseY) {}

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /**
     * The tooltip is dropped here, where Minecraft draws it after the screen.
     */
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, boolean focusedOnly) {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }
}
