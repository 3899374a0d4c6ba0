// Stand-in for the plain GUI button with a press callback.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override public void onPress() { onPress.onPress(this); }

    /**
     * Draws nothing, unlike Minecraft's button sprite and label; endWidget then records the
     * message as the widget's text.
     */
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {}

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {}

    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> message); }
}
