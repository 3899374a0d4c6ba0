// Stand-in for a GUI widget: bounds, message, active and hover state, and clicks inside it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int width, height;
    private int x, y;
    private Component message;
    public boolean active = true, visible = true;
    protected boolean isHovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public boolean isHoveredOrFocused() { return isHovered; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        graphics.beginWidget(this);
        renderWidget(graphics, mouseX, mouseY, partial);
        graphics.endWidget();
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {}

    /**
     * Active and visible are not checked here, unlike Minecraft, where an inactive or hidden
     * widget never counts as under the mouse.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // No click sound is played here, unlike Minecraft.
        if (!active || !visible || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {}
}
