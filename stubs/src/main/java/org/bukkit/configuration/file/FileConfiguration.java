// Stand-in for the Bukkit API: a YAML file read and written with SnakeYAML, whose values are found by
// dotted paths through nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root;

    private FileConfiguration(Map<String, Object> root) { this.root = root; }

    /** A missing or empty file gives an empty configuration. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) return new FileConfiguration(new LinkedHashMap<>());
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> root = new Yaml().load(reader);
            return new FileConfiguration(root == null ? new LinkedHashMap<>() : root);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath())) { new Yaml(options).dump(root, writer); }
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) node = node instanceof Map<?, ?> section ? section.get(part) : null;
        return node;
    }

    public String getString(String path, String def) { Object value = get(path); return value == null ? def : value.toString(); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number value ? value.longValue() : def; }

    /** Sets the value at the path, making the sections on the way. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.compute(parts[i], (key, old) -> old instanceof Map ? old : new LinkedHashMap<>());
        }
        // A null value is stored here as a null entry, whereas Bukkit's set with null removes the
        // key; reads give the default either way.
        section.put(parts[parts.length - 1], value);
    }
}
