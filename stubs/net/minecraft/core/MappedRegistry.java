// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): a plain registry in insertion order,
// with tags from code (addToTag) and from data/<ns>/tags/<registry>/<path>.json files on the classpath.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private static final Pattern VALUES = Pattern.compile("\"values\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<ResourceLocation, Set<String>> codeTags = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> resolved = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Nothing freezes this registry, so it accepts entries at any time; the game's registry throws
     * once frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref != null && ref.isBound()) throw new IllegalStateException("Duplicate registration " + k.location() + " in " + key.location());
        if (ref == null) { ref = new Holder.Reference<>(this, k, value); byLocation.put(k.location(), ref); } else ref.bind(value);
        byValue.put(value, ref);
        byId.add(value);
        resolved.clear();
        return ref;
    }

    @Override @Nullable public T get(@Nullable ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(id); return r != null && r.isBound() ? r.value() : null; }
    @Override @Nullable public T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override @Nullable public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public Set<ResourceLocation> keySet() { Set<ResourceLocation> s = new LinkedHashSet<>(); byLocation.forEach((l, r) -> { if (r.isBound()) s.add(l); }); return s; }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).filter(Holder.Reference::isBound); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
        };
    }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byId).iterator(); }

    // Code-defined tag content: ids or "#ns:tag" references.
    public synchronized void addToTag(TagKey<T> tag, String... entries) {
        codeTags.computeIfAbsent(tag.location(), l -> new LinkedHashSet<>()).addAll(Arrays.asList(entries));
        resolved.clear();
    }
    public boolean isInTag(ResourceLocation id, TagKey<T> tag) { return members(tag.location()).contains(id); }
    public boolean isInTag(T value, TagKey<T> tag) { ResourceLocation id = getKey(value); return id != null && isInTag(id, tag); }

    private synchronized Set<ResourceLocation> members(ResourceLocation tag) {
        Set<ResourceLocation> done = resolved.get(tag);
        if (done != null) return done;
        resolved.put(tag, Set.of()); // guards against cycles
        Set<ResourceLocation> out = new LinkedHashSet<>();
        List<String> entries = new ArrayList<>(codeTags.getOrDefault(tag, Set.of()));
        entries.addAll(fileEntries(tag));
        for (String e : entries) {
            // A reference to a tag with no entries adds nothing here; the game fails to load a tag
            // whose required tag reference is missing.
            if (e.startsWith("#")) out.addAll(members(ResourceLocation.parse(e.substring(1))));
            else out.add(ResourceLocation.parse(e));
        }
        resolved.put(tag, out);
        return out;
    }

    private List<String> fileEntries(ResourceLocation tag) {
        List<String> out = new ArrayList<>();
        // Files at this path in every classpath root are merged and "replace" is ignored; in the
        // game, replace: true drops earlier packs' entries.
        String path = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Matcher m = VALUES.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (!m.find()) continue;
                    Matcher e = ENTRY.matcher(m.group(1));
                    // Object entries {"id": "...", "required": false} keep only their id.
                    while (e.find()) if (!e.group(1).equals("id") && !e.group(1).equals("required")) out.add(e.group(1));
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
