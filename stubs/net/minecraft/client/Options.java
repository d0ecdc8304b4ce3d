// Stand-in for Minecraft's Options (net.minecraft.client): the default key mappings and the render distance.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    private static final String MOVEMENT = "key.categories.movement", GAMEPLAY = "key.categories.gameplay",
            INVENTORY = "key.categories.inventory", MISC = "key.categories.misc";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, MISC);
    /**
     * This array holds only twelve mappings, while Minecraft's also includes others such as the
     * drop, screenshot and hotbar slot keys.
     */
    public final KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory,
            keyAttack, keyUse, keyPickItem, keyChat};

    public int renderDistance = 12;
    /** The server's view distance once joined (0 = none): the effective distance is the smaller one. */
    public int serverRenderDistance;

    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance, serverRenderDistance) : renderDistance;
    }
}
