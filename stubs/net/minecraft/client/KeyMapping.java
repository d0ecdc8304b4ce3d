// Stand-in for Minecraft's KeyMapping (net.minecraft.client): a named key bound to a GLFW key or mouse button, with held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name, category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    /**
     * Minecraft also registers every mapping in a static table; not here.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in: a press queues one click, as the key handler does. */
    public void click() { clickCount++; }

    public boolean matches(int keyCode, int scanCode) {
        return key.type() == InputConstants.Type.KEYSYM ? key.value() == keyCode : key.type() == InputConstants.Type.SCANCODE && key.value() == scanCode;
    }

    public boolean matchesMouse(int button) { return key.type() == InputConstants.Type.MOUSE && key.value() == button; }
}
