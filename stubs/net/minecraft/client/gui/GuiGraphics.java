// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps the text drawn and where it is on the screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<DrawnText> drawnText = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        float scale = pose.currentScale();
        drawnText.add(new DrawnText(text.getString(), Math.round(x * scale), Math.round(y * scale)));
        return x + font.width(text.getString());
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text.getString()) / 2, y, color);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    /** A string drawn at a point of the screen, in screen coordinates. */
    public record DrawnText(String text, int x, int y) {
    }
}
