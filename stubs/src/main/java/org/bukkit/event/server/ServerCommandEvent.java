// Stand-in for the server's API.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public record ServerCommandEvent(String getCommand) implements Event {
}
