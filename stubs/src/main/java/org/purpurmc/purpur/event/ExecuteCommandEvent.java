// Stand-in for the server's API.
package org.purpurmc.purpur.event;

import org.bukkit.event.Event;

public record ExecuteCommandEvent(String getLabel, String[] getArgs) implements Event {
}
