/*
 * Calls the static returnToLastMenu of a client GUI class found by reflection and returns its
 * result, or false when the class or method is absent, cannot link or throws.
 */
package com.solnorel.zianutilities.neoforge.gacha.client;

import java.lang.reflect.Method;

public final class GuiReturn {
    private GuiReturn() {
    }

    public static boolean returnToMenu() {
        try {
            Class<?> zianGui = Class.forName("com.ianblk.ziangui.client.ZianGuiClient");
            Method method = zianGui.getMethod("returnToLastMenu");
            return (boolean) method.invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
