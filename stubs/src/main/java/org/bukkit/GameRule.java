// Stand-in for the server's API.
package org.bukkit;

public enum GameRule {
    SEND_COMMAND_FEEDBACK
}
