// Stand-in for the Bukkit API, not the real server: the top-level keys of a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<?, ?> values = Map.of();

    public FileConfiguration(File file) {
        if (!file.isFile()) return;
        try (Reader in = new FileReader(file)) {
            Map<?, ?> read = new Yaml().load(in);
            if (read != null) values = read;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getInt(String path, int def) {
        // Only top-level keys are read, so a dotted path gives the default here; Bukkit reads
        // nested sections.
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
