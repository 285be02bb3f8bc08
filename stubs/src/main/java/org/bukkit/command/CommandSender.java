// Stand-in for the server's API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {
    private final String name;
    public final List<String> received = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Shows the message and keeps it for the caller.
    public void sendMessage(String message) {
        System.out.println(name + " got: " + message);
        received.add(message);
    }
}
