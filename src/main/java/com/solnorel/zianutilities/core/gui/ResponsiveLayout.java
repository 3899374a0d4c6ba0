/*
 * Scales a fixed logical canvas down to fit an actual window without ever enlarging it, centres
 * the result, and maps window mouse coordinates back into logical ones.
 */
package com.solnorel.zianutilities.core.gui;

public record ResponsiveLayout(double scale, int width, int height, double x, double y) {
    public static ResponsiveLayout fit(int actualWidth, int actualHeight, int width, int height) {
        if (actualWidth <= 0 || actualHeight <= 0 || width <= 0 || height <= 0) throw new IllegalArgumentException("Positive logical dimensions required");
        // Example: actual 500x600 with logical 1000x500 gives scale min(1, 0.5, 1.2) = 0.5, room
        // 1000x1200 and both offsets 0.
        double scale = Math.min(1, Math.min((double) actualWidth / width, (double) actualHeight / height));
        int roomWidth = Math.max(width, (int) Math.floor(actualWidth / scale));
        int roomHeight = Math.max(height, (int) Math.floor(actualHeight / scale));
        return new ResponsiveLayout(scale, roomWidth, roomHeight, (actualWidth - roomWidth * scale) / 2, (actualHeight - roomHeight * scale) / 2);
    }
    /**
     * Inverse of the mapping built by fit: subtract the offset, then divide by the scale.
     */
    public double mouseX(double actualX) { return (actualX - x) / scale; }
    public double mouseY(double actualY) { return (actualY - y) / scale; }
}
