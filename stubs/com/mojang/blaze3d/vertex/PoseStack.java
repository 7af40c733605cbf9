// Stand-in for Minecraft's PoseStack: a stack of scales.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Float> scales = new ArrayDeque<>();
    private float scale = 1.0F;

    public void pushPose() {
        scales.push(scale);
    }

    public void popPose() {
        scale = scales.pop();
    }

    /**
     * Only x counts; Minecraft scales each axis.
     */
    public void scale(float x, float y, float z) {
        scale *= x;
    }

    public float currentScale() {
        return scale;
    }
}
