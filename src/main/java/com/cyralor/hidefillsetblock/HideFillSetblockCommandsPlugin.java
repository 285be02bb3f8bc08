/*
 * Hides the chat feedback of configured commands, fill and setblock by default, while still
 * logging player use to the console. Command events from players, the console and the Purpur
 * execute event are split into tokens and matched against the hidden set. A match does two things.
 * It opens a short window, counted in an atomic integer, during which broadcasts lose their player
 * recipients. On the main thread it also turns off sendCommandFeedback in every world. That change
 * nests through a depth counter: the first match saves each world's value, each match schedules a
 * release one tick later, and the last release restores the values.
 */
package com.cyralor.hidefillsetblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.purpurmc.purpur.event.ExecuteCommandEvent;

public final class HideFillSetblockCommandsPlugin extends JavaPlugin implements Listener {
    /**
     * Number of open broadcast windows. Each beginBroadcastFilter call adds one, and its own
     * delayed task takes it away again, never dropping below zero.
     */
    private final AtomicInteger activeBroadcastFilters = new AtomicInteger();
    /**
     * Each world's rule value saved when feedback was first disabled; emptied again by
     * restoreSendCommandFeedback.
     */
    private final Map<World, Boolean> originalSendFeedbackRules = new HashMap<>();
    private final Set<String> hiddenCommands = new HashSet<>();
    /**
     * Pending releases of the disabled game rule. It is only changed on the main thread and reset
     * to zero on restore.
     */
    private int feedbackDisableDepth;

    @Override
    public void onEnable() {
        // Writes the bundled config if none exists, so loadHiddenCommands has entries to read.
        saveDefaultConfig();
        loadHiddenCommands();
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("Hiding these commands from in-game chat: " + String.join(", ", hiddenCommands));
    }

    @Override
    public void onDisable() {
        // Puts the game rules back if the plugin stops while a window is still open.
        restoreSendCommandFeedback();
    }

    /**
     * LOWEST runs this before other listeners, and the preprocess event fires before the command
     * executes, so feedback is already off when it runs. Cancelled commands are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String commandLine = event.getMessage();
        if (!usesHiddenCommand(commandLine)) {
            return;
        }

        beginBroadcastFilter();
        temporarilyDisableSendCommandFeedback();

        if (getConfig().getBoolean("log-player-commands-to-console", true)) {
            // Preserve audit trail in the console/log file even though chat feedback is hidden.
            getLogger().info(event.getPlayer().getName() + " ran hidden chat command: " + commandLine);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        if (!usesHiddenCommand(event.getCommand())) {
            return;
        }

        beginBroadcastFilter();
        temporarilyDisableSendCommandFeedback();
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onExecuteCommand(ExecuteCommandEvent event) {
        String commandLine = buildCommandLine(event);
        if (!usesHiddenCommand(commandLine)) {
            return;
        }

        beginBroadcastFilter();
        temporarilyDisableSendCommandFeedback();
    }

    /**
     * HIGHEST runs after lower-priority listeners have had their turn with the recipients.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBroadcast(BroadcastMessageEvent event) {
        if (!getConfig().getBoolean("hide-broadcasts-from-players", true)) {
            return;
        }

        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (!shouldHideBroadcast(plainMessage)) {
            return;
        }

        // Console and other non-player recipients keep the message; the event is cancelled only
        // when nobody is left.
        event.getRecipients().removeIf(recipient -> recipient instanceof Player);
        if (event.getRecipients().isEmpty()) {
            event.setCancelled(true);
        }
    }

    /**
     * Entries are normalized, so "/minecraft:Fill" becomes "fill", and blank entries are dropped.
     * An empty result falls back to fill and setblock.
     */
    private void loadHiddenCommands() {
        hiddenCommands.clear();
        for (String command : getConfig().getStringList("hidden-commands")) {
            String normalized = normalizeCommandName(command);
            if (!normalized.isBlank()) {
                hiddenCommands.add(normalized);
            }
        }

        if (hiddenCommands.isEmpty()) {
            hiddenCommands.add("fill");
            hiddenCommands.add("setblock");
        }
    }

    /**
     * Any one of these hides the message. The phrase test applies whatever the hidden-commands
     * list holds.
     */
    private boolean shouldHideBroadcast(String message) {
        return activeBroadcastFilters.get() > 0
                || usesHiddenCommand(message)
                || looksLikeHiddenCommandFeedback(message);
    }

    private boolean looksLikeHiddenCommandFeedback(String message) {
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("filled ")
                || normalized.contains("blocks filled")
                || normalized.contains("changed the block")
                || normalized.contains("set the block");
    }

