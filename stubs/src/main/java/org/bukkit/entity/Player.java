// Stand-in for the server's API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public final class Player extends CommandSender {
    public Player(String name) {
        super(name);
    }
}
