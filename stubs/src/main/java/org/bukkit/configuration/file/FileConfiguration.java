// Stand-in for the server's API.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/**
 * Keys are flat here, while Bukkit also resolves dotted paths.
 */
public record FileConfiguration(Map<String, Object> values) {
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number value ? value.intValue() : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
