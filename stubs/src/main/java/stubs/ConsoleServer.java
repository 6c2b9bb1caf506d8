/*
 * Imitates a Bukkit server, plug-in manager and scheduler for one plug-in read from plugin.yml.
 * Console lines join, quit, op, give or run a player's command. Those lines and the plug-in's
 * main-thread tasks share one queue, and tick() drains it while asynchronous tasks still run.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a block-game server, not a game: loads one plug-in from the plugin.yml of a class
 * loader, enables it with the data folder plugins/NAME/, and runs console lines (see README). The
 * thread that runs the lines is the main thread; tasks handed to it wait for tick().
 */
public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    /** The log lines, as printed. */
    public final List<String> log = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, ConsolePlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Map<String, String>> commands;
    private final String name;
    private final Class<?> mainClass;
    private final File dataFolder;
    private JavaPlugin plugin;
    private boolean enabled;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final AtomicInteger running = new AtomicInteger();
    private static final Runnable STOP = () -> {
    };

    @SuppressWarnings("unchecked")
    public ConsoleServer(ClassLoader loader, File folder) throws Exception {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] " + record.getMessage();
                log.add(line);
                System.out.println(line);
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        name = (String) description.get("name");
        commands = (Map<String, Map<String, String>>) description.get("commands");
        mainClass = Class.forName((String) description.get("main"), true, loader);
        dataFolder = new File(folder, "plugins/" + name);
        Bukkit.setServer(this);
        enable();
    }

    /** Creates the plug-in's main class anew and enables it, as a reload does. */
    private void enable() throws Exception {
        // Unlike a Bukkit reload, the old instance gets no onDisable call and its queued tasks
        // stay.
        listeners.clear();
        plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder);
        try {
            plugin.onEnable();
            enabled = true;
        } catch (Throwable e) {
            enabled = false;
            listeners.clear();
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
    }

    /** Runs one console line; gives the completions for a tab line, else null. */
    public List<String> line(String line) throws Exception {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "reload" -> enable();
            case "join" -> {
                ConsolePlayer player = players.computeIfAbsent(words[1], ConsolePlayer::new);
                if (!player.online) {
                    player.online = true;
                    call(new PlayerJoinEvent(player));
                }
            }
            case "quit" -> {
                ConsolePlayer player = online(words[1]);
                call(new PlayerQuitEvent(player));
                player.online = false;
            }
            case "op" -> players.computeIfAbsent(words[1], ConsolePlayer::new).op = true;
            case "give" -> {
                ItemStack[] contents = online(words[1]).contents;
                int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                contents[Arrays.asList(contents).indexOf(null)] = new ItemStack(Material.valueOf(words[2].toUpperCase()), amount);
            }
            default -> {
                ConsolePlayer player = online(words[0]);
                boolean tab = words[1].equals("tab");
                String label = words[tab ? 2 : 1].substring(1);
                String[] args = Arrays.copyOfRange(words, tab ? 3 : 2, words.length);
                Map<String, String> command = commands.get(label);
                if (tab) {
                    // A null from the plug-in is returned as is, so main prints nothing, where
                    // Bukkit would offer the names of online players.
                    return command == null || !enabled ? List.of()
                            : ((TabCompleter) plugin).onTabComplete(player, new Command(label), label, args);
                }
                if (command == null) {
                    player.sendMessage("Unknown command.");
                } else if (!enabled) {
                    player.sendMessage("Plugin " + name + " is disabled.");
                } else {
                    try {
                        if (!((CommandExecutor) plugin).onCommand(player, new Command(label), label, args)) {
                            // The usage text is sent as written, whereas Bukkit replaces <command>
                            // with the label, sends each line, and sends nothing when it is empty.
                            player.sendMessage(command.get("usage"));
                        }
                    } catch (Exception e) {
                        player.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                        logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + name, e);
                    }
                }
            }
        }
        return null;
    }

    private ConsolePlayer online(String name) {
        ConsolePlayer player = players.get(name);
        if (player == null || !player.online) {
            throw new IllegalArgumentException("No player " + name + " online.");
        }
        return player;
    }

    /** Calls each registered @EventHandler method that takes this kind of event. */
    private void call(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plug-in argument is ignored, and handlers run in registration order with no
        // priorities, unlike Bukkit.
        listeners.add(listener);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // The counter keeps tick() waiting until this thread's task ends.
        running.incrementAndGet();
        Thread thread = new Thread(() -> {
            run(task);
            running.decrementAndGet();
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed to the main thread until none is left and no other task runs. */
    public void tick() throws InterruptedException {
        while (running.get() > 0 || !tasks.isEmpty()) {
            Runnable task = tasks.poll(10, TimeUnit.MILLISECONDS);
            if (task != null) {
                run(task);
            }
        }
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Plugin " + name + " generated an exception while executing a task", e);
        }
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name matches in this stub, while Bukkit also accepts a name prefix,
        // ignoring case.
        ConsolePlayer player = players.get(name);
        return player != null && player.online ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    /** java -jar server-stubs.jar PLUGIN.jar: runs the plug-in on console lines from standard input. */
    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        ConsoleServer server = new ConsoleServer(new URLClassLoader(new URL[]{jar}, ConsoleServer.class.getClassLoader()), new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each console line reaches the main thread as a task, in turn with the plug-in's tasks.
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
                    String read = line;
                    server.tasks.add(() -> {
                        try {
                            List<String> completions = server.line(read);
                            if (completions != null) {
                                System.out.println(completions);
                            }
                        } catch (Exception e) {
                            System.out.println("Cannot run \"" + read + "\": " + e);
                        }
                    });
                }
            } catch (IOException e) {
                System.out.println("Cannot read the console: " + e);
            }
            server.tasks.add(STOP);
        });
        reader.setDaemon(true);
        reader.start();
        for (Runnable task = server.tasks.take(); task != STOP; task = server.tasks.take()) {
            server.run(task);
        }
        // Tasks still running end before the server stops.
        server.tick();
    }
}
