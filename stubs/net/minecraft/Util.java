// Stand-in for Minecraft's Util (net.minecraft): platform helpers. openUri only records the request (no network here).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Util {
    public static final List<String> OPENED_URIS = new CopyOnWriteArrayList<>();
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static class OS {
        public void openUri(String uri) { OPENED_URIS.add(uri); }
    }
}
