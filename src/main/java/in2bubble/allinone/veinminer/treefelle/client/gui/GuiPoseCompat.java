/*
 * Wraps the GUI pose stack: push and pop bracket scaled drawing, and scale applies one factor to x
 * and y, leaving z unscaled.
 */
package in2bubble.allinone.veinminer.treefelle.client.gui;

import net.minecraft.client.gui.GuiGraphics;

final class GuiPoseCompat {
    private GuiPoseCompat() {
    }

    static void push(GuiGraphics ctx) {
        ctx.pose().pushPose();
    }

    static void pop(GuiGraphics ctx) {
        ctx.pose().popPose();
    }

    static void scale(GuiGraphics ctx, float scale) {
        ctx.pose().scale(scale, scale, 1.0F);
    }
}
