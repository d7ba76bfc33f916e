// Stand-in for the Bukkit server, not Bukkit itself: a console program that loads plug-ins, delivers
// their events, routes commands, kicks and bans players and runs the scheduler. It reads console
// lines from standard input (see README) and prints what senders and players are told.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginLoader loader = new PluginLoader(this);
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Map<String, String> banned = new HashMap<String, String>();
    private final CommandSender console = message -> print("[to console] " + message);
    private final Thread mainThread = Thread.currentThread();
    private boolean running = true;

    /** A server whose plug-ins keep their data under root/plugins/, printing to out; its main thread is the caller's. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Logger log = Logger.getLogger("");
        for (Handler h : log.getHandlers()) {
            log.removeHandler(h);
        }
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String file : args) {
            server.loadPlugin(new File(file));
        }
        Thread ticker = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                server.getScheduler().advance(1);
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
    }

    /** Loads and enables the plug-in in the given jar or class folder. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        JavaPlugin plugin = loader.loadPlugin(file);
        plugins.add(plugin);
        loader.enablePlugin(plugin);
        return plugin;
    }

    /** Runs one console line: join, chat, op, perm, stop, or else a console command; then the sync tasks it handed in. */
    public synchronized void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> join(getPlayer(words[1]));
            case "chat" -> chat(getPlayer(words[1]), words.length > 2 ? words[2] : "");
            case "op" -> getPlayer(words[1]).setOp(true);
            case "perm" -> getPlayer(words[1]).addPermission(words[2]);
            case "stop" -> stop();
            case "" -> { }
            default -> dispatchCommand(console, line);
        }
        scheduler.runSyncTasks();
    }

    private void join(Player player) {
        if (banned.containsKey(player.getName())) {
            print(player.getName() + " is banned and was refused: " + banned.get(player.getName()));
        } else if (!player.isOnline()) {
            player.setOnline(true);
            print(player.getName() + " joined");
            pluginManager.callEvent(new PlayerLoginEvent(player));
        }
    }

    private void chat(Player player, String text) {
        if (!player.isOnline()) {
            print(player.getName() + " is not online");
        } else if (text.startsWith("/")) {
            dispatchCommand(player, text.substring(1));
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            // As on a real server, chat reaches the handlers off the main thread.
            CompletableFuture.runAsync(() -> pluginManager.callEvent(event)).join();
            if (!event.isCancelled()) {
                broadcastMessage("<" + player.getName() + "> " + text);
            }
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            for (JavaPlugin plugin : plugins) {
                loader.disablePlugin(plugin);
            }
        }
    }

    /** The player of that name, known from then on, online or not. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public File getRoot() {
        return root;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public void broadcastMessage(String message) {
        print(message);
        for (Player p : players.values()) {
            if (p.isOnline()) {
                p.sendMessage(message);
            }
        }
    }

    /** Hands the line to the enabled plug-in that declares its command, or runs kick or ban. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        checkMainThread("command dispatch");
        String[] words = line.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getDescription().getCommands().contains(label)) {
                return plugin.onCommand(sender, new Command(), label, args);
            }
        }
        if ((label.equalsIgnoreCase("kick") || label.equalsIgnoreCase("ban")) && args.length > 0) {
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            Player player = getPlayer(args[0]);
            if (label.equalsIgnoreCase("ban")) {
                banned.put(player.getName(), reason.isEmpty() ? "Banned" : reason);
                print(player.getName() + " was banned: " + banned.get(player.getName()));
                player.kickPlayer(banned.get(player.getName()));
            } else {
                player.kickPlayer(reason.isEmpty() ? "Kicked" : reason);
            }
            return true;
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    /** Refuses, as a real server does, what may only run on the main thread. */
    public void checkMainThread(String action) {
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException("Asynchronous " + action + "!");
        }
    }

    /** Prints one line of the server's output, from any thread. */
    public void print(String line) {
        out.println(line);
    }
}
