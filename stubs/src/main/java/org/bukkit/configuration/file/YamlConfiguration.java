// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's values by dotted path, with defaults; what the bStats library reads and writes. */
public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's values; an empty configuration when the file is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A missing or unreadable file yields an empty configuration with nothing logged, where
        // Bukkit logs the failed load first.
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root instanceof Map<?, ?> map) flatten("", map, config.values);
        } catch (IOException | RuntimeException e) {
            config.values.clear();
        }
        return config;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> into) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof Map<?, ?> inner) flatten(path + ".", inner, into);
            else into.put(path, e.getValue());
        }
    }

    public YamlConfigurationOptions options() { return options; }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public void set(String path, Object value) {
        if (value == null) values.remove(path);
        else values.put(path, value);
    }

    public boolean isSet(String path) { return values.containsKey(path) || (options.copyDefaults && defaults.containsKey(path)); }

    /**
     * A path that names a section, such as "a" when only "a.b" is set, gives null because values
     * are kept flat; Bukkit returns the ConfigurationSection.
     */
    public Object get(String path) { return values.containsKey(path) ? values.get(path) : defaults.get(path); }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean fallback) {
        Object value = get(path);
        return value instanceof Boolean b ? b : fallback;
    }

    /** Writes the values (with the defaults when copyDefaults is set) under the header, nested by path. */
    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        if (options.copyDefaults) all.putAll(defaults);
        all.putAll(values);
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : all.entrySet()) put(tree, e.getKey().split("\\."), 0, e.getValue());
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header != null) for (String line : options.header.split("\n", -1)) writer.write("# " + line + "\n");
            new Yaml(dump).dump(tree, writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, String[] keys, int at, Object value) {
        if (at == keys.length - 1) {
            node.put(keys[at], value);
            return;
        }
        Object next = node.get(keys[at]);
        if (!(next instanceof Map)) node.put(keys[at], next = new LinkedHashMap<String, Object>());
        put((Map<String, Object>) next, keys, at + 1, value);
    }
}
