// Stand-in for the server's API.
package org.bukkit.event.server;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

/**
 * Bukkit's version of this event also carries a handler list and an async flag.
 */
public final class BroadcastMessageEvent implements Event {
    private final Component message;
    private final Set<CommandSender> recipients;
    private boolean cancelled;

    public BroadcastMessageEvent(Component message, Set<CommandSender> recipients) {
        this.message = message;
        this.recipients = recipients;
    }

    public Component message() {
        return message;
    }

    public Set<CommandSender> getRecipients() {
        return recipients;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
