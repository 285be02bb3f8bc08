// Stand-in for the server's API.
package org.bukkit;

import java.util.List;
import java.util.UUID;

public final class Bukkit {
    static Server server;

    /**
     * Returns the Server, where Bukkit returns a PluginManager.
     */
    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == server.mainThread;
    }

    public static List<World> getWorlds() {
        return List.copyOf(server.worlds.values());
    }

    public static World getWorld(UUID uid) {
        return server.worlds.get(uid);
    }
}