    private boolean usesHiddenCommand(String commandLine) {
        List<String> tokens = tokenize(commandLine);
        if (tokens.isEmpty()) {
            return false;
        }

        if (isHiddenCommandName(tokens.get(0))) {
            return true;
        }

        // Catch wrappers such as /execute run setblock ...
        for (int i = 0; i < tokens.size() - 1; i++) {
            if ("run".equals(normalizeCommandName(tokens.get(i))) && isHiddenCommandName(tokens.get(i + 1))) {
                return true;
            }
        }

        return false;
    }

    private boolean isHiddenCommandName(String token) {
        return hiddenCommands.contains(normalizeCommandName(token));
    }

    /**
     * Strips every leading slash, lowercases, and drops a namespace up to the first colon unless
     * the colon is the last character. So "//Minecraft:Fill" becomes "fill", while "fill:" stays
     * "fill:".
     */
    private String normalizeCommandName(String token) {
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        int namespaceIndex = normalized.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < normalized.length()) {
            normalized = normalized.substring(namespaceIndex + 1);
        }
        return normalized;
    }

    private List<String> tokenize(String commandLine) {
        String trimmed = commandLine.trim();
        // Slashes and spaces are stripped in turns, so " / /fill a" becomes "fill a" before it is
        // split on runs of whitespace.
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }

        List<String> tokens = new ArrayList<>();
        if (trimmed.isEmpty()) {
            return tokens;
        }

        for (String token : trimmed.split("\\s+")) {
            if (!token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Joins the label and arguments with single spaces so the same matcher used for typed lines
     * can check them.
     */
    private String buildCommandLine(ExecuteCommandEvent event) {
        StringBuilder builder = new StringBuilder(event.getLabel());
        for (String arg : event.getArgs()) {
            builder.append(' ').append(arg);
        }
        return builder.toString();
    }

    private void beginBroadcastFilter() {
        activeBroadcastFilters.incrementAndGet();
        // The window lasts at least one tick; the config default is 2. Overlapping windows stay
        // open until the last one's decrement runs.
        int ticks = Math.max(1, getConfig().getInt("broadcast-filter-ticks", 2));
        Bukkit.getScheduler().runTaskLater(this,
                () -> activeBroadcastFilters.updateAndGet(value -> Math.max(0, value - 1)),
                ticks);
    }

    private void temporarilyDisableSendCommandFeedback() {
        if (!getConfig().getBoolean("temporarily-disable-send-command-feedback", true)) {
            return;
        }
        // Off the main thread the rule is left alone, and only the broadcast window applies.
        if (!Bukkit.isPrimaryThread()) {
            return;
        }

        // Only the outermost call saves and disables. Worlds whose rule is already false are
        // recorded but not changed, and worlds with a null value are skipped.
        if (feedbackDisableDepth++ == 0) {
            originalSendFeedbackRules.clear();
            for (World world : Bukkit.getWorlds()) {
                Boolean originalValue = world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK);
                if (originalValue != null) {
                    originalSendFeedbackRules.put(world, originalValue);
                    if (originalValue.booleanValue()) {
                        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
                    }
                }
            }
        }

        // Each call schedules exactly one release, matching its increment of the depth.
        Bukkit.getScheduler().runTaskLater(this, this::releaseSendCommandFeedback, 1L);
    }

    private void releaseSendCommandFeedback() {
        // A depth of zero means a restore has already run, for example from onDisable. The map is
        // then empty, so this only resets the counter.
        if (feedbackDisableDepth <= 0) {
            feedbackDisableDepth = 0;
            restoreSendCommandFeedback();
            return;
        }

        feedbackDisableDepth--;
        if (feedbackDisableDepth == 0) {
            restoreSendCommandFeedback();
        }
    }

    private void restoreSendCommandFeedback() {
        if (!Bukkit.isPrimaryThread()) {
            // The restore is moved onto the main thread as a scheduled task before any game rule
            // is written.
            Bukkit.getScheduler().runTask(this, this::restoreSendCommandFeedback);
            return;
        }

        for (Map.Entry<World, Boolean> entry : originalSendFeedbackRules.entrySet()) {
            World world = entry.getKey();
            // Worlds unloaded since their value was saved are skipped.
            if (Bukkit.getWorld(world.getUID()) != null) {
                world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, entry.getValue());
            }
        }
        originalSendFeedbackRules.clear();
        // Resetting the depth sends releases that are still pending into the zero branch instead
        // of going negative.
        feedbackDisableDepth = 0;
    }
}
