/*
 * Tests the fill/setblock hiding plugin against an in-process Server whose time moves only when
 * tick is called. Each test gets a fresh server, world and player, then calls start to write an
 * optional config.yml, load and enable the plugin, and collect its log lines. The helpers read the
 * results: feedback reads a world's SEND_COMMAND_FEEDBACK rule, playerGets broadcasts once and
 * checks the player's inbox, and hides runs a console command, samples the rule before any tick,
 * then ticks past the hiding window.
 */
package com.cyralor.hidefillsetblock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.GameRule;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HideFillSetblockCommandsPluginTest {
    @TempDir
    File plugins;
    final Server server = new Server();
    final World world = server.createWorld("world");
    final Player player = server.addPlayer("Alex");
    final List<String> log = new ArrayList<>();
    JavaPlugin plugin;

    void start(String config) throws Exception {
        File file = new File(plugins, "HideFillSetblockCommands/config.yml");
        if (config != null) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), config);
        }
        plugin = server.loadPlugin(plugins);
        // The filter returns the result of add, which is true, so records are still printed while
        // every message is kept in order, with index 0 always being the enable message.
        plugin.getLogger().setFilter(record -> log.add(record.getMessage()));
        plugin.onEnable();
        assertTrue(file.exists());
        assertEquals(List.of("Hiding these commands from in-game chat: fill, setblock"), log);
    }

    boolean feedback(World w) {
        return w.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK);
    }

    boolean playerGets(String broadcast) {
        player.received.clear();
        server.broadcast(broadcast);
        return player.received.contains(broadcast);
    }

    boolean hides(String line) {
        server.consoleCommand(line);
        boolean hidden = !feedback(world);
        // Three ticks outlast both releases seen in the player test (the rule after one tick,
        // broadcasts after two), so each call to hides starts with the rule on again.
        server.tick(3);
        return hidden;
    }

    @Test
    void startWritesTheDefaultConfigAndLogsTheHiddenCommands() throws Exception {
        start(null);
        // start() checks both.
    }

    @Test
    void playerCommandIsHiddenLoggedAndRestoredAfterBothReleases() throws Exception {
        start(null);
        server.playerCommand(player, "/fill 0 0 0 1 1 1 stone");
        // Empty because the server sends a player its "Ran" line only while the rule is on in the
        // first world.
        assertEquals(List.of(), player.received);
        assertEquals("Alex ran hidden chat command: /fill 0 0 0 1 1 1 stone", log.get(1));
        assertFalse(feedback(world));
        // The rule comes back after one tick, but broadcasts stay hidden until a second tick.
        server.tick(1);
        assertTrue(feedback(world));
        assertFalse(playerGets("hi"));
        server.tick(1);
        assertTrue(playerGets("hi"));
    }

    @Test
    void consoleAndDispatchedCommandsOpenTheWindowUnlogged() throws Exception {
        start(null);
        server.callEvent(new ServerCommandEvent("setblock"));
        assertFalse(feedback(world) || playerGets("hi"));
        // Two ticks close the first window, so the dispatched command below must open its own.
        server.tick(2);
        server.dispatchCommand(player, "fill");
        assertFalse(feedback(world) || playerGets("hi"));
        // Still only the enable message, so console and dispatched commands are not logged.
        assertEquals(1, log.size());
    }

    @Test
    void broadcastsNamingOrReadingLikeHiddenCommandsSkipOnlyPlayers() throws Exception {
        start(null);
        for (String text : List.of("Filled 8 blocks", "BLOCKS FILLED", "Changed the block", "Set the block", "fill")) {
            assertFalse(playerGets(text), text);
        }
        // The console still received all five, so only player recipients were dropped.
        assertEquals(5, server.console.received.size());
        assertTrue(playerGets("unfilled"));
        BroadcastMessageEvent event = new BroadcastMessageEvent(Component.text("fill"), new HashSet<>(List.of(player)));
        server.callEvent(event);
        // When a player is the only recipient, the event is cancelled outright.
        assertTrue(event.isCancelled());
    }

    @Test
    void disablingInsideTheWindowRestoresLoadedWorldsToTheirOwnValues() throws Exception {
        World off = server.createWorld("off");
        World unloaded = server.createWorld("unloaded");
        off.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
        start(null);
        server.consoleCommand("fill");
        server.unloadWorld(unloaded);
        plugin.onDisable();
        assertTrue(feedback(world));
        // off keeps the false it had before start, and unloaded, removed during the window, is not
        // changed by onDisable.
        assertFalse(feedback(off) || feedback(unloaded));
    }

    @Test
    void commandNamesDropSlashesCaseAndNamespace() throws Exception {
        start(null);
        // Leading slashes, case and a namespace are ignored, and after execute the word that
        // follows run is checked.
        for (String line : List.of("FILL", "//minecraft:setblock", "execute as @a RUN /Fill")) {
            assertTrue(hides(line), line);
        }
        // No match for a hidden name used as an argument, an empty name after the colon, run with
        // nothing after it, or an empty line.
        for (String line : List.of("say fill", "minecraft: fill", "execute run", "")) {
            assertFalse(hides(line), line);
        }
    }

    @Test
    void blankHiddenCommandsFallBackAndEachSwitchTurnsItsPartOff() throws Exception {
        // The blank entries still give the default pair, which start's log check confirms, and
        // each false switch turns off only its own behaviour.
        start("hidden-commands: ['', ' ']\nlog-player-commands-to-console: false\n"
                + "hide-broadcasts-from-players: false\ntemporarily-disable-send-command-feedback: false\n");
        server.playerCommand(player, "/fill");
        assertEquals(List.of("Ran /fill"), player.received);
        assertEquals(1, log.size());
        assertTrue(playerGets("Filled 8 blocks"));
    }

    @Test
    void offTheMainThreadTheRuleIsLeftAloneButTheWindowOpens() throws Exception {
        start(null);
        Thread command = new Thread(() -> server.consoleCommand("fill"));
        command.start();
        command.join();
        assertTrue(feedback(world));
        // Broadcasts are still hidden here because no tick has run since the command.
        assertFalse(playerGets("hi"));
    }
}
