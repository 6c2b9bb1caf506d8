/*
 * Runs a Bukkit plugin that passes a player's /ai message to a chat model and keeps a short
 * per-player conversation memory. onEnable reads the config into the fields. /ai builds a prompt
 * from the player's text, the player-data JSON from PlayerDataGetter and the player's stored
 * memory. The prompt is sent off the main thread, and the reply is delivered and recorded by
 * addAIMemory back on the main thread. playerAIMemory is keyed by UUID; it is filled on join and
 * emptied on quit. In INDIVIDUAL mode, playerApiKeyAndModel holds each player's key and model, set
 * by createIndividualAI or /aisettings. /aimemory lets players view or clear their own memory and
 * lets operators act on others, and tab completion offers the same argument shapes.
 */
package org.calrabex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Prefix put before the enable and disable log lines.
     */
    String pluginName = "AI-CHAT";
    String apiKey;
    String model;
    /**
     * Largest number of exchanges kept per player; addAIMemory drops the oldest once this is
     * passed, and /aimemory -view uses it as the upper bound for IDs.
     */
    Integer memorySize;
    String aiType;
    /**
     * Each value is a JsonArray of objects with "player" and "AI" string keys, oldest first; a
     * player has an entry only after playerAIMemoryCreate or playerAIMemoryClear.
     */
    Map<UUID, JsonArray> playerAIMemory = new HashMap<>();
    /**
     * Each list holds two strings: index 0 is the API key and index 1 is the model, matching the
     * reads in /ai.
     */
    Map<UUID, List<String>> playerApiKeyAndModel = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the reads below always find
        // a file.
        saveDefaultConfig();
        aiType = getConfig().getString("ai.type");
        apiKey = getConfig().getString("ai.general.api-key");
        model = getConfig().getString("ai.general.model");
        // aiType is later compared with equalsIgnoreCase in onCommand and onPlayerJoin, so a
        // missing "ai.type" would fail there.
        assert aiType != null;
        // Players already online when the plugin is enabled get no join event, so their individual
        // settings are set up here instead.
        if (aiType.equalsIgnoreCase("INDIVIDUAL")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                createIndividualAI(player);
            }
        }
        memorySize = getConfig().getInt("memory.size");
        // Registers onPlayerJoin and onPlayerQuit of this same object.
        getServer().getPluginManager().registerEvents(this, this);
        if (getConfig().getBoolean("enabled")) {
            getServer().getLogger().info(pluginName + " plugin ENABLED");
            // The test request uses the general key and model; any exception becomes a
            // RuntimeException thrown out of onEnable.
            if (getConfig().getBoolean("testing-ai")) {
                getServer().getLogger().info("AI testing starting ...");
                try {
                    String testAIinput = getConfig().getString("text-for-testing");
                    String testAIoutput = OpenRouter.sendMessage(apiKey, model, testAIinput);
                    getServer().getLogger().info("Succes: To the text \"" + testAIinput + "\" AI replied \"" + testAIoutput + "\"");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Memory blocks for players already online are created here, again because no join
            // event fires for them.
            if (getConfig().getBoolean("memory.enabled")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    playerAIMemoryClear(player);
                }
            }
        } else {
            getLogger().severe(pluginName + " is DISABLED. Please edit config.yml and set enable to true.");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With "enabled" false, every command does nothing and still returns true, so Bukkit
        // prints no usage text.
        if (getConfig().getBoolean("enabled")) {
            if (command.getName().equalsIgnoreCase("ai")) {
                // Non-player senders such as the console are ignored.
                if (!(sender instanceof Player player)) {
                    return true;
                }
                String message = String.join(" ", args);
                if (args.length == 0) {
                    player.sendMessage(ChatColor.DARK_RED + "The message is empty.");
                    return true;
                }
                // The prompt is the player's text, fixed reply rules, the player JSON and the
                // memory array as JSON text; with no memory block, string concatenation of the
                // null array yields "null".
                String userMessage = "This is message by Minecraft player (" + message + ") Reply to him " +
                        "on this message and in his language. Don't use styles and emojis when sending something to a player. Answer briefly and to the point. Do not send special characters unless the player asks for it. The answer must be less than 500 characters.\n" +
                        "This is player data, if you don't need this information, just ignore it:" +
                        PlayerDataGetter.buildPlayerJson(player) + "\n" + "Here is your previous conversation:" +
                        getAllAIMemoryJson(player);
                // The request runs off the main thread so a slow AI service does not stall the server.
                getServer().getScheduler().runTaskAsynchronously(this, () -> {
                    try {
                        String myApiKey = "";
                        String myModel = "";
                        // GENERAL uses the server-wide key and model. INDIVIDUAL reads this
                        // player's pair; with no pair, get(uuid) returns null and the
                        // NullPointerException is caught below.
                        if (this.aiType.equalsIgnoreCase("GENERAL")) {
                            myApiKey = this.apiKey;
                            myModel = this.model;
                        } else if (this.aiType.equalsIgnoreCase("INDIVIDUAL")) {
                            UUID uuid = player.getUniqueId();
                            myApiKey = this.playerApiKeyAndModel.get(uuid).get(0);
                            myModel = this.playerApiKeyAndModel.get(uuid).get(1);
                        }
                        String outputMessageAI = OpenRouter.sendMessage(myApiKey, myModel, userMessage);
                        // Chat output and the memory update run back on the main thread, where the
                        // commands and the join and quit handlers also change playerAIMemory, so
                        // the map is only changed from one thread.
                        getServer().getScheduler().runTask(this, () -> {
                            player.sendMessage(ChatColor.GRAY + "You: " + getColor(getConfig().getString("player-input-color")) + message);
                            player.sendMessage(ChatColor.GRAY + "AI: " + getColor(getConfig().getString("ai-output-color")) + outputMessageAI);
                            // A reply equal to the error text sent by the catch block is not
                            // stored in memory.
                            if (getConfig().getBoolean("memory.enabled") && !outputMessageAI.equals("An internal error occurred while attempting to perform this command")) {
                                addAIMemory(player, message, outputMessageAI);
                            }
                        });
                    } catch (Exception e) {
                        // In GENERAL mode a failure is reported and rethrown on the async thread.
                        // In INDIVIDUAL mode every failure, a missing pair included, is reported
                        // as a setup hint.
                        if (!this.aiType.equalsIgnoreCase("INDIVIDUAL")) {
                            // The task runs outside the command, so the server's error text is sent here.
                            player.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                            throw new RuntimeException(e);
                        }
                        player.sendMessage(ChatColor.RED + "Configure your AI with the command \n" + "/aisettings <model> <apikey>");
                    }
                });
            }
            // /aimemory exists only while memory is enabled; otherwise the command falls through
            // to return true silently.
            if (getConfig().getBoolean("memory.enabled")) {
                if (command.getName().equalsIgnoreCase("aimemory")) {
                    if (!(sender instanceof Player player)) {
                        return true;
                    }
                    String defaultTextColor = getConfig().getString("memory.default-text-color");
                    // A bare /aimemory is handled as /aimemory -all.
                    if (args.length == 0) {
                        args = new String[]{"-all"};
                    }
                    // "-all" matches in any case, while "-view", "-clear", "-create" and "-delete"
                    // must be lowercase.
                    if (args[0].equalsIgnoreCase("-all")) {
                        if (args.length == 1) {
                            // The header is padded with dashes to 53 characters; for example "AI
                            // Memory " is 10 characters, so 43 dashes follow.
                            player.sendMessage(getColor(defaultTextColor) + padRight("AI Memory ", 53, '-') +
                                    "\n" + getColor(defaultTextColor) +
                                    getFormattedMemory(this.getAllAIMemoryJson(player)) + "\n" +
                                    getColor(defaultTextColor) + padRight("", 53, '-'));
                        } else if (args.length == 2) {
                            // Viewing another player's memory is for operators only; three or more
                            // arguments after -all get no reply.
                            if (player.isOp()) {
                                Player player_ = getServer().getPlayer(args[1]);
                                if (player_ != null && player_.isOnline()) {
                                    player.sendMessage(getColor(defaultTextColor) +
                                            padRight("AI Memory - " + player_.getName() + " ", 53, '-') + "\n" +
                                            getColor(defaultTextColor) + getFormattedMemory(this.getAllAIMemoryJson(player_)) +
                                            getColor(defaultTextColor) + "\n" + padRight("", 53, '-'));
                                } else {
                                    player.sendMessage(ChatColor.RED + "Player " + args[1] + " is offline.");
                                }
                            } else {
                                player.sendMessage(ChatColor.RED + "You not are operator.");
                            }
                        }
                    } else if (args[0].equals("-view")) {
                        try {
                            // A missing second argument raises ArrayIndexOutOfBoundsException,
                            // which gets the same "not a number" reply as unparsable text.
                            int memoryID = Integer.parseInt(args[1]);
                            JsonArray memory = getAllAIMemoryJson(player);
                            // The checks run in order: empty memory, then the configured range,
                            // then the stored count. For example, with memorySize 5 and 2 stored
                            // entries, ID 4 passes the range check but gets "You only have 2".
                            if (memory == null || memory.size() == 0) {
                                player.sendMessage(ChatColor.RED + "Your AI memory is empty.");
                                return true;
                            } else if (memoryID < 1 || memoryID > this.memorySize) {
                                player.sendMessage(ChatColor.RED + "Memory ID must be between 1 and " + this.memorySize);
                                return true;
                            } else if (memoryID > memory.size()) {
                                player.sendMessage(ChatColor.RED + "You only have " + memory.size() + " memory cells in use.");
                                return true;
                            } else {
                                // IDs shown to players start at 1, so 1 maps to index 0.
                                JsonObject entry = getAIMemoryJson(player, memoryID - 1);
                                JsonArray singleEntryArray = new JsonArray();
                                // Wrapping the entry in a one-element array lets
                                // getFormattedMemory render it.
                                singleEntryArray.add(entry);
                                player.sendMessage(getColor(defaultTextColor) +
                                        padRight("AI Memory - block " + memoryID + " ", 53, '-') +
                                        "\n" + getFormattedMemory(singleEntryArray) +
                                        "\n" + getColor(defaultTextColor) +
                                        padRight("", 53, '-'));
                                return true;
                            }
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            player.sendMessage(ChatColor.RED + "You did not write a number.");
                        }
                    } else if (args[0].equals("-clear")) {
                        if (args.length == 1) {
                            playerAIMemoryClear(player);
                            player.sendMessage(ChatColor.GREEN + "Your memory block has been cleared.");
                        } else if (args.length == 2) {
                            // Clearing someone else's memory is for operators only; a
                            // non-operator, or an offline or unknown name, gets no reply.
                            if (player.isOp()) {
                                Player player_ = getServer().getPlayer(args[1]);
                                if (player_ != null && player_.isOnline()) {
                                    playerAIMemoryClear(player_);
                                    player.sendMessage(ChatColor.GREEN + player_.getName() +
                                            "'s memory block has been cleared.");
                                }
                            }
                        } else {
                            player.sendMessage(ChatColor.RED + "Too many arguments.");
                        }
                    }
                    // These operator subcommands are tested after the branch chain above, so
                    // "-create" and "-delete" from a non-operator get no reply.
                    if (player.isOp()) {
                        if (args[0].equals("-create")) {
                            if (args.length == 2) {
                                Player player_ = getServer().getPlayer(args[1]);
                                if (player_ != null && player_.isOnline()) {
                                    // The create uses putIfAbsent, so a player who already has
                                    // memory keeps it.
                                    playerAIMemoryCreate(player_);
                                    player.sendMessage(ChatColor.GREEN + player_.getName() + "'s memory block is created.");
                                } else {
                                    player.sendMessage(ChatColor.RED + "Player " + args[1] + " is offline.");
                                }
                            } else {
                                player.sendMessage(ChatColor.RED + "Too many arguments.");
                            }
                        } else if (args[0].equals("-delete")) {
                            if (args.length == 2) {
                                Player player_ = getServer().getPlayer(args[1]);
                                if (player_ != null && player_.isOnline()) {
                                    playerAIMemoryDelete(player_);
                                    player.sendMessage(ChatColor.GREEN + player_.getName() +
                                            "'s memory block has been deleted.");
                                } else {
                                    player.sendMessage(ChatColor.RED + "Player " + args[1] + " is offline.");
                                }
                            } else {
                                player.sendMessage(ChatColor.RED + "Too many arguments.");
                            }
                        }
                    }
                }
            }
            // /aisettings works only in INDIVIDUAL mode; in GENERAL mode it returns true with no
            // reply.
            if (this.aiType.equalsIgnoreCase("INDIVIDUAL")) {
                if (command.getName().equalsIgnoreCase("aisettings")) {
                    if (!(sender instanceof Player player)) {
                        return true;
                    }
                    UUID uuid = player.getUniqueId();
                    // Returning false makes Bukkit show the command's usage message.
                    if (args.length == 0 || args.length == 1) {
                        return false;
                    }
                    if (args.length == 2) {
                        // The argument order is model first, then key.
                        String myApiKey = args[1];
                        String myModel = args[0];
                        // The test request runs off the main thread, as /ai does.
                        getServer().getScheduler().runTaskAsynchronously(this, () -> {
                            try {
                                OpenRouter.sendMessage(myApiKey, myModel, Objects.requireNonNull(getConfig().getString("text-for-testing")));
                                getServer().getScheduler().runTask(this, () -> {
                                    this.playerApiKeyAndModel.put(uuid, Arrays.asList(myApiKey, myModel));
                                    player.sendMessage(ChatColor.GREEN + "Your settings have been successfully added and verified.");
                                });
                            } catch (Exception e) {
                                player.sendMessage(ChatColor.RED + "Invalid API key or model.");
                                e.printStackTrace();
                            }
                        });
                    } else {
                        player.sendMessage(ChatColor.RED + "Too many arguments.");
                    }
                }
            }
        }
        return true;
    }
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Memory is created on every join, whether or not memory is enabled.
        playerAIMemoryCreate(event.getPlayer());
        if (aiType.equalsIgnoreCase("INDIVIDUAL")) {
            createIndividualAI(event.getPlayer());
        }
    }
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting discards the player's memory, so a conversation does not carry over to the next
        // session; playerApiKeyAndModel is left as is.
        playerAIMemoryDelete(event.getPlayer());
    }
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (getConfig().getBoolean("enabled")) {
            if (command.getName().equalsIgnoreCase("aimemory")) {
                // First-argument suggestions; operators also see "-delete" and "-create".
                if (args.length == 1)
                    if (player.isOp()) {
                        return List.of("-all", "-view", "-clear", "-delete", "-create");
                    } else {
                        return List.of("-all", "-view", "-clear");
                    }
                else if (args.length == 2 && (args[0].equalsIgnoreCase("-view"))) {
                    return List.of("<number>");
                } else {
                    // arg is the argument count at which player names are offered: 2 after "-all"
                    // (/aimemory -all <player>) and 3 otherwise.
                    int arg;
                    if (args[0].equalsIgnoreCase("-all")) {
                        arg = 2;
                    } else {
                        arg = 3;
                    }
                    if (player.isOp()) {
                        if (args.length == arg) {
                            return getOnlinePlayers();
                        } else if (args.length == 2 && (args[0].equalsIgnoreCase("-delete") || args[0].equalsIgnoreCase("-create") || args[0].equalsIgnoreCase("-clear"))) {
                            return getOnlinePlayers();
                        }
                    }

                }
            }
            if (command.getName().equalsIgnoreCase("aisettings")) {
                if (args.length == 1) {
                    // The model list from OpenRouter is offered for the first /aisettings
                    // argument.
                    return OpenRouter.allModels;
                } else if (args.length == 2) {
                    return List.of("<api_key>");
                }
            }
        }
        return List.of();
    }

    /**
     * Adds the exchange at the end, then trims from the front. For example, with memorySize 3, a
     * fourth entry removes index 0 and leaves 3. It does nothing when the player has no memory
     * block.
     */
    public void addAIMemory(Player player, String playerText, String aiText) {
        UUID uuid = player.getUniqueId();
        JsonArray memory = this.playerAIMemory.get(uuid);
        if (memory == null) return;
        JsonObject entry = new JsonObject();
        entry.addProperty("player", playerText);
        entry.addProperty("AI", aiText);
        memory.add(entry);
        if (memory.size() > memorySize) {
            memory.remove(0);
        }
    }

    // Получить всю память AI игрока
    public JsonArray getAllAIMemoryJson(Player player) {
        // Returns the stored array itself, or null when the player has no memory block.
        return this.playerAIMemory.get(player.getUniqueId());
    }

    // Получить конкретную ячейку памяти
    public JsonObject getAIMemoryJson(Player player, Integer id) {
        JsonArray memory = this.playerAIMemory.get(player.getUniqueId());
        // id is zero-based; a negative or too-large id returns null.
        if (memory == null || id < 0 || id >= memory.size()) return null;
        return memory.get(id).getAsJsonObject();
    }

    // Отформатированный вывод памяти без больших скобок
    public String getFormattedMemory(JsonArray memory) {
        // A missing memory block is shown as "[]".
        if (memory == null) return "[]";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < memory.size(); i++) {
            JsonObject obj = memory.get(i).getAsJsonObject();
            // Each entry becomes a "You:" line and an "AI:" line followed by a blank line. The
            // colors are looked up from the config for each entry.
            sb.append(ChatColor.GRAY).append("You: ").append(getColor(getConfig().getString("memory.player-text-color"))).append(obj.get("player").getAsString()).append("\n");
            sb.append(ChatColor.GRAY).append("AI: ").append(getColor(getConfig().getString("memory.ai-text-color"))).append(obj.get("AI").getAsString()).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Splits each channel into its high and low hex digit. For example, Color(255, 128, 0) gives
     * "§x§f§f§8§0§0§0", with %x printing lowercase digits.
     */
    private static String rgbToMinecraft(Color color) {
        // Minecraft формат hex: §x§r§r§g§g§b§b
        return String.format(
                "§x§%x§%x§%x§%x§%x§%x",
                (color.getRed() >> 4) & 0xF,
                (color.getRed()) & 0xF,
                (color.getGreen() >> 4) & 0xF,
                (color.getGreen()) & 0xF,
                (color.getBlue() >> 4) & 0xF,
                (color.getBlue()) & 0xF
        );
    }

    public static String getColor(String input) {
        // Upper-casing lets names like "gold" match ChatColor constants.
        input = input.toUpperCase();
        // Определяем стандартные цвета Minecraft
        try {
            // valueOf throws IllegalArgumentException for a name that is not a ChatColor constant,
            // which leads on to the hex check.
            return ChatColor.valueOf(input).toString();
        } catch (IllegalArgumentException e) {
            // Если это hex-код (#RRGGBB)
            if (input.startsWith("#") && input.length() == 7) {
                try {
                    Color color = Color.decode(input);
                    return rgbToMinecraft(color);
                } catch (Exception ex) {
                    return "";
                }
            }
            return "";
        }
    }

    private void playerAIMemoryCreate(Player player) {
        UUID uuid = player.getUniqueId();
        // Keeps an existing array, so a repeated join or create never wipes memory.
        this.playerAIMemory.putIfAbsent(uuid, new JsonArray());
    }
    private void playerAIMemoryDelete(Player player) {
        this.playerAIMemory.remove(player.getUniqueId());
    }
    /**
     * Clearing replaces the array with a new empty one, so a reference held before the clear no
     * longer tracks the player's memory.
     */
    private void playerAIMemoryClear(Player player) {
        playerAIMemoryDelete(player);
        playerAIMemoryCreate(player);
    }

    /**
     * For example, padRight("AI Memory ", 53, '-') appends 43 dashes; a string already 53 or more
     * characters long is returned unchanged, not cut.
     */
    private static String padRight(String s, int totalLength, char padChar) {
        int padCount = totalLength - s.length();
        if (padCount <= 0) {
            return s;
        } else {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < padCount; i++) {
                sb.append(padChar);
            }
            return sb.toString();
        }
    }
    /**
     * Collects the names of the players online at the time of the call, for tab completion.
     */
    private static List<String> getOnlinePlayers() {
        ArrayList<String> onlinePlayersNames = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getServer().getOnlinePlayers()) {
            onlinePlayersNames.add(onlinePlayer.getName());
        }
        return onlinePlayersNames;
    }

    /**
     * A default pair is set only when "ai.individual.default-settings" is GENERAL; putIfAbsent
     * keeps a pair already set by /aisettings. Otherwise the player has no pair until /aisettings
     * succeeds.
     */
    private void createIndividualAI(Player player) {
        UUID uuid = player.getUniqueId();
        if (Objects.requireNonNull(getConfig().getString("ai.individual.default-settings")).equalsIgnoreCase("GENERAL")) {
            this.playerApiKeyAndModel.putIfAbsent(uuid, Arrays.asList(apiKey, model));
        }
    }
}
