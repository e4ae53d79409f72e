// Stand-in for Forge's ForgeConfigSpec: only the members this project calls.
package net.minecraftforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * A config layout: values with defaults, checks and comments, in sections. Until a file is loaded
 * the values live in memory (starting at their defaults); load(path) reads a TOML file, puts the
 * default back for every missing or invalid value, and writes the file when anything was fixed.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private volatile CommentedConfig config = TomlFormat.newConcurrentConfig();
    private volatile CommentedFileConfig file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = List.copyOf(values);
        this.levelComments = Map.copyOf(levelComments);
        for (ConfigValue<?> v : this.values) v.spec = this;
        correct(config);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** The file this spec is bound to, or null while only in memory. */
    public Path getFilePath() {
        CommentedFileConfig f = file;
        return f == null ? null : f.getNioPath();
    }

    /** Reads (or creates) the TOML file, corrects it against the spec and binds the values to it. */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        boolean existed = Files.exists(path);
        CommentedFileConfig f = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        if (existed) f.load();
        boolean fixed = correct(f);
        file = f;
        config = f;
        for (ConfigValue<?> v : values) v.cached = null;
        if (fixed || !existed) f.save();
    }

    /** Writes the bound file (nothing happens before a file was loaded). */
    public synchronized void save() {
        CommentedFileConfig f = file;
        // With no file loaded, this stub's save() does nothing; Forge's ForgeConfigSpec instead
        // fails its check that a config object is present.
        if (f != null) f.save();
    }

    /** Puts defaults in for missing or invalid values and sets comments; true when anything changed. */
    private boolean correct(CommentedConfig c) {
        boolean changed = false;
        for (ConfigValue<?> v : values) {
            Object raw = c.get(v.path);
            if (raw == null || !v.validator.test(raw)) {
                c.set(v.path, v.getDefault());
                changed = true;
            }
            if (v.comment != null && !v.comment.equals(c.getComment(v.path))) {
                c.setComment(v.path, v.comment);
                changed = true;
            }
        }
        for (Map.Entry<List<String>, String> e : levelComments.entrySet()) {
            if (c.get(e.getKey()) != null && !e.getValue().equals(c.getComment(e.getKey()))) {
                c.setComment(e.getKey(), e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        /** The comment for the next value or section; several strings are several lines. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            List<String> parts = split(path);
            currentPath.addAll(parts);
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop() without push()");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "default");
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(split(path)), () -> defaultValue, validator, null), null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(split(path)), () -> defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("default out of range: " + path);
            return add(new IntValue(fullPath(split(path)), () -> defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        /** A list value; every element must pass elementValidator; an empty list is allowed. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> check = o -> o instanceof List<?> l && l.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(fullPath(path), defaultSupplier, check, null), null);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, levelComments);
        }

        private <V extends ConfigValue<?>> V add(V value, String extraComment) {
            String c = comment;
            if (extraComment != null) c = c == null ? extraComment : c + "\n" + extraComment;
            value.comment = c;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        final Predicate<Object> validator;
        private final Function<Object, T> convert;
        String comment;
        ForgeConfigSpec spec;
        volatile T cached;

        @SuppressWarnings("unchecked")
        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, Function<Object, T> convert) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.convert = convert != null ? convert : o -> (T) o;
        }

        public List<String> getPath() {
            return path;
        }

        /** The current value: the stored one when valid, else the default. */
        @Override
        public T get() {
            T c = cached;
            if (c != null) return c;
            ForgeConfigSpec s = spec;
            Object raw = s == null ? null : s.config.get(path);
            T v = raw != null && validator.test(raw) ? convert.apply(raw) : getDefault();
            cached = v;
            return v;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Changes the value (in memory, or in the loaded file until save()). */
        public void set(T value) {
            ForgeConfigSpec s = Objects.requireNonNull(spec, "Cannot set config value before spec is built");
            // Before a file is loaded, this stub writes to its in-memory config; Forge's
            // ConfigValue.set instead fails its check that a config object is present.
            s.config.set(path, value);
            cached = null;
        }

        public void save() {
            ForgeConfigSpec s = spec;
            // With no spec, this stub's save() does nothing; Forge's ConfigValue.save instead
            // fails its null check on the spec.
            if (s != null) s.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier, o -> o instanceof Boolean, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, int min, int max) {
            super(path, defaultSupplier, o -> inRange(o, min, max), o -> ((Number) o).intValue());
        }

        private static boolean inRange(Object o, long min, long max) {
            if (!(o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)) return false;
            long v = ((Number) o).longValue();
            return v >= min && v <= max;
        }
    }
}
