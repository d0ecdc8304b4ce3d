// Stand-in for Blaze3D's InputConstants (com.mojang.blaze3d.platform): key types and the raw key state of a window.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {}

    /** True while the key is held on the window with this handle (see Window.press/release). */
    public static boolean isKeyDown(long window, int key) {
        // Reads setKeyDown's set, not GLFW.
        Window w = Window.byHandle(window);
        return w != null && w.isKeyDown(key);
    }
}
