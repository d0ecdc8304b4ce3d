// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): a config tree of typed values with defaults
// and ranges. Values can be read once the config is loaded (load() / load(Path) with a plain "key = value" TOML file).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.neoforged.fml.config.ModConfig;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> comments;
    @Nullable private ModConfig config;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> comments) { this.values = values; this.comments = comments; }

    public void attach(ModConfig config) { this.config = config; }

    // Loads every value at its default.
    public void load() { for (ConfigValue<?> v : values) v.reset(); loaded = true; }
    // Loads from a TOML file of [section] headers and key = value lines; missing or invalid values take their defaults,
    // numbers outside their range the nearest bound.
    public void load(Path file) throws IOException {
        load();
        if (!Files.exists(file)) return;
        String section = "";
        // Only whole-line comments and single key = value lines are read here, so a value followed
        // by a # comment fails to parse and takes its default, where TOML would ignore the
        // comment; NeoForge also writes a missing or corrected file back, which this stub never
        // does.
        for (String raw : Files.readAllLines(file)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { section = line.substring(1, line.indexOf(']')).strip(); continue; }
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String path = (section.isEmpty() ? "" : section + ".") + line.substring(0, eq).strip();
            String text = line.substring(eq + 1).strip();
            for (ConfigValue<?> v : values) if (String.join(".", v.getPath()).equals(path)) v.setFromText(text);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<ModConfigSpec> built = new ArrayList<>();
        @Nullable private String pendingComment;

        public Builder comment(String comment) { pendingComment = comment; return this; }
        public Builder push(String path) { return push(List.of(path.split("\\."))); }
        public Builder push(List<String> path) { takeComment(path); currentPath.addAll(path); return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int n) { for (int i = 0; i < n; i++) currentPath.remove(currentPath.size() - 1); return this; }

        private void takeComment(List<String> path) {
            if (pendingComment == null) return;
            List<String> full = new ArrayList<>(currentPath); full.addAll(path);
            comments.put(String.join(".", full), pendingComment);
            pendingComment = null;
        }
        private <T, V extends ConfigValue<T>> V add(String name, V value) {
            List<String> p = new ArrayList<>(currentPath); p.addAll(List.of(name.split("\\.")));
            value.path = p;
            takeComment(List.of(name.split("\\.")));
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) { return add(name, new BooleanValue(defaultValue)); }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(name, new IntValue(defaultValue, min, max)); }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), Map.copyOf(comments));
            for (ConfigValue<?> v : values) v.spec = spec;
            built.add(spec);
            return spec;
        }
        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final Class<?> type;
        List<String> path = List.of();
        @Nullable ModConfigSpec spec;
        @Nullable private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator, Class<?> type) { this.defaultSupplier = defaultSupplier; this.validator = validator; this.type = type; }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultSupplier.get(); }
        @Override public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value != null ? value : getDefault();
        }
        public void set(T v) { value = accepts(v) ? v : getDefault(); }
        void reset() { value = getDefault(); }
        protected boolean accepts(Object v) { return validator.test(v); }
        @SuppressWarnings("unchecked")
        void setFromText(String text) {
            Object parsed = parse(text);
            value = parsed == null ? getDefault() : accepts(parsed) ? (T) parsed : correct(parsed);
        }
        // A parsed value the validator refuses: the default, or for a ranged number the nearest bound.
        protected T correct(Object parsed) { return getDefault(); }
        @Nullable protected Object parse(String text) {
            if (text.startsWith("\"") && text.endsWith("\"")) return text.substring(1, text.length() - 1);
            if (type == Boolean.class) return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
            return text;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean d) { super(() -> d, v -> v instanceof Boolean, Boolean.class); }
    }
    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;
        IntValue(int d, int min, int max) { super(() -> d, v -> v instanceof Integer i && i >= min && i <= max, Integer.class); this.min = min; this.max = max; }
        @Override protected Object parse(String t) { try { return Integer.parseInt(t); } catch (NumberFormatException e) { return null; } }
        @Override protected Integer correct(Object parsed) { return Math.clamp((Integer) parsed, min, max); }
    }
    /**
     * LongValue and DoubleValue do not override correct, so an out-of-range number read from the
     * file takes its default here, while NeoForge clamps it to the nearest bound as IntValue does.
     */
    public static class LongValue extends ConfigValue<Long> {
        LongValue(long d, long min, long max) { super(() -> d, v -> v instanceof Long l && l >= min && l <= max, Long.class); }
        @Override protected Object parse(String t) { try { return Long.parseLong(t); } catch (NumberFormatException e) { return null; } }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double d, double min, double max) { super(() -> d, v -> v instanceof Double x && x >= min && x <= max, Double.class); }
        @Override protected Object parse(String t) { try { return Double.parseDouble(t); } catch (NumberFormatException e) { return null; } }
    }
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;
        EnumValue(T d, Collection<T> acceptable) { super(() -> d, acceptable::contains, d.getDeclaringClass()); clazz = d.getDeclaringClass(); }
        @Override protected Object parse(String t) {
            String name = t.replace("\"", "");
            for (T c : clazz.getEnumConstants()) if (c.name().equalsIgnoreCase(name)) return c;
            return null;
        }
    }
}
