// Stand-in for a Paper server (Minecraft is not rebuilt here): it loads plug-ins, runs their bootstrap,
// enable and disable, their commands, tab completion and events, and prints what each receiver gets.
package paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import io.papermc.paper.ServerBuildInfo;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/** Runs in the server folder (the working directory), as a Paper server does. */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Class<?> type, Method method, Listener listener, Plugin owner) {
    }

    private final World world;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Receiver> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Receiver console = new Receiver("CONSOLE", true);

    /** Reads level-name from server.properties (default world) and makes that world. */
    public StandInServer() throws IOException {
        Properties properties = new Properties();
        File file = new File("server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        String levelName = properties.getProperty("level-name", "").trim();
        String name = levelName.isEmpty() ? "world" : levelName;
        new File(name).mkdirs();
        world = () -> name;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        // Jars load in file-name order; Paper orders plug-ins by the dependencies they declare.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception e) {
                System.out.println("Could not load " + jar + ": " + e);
            }
        }
        server.enable();
        System.out.println("Done. Console lines: join <player> [op] | as <player> <command> | "
                + "craft <player> <RESULT[:n]> <ITEM[:n]>... | crafter <RESULT> | tab <command> | <command> | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Loads the plug-in whose paper-plugin.yml or plugin.yml the class loader holds: runs its
     * bootstrapper where one is named, creates its main class and registers its commands.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        URL descriptor = loader.getResource("paper-plugin.yml");
        if (descriptor == null) descriptor = loader.getResource("plugin.yml");
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        if (yml.get("bootstrapper") instanceof String bootstrapper) {
            org.slf4j.Logger logger = LoggerFactory.getLogger(name);
            ((PluginBootstrap) loader.loadClass(bootstrapper).getConstructor().newInstance()).bootstrap(() -> logger);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File("plugins", name));
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                // Only the declared names are registered; aliases and the command's permission and
                // usage are ignored, unlike Paper.
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(command.toString(), plugin));
            }
        }
        plugins.add(plugin);
        return plugin;
    }

    /** Enables every loaded plug-in that is not enabled yet. */
    public void enable() {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) continue;
            System.out.println("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                System.out.println("Error occurred while enabling " + plugin.getName() + ":");
                e.printStackTrace(System.out);
            }
        }
    }

    /** Disables every plug-in, the last loaded first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }

    /** Runs one console line. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                players.put(words[1], new Receiver(words[1], words.length > 2 && words[2].equals("op")));
                System.out.println(words[1] + " joined the game");
            }
            case "as" -> {
                Receiver player = player(words[1]);
                if (player != null) command(player, line.trim().split("\\s+", 3)[2]);
            }
            case "craft" -> {
                Receiver player = player(words[1]);
                if (player != null) craft(player, words);
            }
            case "crafter" -> {
                CrafterCraftEvent event = new CrafterCraftEvent(item(words[1]));
                callEvent(event);
                System.out.println(event.isCancelled() ? "Crafter: cancelled" : "Crafter makes " + event.getResult());
            }
            case "tab" -> {
                // A trailing space starts the next argument, so only the front is trimmed.
                String[] parts = line.stripLeading().substring(3).stripLeading().replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                // With no completer this gives no suggestions, where Paper falls back to the
                // online players' names that match the last argument.
                List<String> suggestions = command == null || command.getTabCompleter() == null ? List.of()
                        : command.getTabCompleter().onTabComplete(console, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                System.out.println("Suggestions: " + String.join(", ", suggestions));
            }
            default -> command(console, line.trim());
        }
    }

    private Receiver player(String name) {
        Receiver player = players.get(name);
        if (player == null) System.out.println("No player named " + name + " is online");
        return player;
    }

    private void command(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // The boolean result is dropped; Paper sends the command's usage message when an executor
        // returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A crafting grid of the given items showing the given result, taken by the player. */
    private void craft(Receiver player, String[] words) {
        Grid grid = new Grid(item(words[2]), Arrays.stream(words, 3, words.length).map(StandInServer::item).toArray(ItemStack[]::new));
        callEvent(new PrepareItemCraftEvent(grid));
        if (grid.result == null || grid.result.getType() == Material.AIR) {
            System.out.println(player.getName() + " sees no result");
            return;
        }
        CraftItemEvent event = new CraftItemEvent(grid, player);
        callEvent(event);
        System.out.println(event.isCancelled() ? player.getName() + "'s craft was cancelled"
                : player.getName() + " gets " + (grid.result == null ? "nothing" : grid.result));
    }

    /** MATERIAL or MATERIAL:amount. */
    private static ItemStack item(String spec) {
        String[] parts = spec.split(":");
        return new ItemStack(Material.valueOf(parts[0].toUpperCase(Locale.ROOT)), parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and there is no priority; Bukkit also registers the
        // listener class's own non-public handlers and runs them by EventPriority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(method.getParameterTypes()[0], method, listener, plugin));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type().isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.owner().getName() + ":");
                (e.getCause() != null ? e.getCause() : e).printStackTrace(System.out);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        System.out.println("Disabling " + plugin.getName());
        // Handlers go before onDisable runs, so events the plug-in fires there miss its own
        // listeners; Bukkit unregisters them after onDisable.
        handlers.removeIf(handler -> handler.owner() == plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** The stand-in has no tick loop: a task runs at once on the caller's thread. */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        task.run();
        return new BukkitTask() {
        };
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public File getWorldContainer() {
        return new File(".");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + ServerBuildInfo.buildInfo().minecraftVersionId() + ")";
    }

    @Override
    public boolean getOnlineMode() {
        // Always offline mode, whatever server.properties says.
        return false;
    }

    /** The console or a player: prints each message, title and sound it receives. An op holds every permission. */
    private final class Receiver implements ConsoleCommandSender, Player {
        private final String name;
        private final boolean op;

        Receiver(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        private void print(String text) {
            System.out.println("[" + name + "] " + text);
        }

        private String plain(Component component) {
            return PlainTextComponentSerializer.plainText().serialize(component);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // A player who is not op holds no permission, not even one a plugin.yml declares with
            // default true, which Paper would grant.
            return op;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }

        @Override
        public void showTitle(Title title) {
            print("title: " + plain(title.title()) + " | subtitle: " + plain(title.subtitle()));
        }

        @Override
        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print("sound: " + sound + " at " + location + ", volume " + volume + ", pitch " + pitch);
        }

        @Override
        public void closeInventory() {
            print("inventory closed");
        }

        @Override
        public Location getLocation() {
            // Every receiver stands at 0, 64, 0 in the one world.
            return new Location(world, 0, 64, 0);
        }
    }

    private static final class Grid implements CraftingInventory {
        private final ItemStack[] matrix;
        private ItemStack result;

        Grid(ItemStack result, ItemStack[] matrix) {
            this.result = result;
            this.matrix = matrix;
        }

        @Override
        public ItemStack getResult() {
            return result;
        }

        @Override
        public void setResult(ItemStack result) {
            this.result = result;
        }

        @Override
        public ItemStack[] getMatrix() {
            return matrix;
        }
    }
}
