// Stand-in for the server and the server's API.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.purpurmc.purpur.event.ExecuteCommandEvent;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    final Thread mainThread = Thread.currentThread();
    final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    public final CommandSender console = new CommandSender("CONSOLE");
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Long, List<Runnable>> tasksByTick = new HashMap<>();
    private long currentTick;

    public Server() {
        // Bukkit serves the newest server, so each test can have its own.
        Bukkit.server = this;
    }

    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, String> description =
                new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main")).getConstructor().newInstance();
        plugin.init(description.get("name"), pluginsFolder);
        return plugin;
    }

    /**
     * Only public methods are found, while Bukkit also registers non-public handlers; the plugin
     * argument is ignored.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    /**
     * Handlers run in registration order and priority and ignoreCancelled are not consulted,
     * whereas Bukkit orders handlers by EventPriority and skips cancelled events for handlers that
     * ask it to.
     */
    public void callEvent(Event event) {
        handlers.forEach((method, listener) -> {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Tasks run only when tick is called, while Bukkit's scheduler advances on its own.
     */
    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasksByTick.computeIfAbsent(currentTick + Math.max(1, delay), tick -> new ArrayList<>()).add(task);
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    // Runs on the main thread; tasks may come from any thread.
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            List<Runnable> due;
            synchronized (this) {
                due = tasksByTick.remove(++currentTick);
            }
            if (due != null) {
                due.forEach(Runnable::run);
            }
        }
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.put(world.getUID(), world);
        return world;
    }

    public void unloadWorld(World world) {
        worlds.remove(world.getUID());
    }

    public Player addPlayer(String name) {
        Player player = new Player(name);
        players.add(player);
        return player;
    }

    public void broadcast(String message) {
        Set<CommandSender> recipients = new LinkedHashSet<>(players);
        recipients.add(console);
        BroadcastMessageEvent event = new BroadcastMessageEvent(Component.text(message), recipients);
        callEvent(event);
        if (!event.isCancelled()) {
            recipients.forEach(recipient -> recipient.sendMessage(message));
        }
    }

    /**
     * Nothing here can cancel or rewrite the command, unlike Bukkit's preprocess event.
     */
    public void playerCommand(Player player, String line) {
        callEvent(new PlayerCommandPreprocessEvent(player, line));
        dispatchCommand(player, line);
    }

    public void consoleCommand(String line) {
        callEvent(new ServerCommandEvent(line));
        dispatchCommand(console, line);
    }

    /**
     * Returns nothing, whereas Bukkit reports whether the command was handled.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        callEvent(new ExecuteCommandEvent(words[0], Arrays.copyOfRange(words, 1, words.length)));
        // A player gets feedback only while the rule is on in the main world.
        if (!(sender instanceof Player) || Bukkit.getWorlds().get(0).getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK)) {
            sender.sendMessage("Ran " + line);
        }
    }

    // The start example, driven from standard input.
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server();
        server.createWorld("world");
        server.createWorld("world_nether");
        Player player = server.addPlayer("Steve");
        JavaPlugin plugin = server.loadPlugin(new File("plugins"));
        plugin.onEnable();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            String rest = line.substring(Math.min(2, line.length()));
            switch (line.split(" ")[0]) {
                case "p" -> server.playerCommand(player, rest);
                case "c" -> server.consoleCommand(rest);
                case "d" -> server.dispatchCommand(server.console, rest);
                case "b" -> server.broadcast(rest);
                case "t" -> server.tick(Integer.parseInt(rest));
                default -> System.out.println("Forms: p /command, c command, d command, b text, t ticks");
            }
            server.worlds.values().forEach(world -> System.out.println(world.getName() + " sendCommandFeedback="
                    + world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK)));
        }
        plugin.onDisable();
    }
}
