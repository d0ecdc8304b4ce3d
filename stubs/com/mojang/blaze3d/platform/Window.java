// Stand-in for Blaze3D's Window (com.mojang.blaze3d.platform): sizes and a held-key set instead of a GLFW window.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Window {
    private static final Map<Long, Window> WINDOWS = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    private final long handle;
    private final Set<Integer> keysDown = new HashSet<>();
    private int width, height;
    /**
     * Always 2 here, while the real Window takes its scale from setGuiScale.
     */
    private double guiScale = 2;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        synchronized (WINDOWS) { handle = nextHandle++; }
        WINDOWS.put(handle, this);
    }

    static Window byHandle(long handle) { return WINDOWS.get(handle); }

    public long getWindow() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public boolean isKeyDown(int key) { return keysDown.contains(key); }
    /** Stand-in: marks a key held or released; returns whether its state changed. */
    public boolean setKeyDown(int key, boolean down) { return down ? keysDown.add(key) : keysDown.remove(key); }
}
