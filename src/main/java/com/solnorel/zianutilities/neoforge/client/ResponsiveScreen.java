/*
 * Base screen that draws its whole canvas through one translate-and-scale taken from a
 * ResponsiveLayout and sends mouse input through the same layout, so subclasses work only in
 * canvas units. Subclasses call fitViewport from init, which replaces width and height with the
 * canvas size; layout stays null until then, and render and every mouse handler read it. Each
 * frame clears any queued tooltip, lets renderCanvas queue a new one, and draws it after the
 * scaling is undone.
 */
package com.solnorel.zianutilities.neoforge.client;

import com.solnorel.zianutilities.core.gui.ResponsiveLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Base para pantallas propias: usa una resolución virtual y escala el lienzo completo
 * para mantener la misma proporción.
 */
public abstract class ResponsiveScreen extends Screen {
    /**
     * Null until fitViewport runs.
     */
    private ResponsiveLayout layout;
    private List<Component> tooltip = List.of();
    private ItemStack itemTooltip;

    protected ResponsiveScreen(Component title) {
        super(title);
    }

    /**
     * Fits the layout to the window's GUI-scaled size and the given minimum canvas size, then
     * makes width and height the canvas size, so positions computed after this call are in canvas
     * units.
     */
    protected final void fitViewport(int minimumWidth, int minimumHeight) {
        this.layout = ResponsiveLayout.fit(this.minecraft.getWindow().getGuiScaledWidth(),
                this.minecraft.getWindow().getGuiScaledHeight(), minimumWidth, minimumHeight);
        this.width = this.layout.width();
        this.height = this.layout.height();
    }

    /**
     * render is final and draws widgets only through renderWidgets, so an override that paints its
     * own background must call renderWidgets or no widgets appear.
     */
    protected void renderCanvas(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        renderWidgets(graphics, mouseX, mouseY, partial);
    }

    protected final void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
    }

    protected final void queueTooltip(List<Component> components) {
        // Copied so that later changes to the caller's list do not reach this frame's tooltip.
        this.tooltip = List.copyOf(components);
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Tooltips last one frame: they are cleared here and set again only if renderCanvas queues
        // them.
        this.tooltip = List.of();
        this.itemTooltip = null;
        graphics.pose().pushPose();
        try {
            // A canvas point (cx, cy) lands at (x + cx * scale, y + cy * scale), the same mapping
            // that canvasScissor applies by hand.
            graphics.pose().translate(this.layout.x(), this.layout.y(), 0.0D);
            graphics.pose().scale((float) this.layout.scale(), (float) this.layout.scale(), 1.0F);
            // The mouse position reaches the canvas already converted by the layout and floored to
            // whole units.
            renderCanvas(graphics, (int) Math.floor(this.layout.mouseX(mouseX)),
                    (int) Math.floor(this.layout.mouseY(mouseY)), partial);
        } finally {
            // Popped in finally, so an exception in renderCanvas cannot leave the pose stack
            // unbalanced.
            graphics.pose().popPose();
        }
        // Drawn after the pop with the raw mouse position, so tooltips are not scaled; an item
        // tooltip takes precedence over a text tooltip.
        if (this.itemTooltip != null) {
            graphics.renderTooltip(this.font, this.itemTooltip, mouseX, mouseY);
        } else if (!this.tooltip.isEmpty()) {
            graphics.renderComponentTooltip(this.font, this.tooltip, mouseX, mouseY);
        }
    }

    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        return canvasMouseClicked(this.layout.mouseX(mouseX), this.layout.mouseY(mouseY), button);
    }

    @Override
    public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        return canvasMouseReleased(this.layout.mouseX(mouseX), this.layout.mouseY(mouseY), button);
    }

    @Override
    public final void mouseMoved(double mouseX, double mouseY) {
        canvasMouseMoved(this.layout.mouseX(mouseX), this.layout.mouseY(mouseY));
    }

    @Override
    public final boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the scale: at scale 2, a 10-unit drag becomes 5 canvas units.
        return canvasMouseDragged(this.layout.mouseX(mouseX), this.layout.mouseY(mouseY), button,
                dragX / this.layout.scale(), dragY / this.layout.scale());
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return canvasMouseScrolled(this.layout.mouseX(mouseX), this.layout.mouseY(mouseY), horizontal, vertical);
    }

    /**
     * These hooks receive converted coordinates; the defaults forward to the stock Screen
     * handling, which passes the event to widgets that were placed in canvas units.
     */
    protected boolean canvasMouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    protected boolean canvasMouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    protected boolean canvasMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    protected boolean canvasMouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    protected void canvasMouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
    }

    /** Coordenadas del lienzo virtual; las pone en unidades reales antes de activar el scissor. */
    protected final void canvasScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Left and top are floored and right and bottom are rounded up, so the clip covers the
        // whole scaled box: with x 10 and scale 1.5, left 3 gives 14.5, which becomes 14.
        graphics.enableScissor((int) Math.floor(this.layout.x() + left * this.layout.scale()),
                (int) Math.floor(this.layout.y() + top * this.layout.scale()),
                (int) Math.ceil(this.layout.x() + right * this.layout.scale()),
                (int) Math.ceil(this.layout.y() + bottom * this.layout.scale()));
    }

    @Override
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                            boolean focusedOnly) {
        // Se ignora el posicionador recibido y se usa siempre el predeterminado.
        super.setTooltipForNextRenderPass(lines, DefaultTooltipPositioner.INSTANCE, focusedOnly);
    }

    protected final void queueItemTooltip(ItemStack stack) {
        this.itemTooltip = stack;
    }
}
