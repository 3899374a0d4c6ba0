package com.solnorel.zianutilities.neoforge.breeding.client;

/**
 * Navega de forma genérica usando el contrato de ZianGUI sin compilarlo directamente.
 */
public final class GuiReturn {
    private GuiReturn() {
    }

    /**
     * Returns true only when the reflective call succeeds and reports true; a missing class,
     * method or link error gives false.
     */
    public static boolean returnToMenu() {
        try {
            Class<?> client = Class.forName("com.ianblk.ziangui.client.ZianGuiClient");
            // Static call, hence the null receiver; the result is unboxed from Boolean.
            return (Boolean) client.getMethod("returnToLastMenu").invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
