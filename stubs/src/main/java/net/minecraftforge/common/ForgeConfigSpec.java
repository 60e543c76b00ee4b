// Stand-in for Forge's ForgeConfigSpec (as provided to Fabric by Forge Config API Port): typed values
// under TOML sections, backed by a night-config TOML file once registered.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    /** Holds the defaults until the spec is registered, then the loaded file. */
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        this.config = CommentedConfig.inMemory();
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.defaultSupplier.get());
        }
    }

    /**
     * Reads the file (created when missing); every value that is absent or fails its check gets its
     * default, and the file is written back when anything was corrected.
     */
    public synchronized void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (config instanceof FileConfig previous) {
            previous.close();
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        loaded.load();
        boolean corrected = !Files.exists(file);
        for (ConfigValue<?> value : values) {
            // A whole number outside its range is reset to the default here, whereas Forge's range
            // check clamps it to the nearer bound.
            if (!value.test(loaded.get(value.path))) {
                loaded.set(value.path, value.defaultSupplier.get());
                corrected = true;
            }
            if (value.comment != null) {
                loaded.setComment(value.path, value.comment);
            }
        }
        config = loaded;
        if (corrected) {
            loaded.save();
        }
    }

    public synchronized void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    private synchronized Object getRaw(List<String> path) {
        return config.get(path);
    }

    private synchronized void setRaw(List<String> path, Object value) {
        config.set(path, value);
    }

    /** Whether the raw value is a whole number (not a Double or Float) from min to max. */
    private static boolean isWholeNumberInRange(Object raw, long min, long max) {
        return raw instanceof Number n && !(raw instanceof Double || raw instanceof Float)
                && n.longValue() >= min && n.longValue() <= max;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        /**
         * A pending comment is not consumed here and goes to the next defined value; Forge
         * attaches a comment given before push to the pushed section.
         */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop past the root of the config");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(List.of(path)), comment, defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(List.of(path)), comment, () -> defaultValue, type::isInstance, type::cast));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(List.of(path)), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(List.of(path)), comment, defaultValue, min, max));
        }

        /** A list whose every element passes the validator; an empty list is allowed. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> check = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            @SuppressWarnings("unchecked")
            Function<Object, List<? extends T>> convert = raw -> (List<? extends T>) raw;
            return add(new ConfigValue<>(fullPath(path), comment, defaultSupplier, check, convert));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("Config section " + currentPath + " was pushed but never popped");
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(values);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final Function<Object, T> converter;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, String comment, Supplier<T> defaultSupplier, Predicate<Object> validator,
                Function<Object, T> converter) {
            this.path = path;
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.converter = converter;
        }

        boolean test(Object raw) {
            return raw != null && validator.test(raw);
        }

        @Override
        public T get() {
            // Before the spec is built this returns the default, and a stored value failing its
            // check also gives the default on each read; Forge's get throws while the spec is
            // unbuilt.
            Object raw = spec == null ? null : spec.getRaw(path);
            return test(raw) ? converter.apply(raw) : defaultSupplier.get();
        }

        public void set(T value) {
            if (spec == null) {
                throw new IllegalStateException("Config value " + path + " is not part of a built spec");
            }
            spec.setRaw(path, value);
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, () -> defaultValue, Boolean.class::isInstance, Boolean.class::cast);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, () -> defaultValue,
                    raw -> isWholeNumberInRange(raw, min, max),
                    raw -> ((Number) raw).intValue());
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String comment, long defaultValue, long min, long max) {
            super(path, comment, () -> defaultValue,
                    raw -> isWholeNumberInRange(raw, min, max),
                    raw -> ((Number) raw).longValue());
        }
    }
}
