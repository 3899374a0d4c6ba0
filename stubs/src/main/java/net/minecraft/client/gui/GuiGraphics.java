// Stand-in for the client's GUI renderer: records the text, items, widgets and tooltips a screen draws,
// at their place on the screen, so a screen can be read and clicked as text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One drawn element; a widget gathers the text drawn inside it. */
    public static final class Drawn {
        public final AbstractWidget widget;
        public final StringBuilder text = new StringBuilder();
        public final int x, y, width, height;

        Drawn(AbstractWidget widget, String text, double[] from, double[] to) {
            this.widget = widget;
            this.text.append(text);
            x = (int) Math.round(from[0]); y = (int) Math.round(from[1]);
            width = (int) Math.round(to[0] - from[0]); height = (int) Math.round(to[1] - from[1]);
        }

        @Override public String toString() {
            return widget == null ? text.toString() : "[" + text + "]" + (widget.active ? "" : " (inactivo)");
        }
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private Drawn current;

    public PoseStack pose() { return pose; }

    private void record(String text, int x, int y) {
        if (current != null) current.text.append(current.text.isEmpty() ? "" : " | ").append(text);
        else drawn.add(new Drawn(null, text, pose.apply(x, y), pose.apply(x, y)));
    }

    public void beginWidget(AbstractWidget widget) {
        current = new Drawn(widget, "", pose.apply(widget.getX(), widget.getY()),
                pose.apply(widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight()));
        drawn.add(current);
    }

    public void endWidget() {
        if (current.text.isEmpty()) current.text.append(current.widget.getMessage().getString());
        current = null;
    }

    /**
     * Draws nothing here, so colour and bounds are ignored, unlike Minecraft, which fills the
     * rectangle with the colour.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    /**
     * Clipping is ignored here, so text drawn outside the rectangle is still recorded; Minecraft
     * cuts rendering off at its edges.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { record(text, x, y); return x + font.width(text); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, text.text(), x, y, color); }

    public void renderItem(ItemStack stack, int x, int y) {
        // Records the item's registry id as text instead of drawing the item's icon as Minecraft
        // does.
        if (!stack.isEmpty()) record("<" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ">", x, y);
    }

    /**
     * Only the hover name is recorded; Minecraft's item tooltip also shows lore and other lines.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { record("tooltip: " + stack.getHoverName().getString(), x, y); }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        record("tooltip: " + String.join(" / ", lines.stream().map(Component::getString).toList()), x, y);
    }
}
