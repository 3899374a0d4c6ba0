// Stand-in for the render pose stack, reduced to the 2D scale and translation that screens use.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] pose = {1, 1, 0, 0};

    public void pushPose() { stack.push(pose.clone()); }

    public void popPose() { pose = stack.pop(); }

    public void translate(double x, double y, double z) { pose[2] += x * pose[0]; pose[3] += y * pose[1]; }

    /**
     * The z argument is ignored, unlike Minecraft's 3D pose.
     */
    public void scale(float x, float y, float z) { pose[0] *= x; pose[1] *= y; }

    /** A point of the current pose in screen pixels. */
    public double[] apply(double x, double y) { return new double[] {pose[2] + x * pose[0], pose[3] + y * pose[1]}; }
}
