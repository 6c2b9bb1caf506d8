/*
 * Missing paths give null, 0 or false. Unlike the server's plug-in configuration, no defaults come
 * from the jar.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in of the server API: a YAML file read with SnakeYAML, its values looked up by dotted path. */
public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<?, ?> loaded = new Yaml().load(reader);
            values = loaded == null ? Map.of() : loaded;
        }
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }
}
