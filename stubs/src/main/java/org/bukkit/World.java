// Stand-in for the server's API.
package org.bukkit;

import java.util.UUID;

public final class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    // The only game rule here.
    private Boolean sendCommandFeedback = true;

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /**
     * The rule argument is ignored, where Bukkit reads that rule.
     */
    public Boolean getGameRuleValue(GameRule rule) {
        return sendCommandFeedback;
    }

    public void setGameRule(GameRule rule, boolean value) {
        sendCommandFeedback = value;
    }
}
