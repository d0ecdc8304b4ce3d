// Stand-in for Blaze3D's InputConstants (com.mojang.blaze3d.platform): key types and the raw key state of a window.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;
    public static final int MOUSE_BUTTON_RIGHT = GLFW.GLFW_MOUSE_BUTTON_RIGHT;

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {}

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }

    /** True while the key is held on the window with this handle (see Window.press/release). */
    public static boolean isKeyDown(long window, int key) {
        Window w = Window.byHandle(window);
        return w != null && w.isKeyDown(key);
    }
}
