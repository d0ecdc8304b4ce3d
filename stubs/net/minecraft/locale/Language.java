// Stand-in for Minecraft's Language (net.minecraft.locale): en_us translations read from assets/<ns>/lang/en_us.json
// on the classpath, loaded per namespace the first time a key naming it is asked for.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translations load lazily here: each dot- or colon-separated segment of a requested key that
 * looks like a namespace loads that namespace's en_us.json once, from every classpath copy.
 * Minecraft fills its table when a language is loaded.
 */
public class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final Map<String, String> table = new ConcurrentHashMap<>();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static Language getInstance() { return INSTANCE; }

    public boolean has(String key) { ensureLoaded(key); return table.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { ensureLoaded(key); return table.getOrDefault(key, fallback); }

    // Fills %s, %n$s and %d with the arguments' text; %% is a percent sign.
    public static String format(String pattern, Object[] args) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object a = i >= 0 && i < args.length ? args[i] : "";
                rep = a instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void ensureLoaded(String key) {
        if (key == null) return;
        for (String ns : key.split("[.:]")) if (!ns.isEmpty() && ns.matches("[a-z0-9_-]+") && loaded.add(ns)) load(ns);
    }

    private void load(String namespace) {
        // A failed read is swallowed silently and the namespace stays marked loaded, so it is
        // never retried; Minecraft logs such read errors.
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (urls.hasMoreElements()) try (InputStream in = urls.nextElement().openStream()) {
                parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), table);
            }
        } catch (IOException ignored) {
        }
    }

    // A JSON object of string values.
    static void parseFlatJson(String s, Map<String, String> out) {
        int[] pos = {0};
        skip(s, pos);
        if (pos[0] >= s.length() || s.charAt(pos[0]) != '{') return;
        pos[0]++;
        while (true) {
            skip(s, pos);
            if (pos[0] >= s.length() || s.charAt(pos[0]) == '}') return;
            String k = str(s, pos);
            skip(s, pos); pos[0]++; skip(s, pos); // ':'
            String v = str(s, pos);
            out.put(k, v);
            skip(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') pos[0]++;
        }
    }
    private static void skip(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }
    private static String str(String s, int[] p) {
        StringBuilder sb = new StringBuilder();
        p[0]++; // opening quote
        while (p[0] < s.length()) {
            char c = s.charAt(p[0]++);
            if (c == '"') break;
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(p[0]++);
            switch (e) {
                case 'n' -> sb.append('\n'); case 't' -> sb.append('\t'); case 'r' -> sb.append('\r'); case 'b' -> sb.append('\b'); case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                default -> sb.append(e);
            }
        }
        return sb.toString();
    }
}
