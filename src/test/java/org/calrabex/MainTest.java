package org.calrabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AiService;
import stubs.ConsolePlayer;
import stubs.ConsoleServer;

/** Runs the plug-in as the console server loads it, against the AI service stand-in. */
class MainTest {
    /**
     * The /aimemory output for an empty memory: a header padded with 43 dashes, one empty line and
     * a footer of 53 dashes, each line gold (§6).
     */
    static final String EMPTY_MEMORY = "§6AI Memory " + "-".repeat(43) + "\n§6\n§6" + "-".repeat(53);
    /**
     * Created once for the whole class and never reset, so prompts accumulates across tests and
     * only its latest entries belong to the running test.
     */
    static AiService ai;
    @TempDir
    File dir;

    @BeforeAll
    static void startAi() throws Exception {
        // Port 0 lets the system pick a free port. Only good-key is accepted, so keys such as bad
        // or wrong-key get the 401 reply.
        ai = new AiService(0, List.of("good-key"));
        // The real port is only known after the server has started, so the URL is built from its
        // bound address.
        System.setProperty("openrouter.url", "http://localhost:" + ai.http.getAddress().getPort() + "/api/v1");
    }

    /** Enables the plug-in on the default config with enabled: true, the good key and these lines, and Alex joins. */
    ConsoleServer start(String... settings) throws Exception {
        // Starts from the bundled config.yml. The two replacements assume its text contains
        // "enabled: false" and "your-api-key"; otherwise they change nothing.
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("enabled: false", "enabled: true").replace("your-api-key", "good-key");
        for (String setting : settings) {
            // Each setting replaces the first whole line that starts with its key text,
            // indentation included. So "    api-key: bad" turns the line "    api-key: good-key"
            // into "    api-key: bad", and "  type: INDIVIDUAL" only matches a line indented by
            // exactly two spaces.
            config = config.replaceFirst("(?m)^" + setting.substring(0, setting.indexOf(':')) + ":.*$", setting);
        }
        // The data folder must exist before the file is written. The stub's saveDefaultConfig then
        // finds config.yml already there and leaves it as written.
        new File(dir, "plugins/AI-CHAT").mkdirs();
        Files.writeString(new File(dir, "plugins/AI-CHAT/config.yml").toPath(), config);
        // Building the server loads and enables the plug-in on this folder; the first test reads
        // the enable log right after construction.
        ConsoleServer server = new ConsoleServer(getClass().getClassLoader(), dir);
        // Alex joins only after enabling, so he arrives through the plug-in's join handling.
        server.line("join Alex");
        return server;
    }

    /** Runs a player's console line and the tasks it starts, and gives what that player was sent, a message a line. */
    static String say(ConsoleServer server, String line) throws Exception {
        // The player's name is the text before the first space, so the line must contain a space.
        // A bare name would throw.
        ConsolePlayer player = (ConsolePlayer) server.getPlayer(line.substring(0, line.indexOf(' ')));
        // Clearing first keeps only the messages caused by this line.
        player.messages.clear();
        server.line(line);
        // One tick is enough for the AI reply to be delivered; the general chat test shows that
        // nothing arrives from the line alone.
        server.tick();
        return String.join("\n", player.messages);
    }

    static String lastPrompt() {
        return ai.prompts.get(ai.prompts.size() - 1);
    }

    @Test
    void enableWritesTheDefaultConfigAndDoesNothingUntilEnabled() throws Exception {
        // Built on the empty folder, so the plug-in writes the default config, which leaves it
        // disabled.
        ConsoleServer server = new ConsoleServer(getClass().getClassLoader(), dir);
        assertTrue(new File(dir, "plugins/AI-CHAT/config.yml").isFile());
        assertEquals("[SEVERE] AI-CHAT is DISABLED. Please edit config.yml and set enable to true.", server.log.get(0));
        server.line("join Alex");
        // While the plug-in is disabled, /ai sends nothing back at all.
        assertEquals("", say(server, "Alex /ai hi"));
        // start() overwrites the same folder's config.yml, so this second server enables.
        assertEquals("[INFO] AI-CHAT plugin ENABLED", start().log.get(0));
    }

    @Test
    void startupTestLogsTheReplyAndARefusalFailsEnabling() throws Exception {
        assertTrue(start("testing-ai: true").log.get(2).startsWith("[INFO] Succes: To the text \"Hello! Reply with one word.\" AI replied \"openai/gpt-4o-mini read 5 words"));
        ConsoleServer server = start("testing-ai: true", "    api-key: bad");
        assertTrue(server.log.get(2).startsWith("[SEVERE] Error occurred while enabling AI-CHAT"));
        // Once enabling has failed, a command is answered only with the disabled notice.
        assertEquals("Plugin AI-CHAT is disabled.", say(server, "Alex /ai hi"));
    }

    @Test
    void generalChatShowsTheExchangeAndSendsTheConversation() throws Exception {
        ConsoleServer server = start();
        assertEquals("§4The message is empty.", say(server, "Alex /ai"));
        // The command returns at once and the reply comes on a later tick, so the main thread is free meanwhile.
        ConsolePlayer alex = (ConsolePlayer) server.getPlayer("Alex");
        alex.messages.clear();
        server.line("Alex /ai hello there");
        // Nothing is sent before the tick, not even the player's own line, because the exchange is
        // shown only once the reply is in.
        assertTrue(alex.messages.isEmpty());
        server.tick();
        // §7 is gray, §f white and §b aqua: the default colours for the player's line and the AI's
        // reply.
        assertTrue(String.join("\n", alex.messages).startsWith("§7You: §fhello there\n§7AI: §bopenai/gpt-4o-mini read"));
        say(server, "Alex /ai and again");
        // The new message is wrapped in the plug-in's framing text.
        assertTrue(lastPrompt().startsWith("This is message by Minecraft player (and again)"));
        assertTrue(lastPrompt().contains("conversation:[{\"player\":\"hello there\",\"AI\":\"openai/gpt-4o-mini read"));
    }

    @Test
    void promptCarriesThePlayerSnapshot() throws Exception {
        ConsoleServer server = start();
        server.line("op Alex");
        server.line("give Alex STONE 5");
        server.line("give Alex DIAMOND_SWORD");
        ConsolePlayer alex = (ConsolePlayer) server.getPlayer("Alex");
        // Slot 1 holds the sword because the items were given in that order. Its meta is edited in
        // place and the changes show in the prompt.
        ItemStack.Meta sword = alex.contents[1].getItemMeta();
        sword.damage = 7;
        sword.displayName = "Edge";
        sword.enchants.put(new Enchantment("sharpness"), 3);
        // The effect lasts 200 ticks at amplifier 1.
        alex.effects.add(new PotionEffect(new PotionEffectType("SPEED"), 200, 1));
        say(server, "Alex /ai hi");
        // Coordinates are sent as strings; only the first character of x is checked here.
        assertTrue(lastPrompt().contains("{\"name\":\"Alex\",\"world\":\"world\",\"x\":\"8"));
        // STONE has a maximum durability of 0. The sword shows damage 7 of its 1561, and
        // displayName and enchants appear only when set. Enchants are keyed by the enchantment's
        // key and effects by type name, and only slots 0 and 1 are listed.
        assertTrue(lastPrompt().contains("\"health\":20.0,\"maxHealth\":20.0,\"foodLevel\":20,\"level\":0,\"exp\":0.0,"
                + "\"inventory\":[{\"slot\":0,\"type\":\"STONE\",\"amount\":5,\"durability\":{\"damage\":0,\"max\":0}},"
                + "{\"slot\":1,\"type\":\"DIAMOND_SWORD\",\"amount\":1,\"durability\":{\"damage\":7,\"max\":1561},"
                + "\"displayName\":\"Edge\",\"enchants\":{\"sharpness\":3}}],"
                + "\"activePotionEffects\":{\"SPEED\":{\"amplifier\":1,\"duration\":200}},\"gameMode\":\"SURVIVAL\",\"isOp\":true}"));
    }

    @Test
    void individualChatUsesThePlayersVerifiedSettings() throws Exception {
        // INDIVIDUAL mode with no default pair: /ai is refused until the player sets a model and
        // key.
        ConsoleServer server = start("  type: INDIVIDUAL");
        assertEquals("§cConfigure your AI with the command \n/aisettings <model> <apikey>", say(server, "Alex /ai hi"));
        // A single argument gets the usage line back.
        assertEquals("/aisettings <model> <apikey>", say(server, "Alex /aisettings openai/gpt-4o-mini"));
        assertEquals("§cToo many arguments.", say(server, "Alex /aisettings a b c"));
        assertEquals("§cInvalid API key or model.", say(server, "Alex /aisettings openai/gpt-4o-mini wrong-key"));
        assertEquals("§aYour settings have been successfully added and verified.", say(server, "Alex /aisettings mistralai/mistral-7b-instruct good-key"));
        // The verified pair is stored and used, as the echoed model id shows.
        assertTrue(say(server, "Alex /ai hi").contains("§7AI: §bmistralai/mistral-7b-instruct read"));
    }

    @Test
    void individualPlayersStartWithTheGeneralPairAndABadPairKeepsIt() throws Exception {
        // With default-settings: GENERAL, a new individual player starts with the general model
        // and key.
        ConsoleServer server = start("  type: INDIVIDUAL", "    default-settings: GENERAL");
        assertTrue(say(server, "Alex /ai hi").contains("§7AI: §bopenai/gpt-4o-mini read"));
        assertEquals("§cInvalid API key or model.", say(server, "Alex /aisettings mistralai/mistral-7b-instruct bad"));
        // The refused pair was not stored, so replies still come from the general model.
        assertTrue(say(server, "Alex /ai hi").contains("§7AI: §bopenai/gpt-4o-mini read"));
    }

    @Test
    void generalModeFailureReachesThePlayerAndStoresNothing() throws Exception {
        ConsoleServer server = start("    api-key: bad");
        // A refused general key reaches the player as the generic internal error message.
        assertEquals("§cAn internal error occurred while attempting to perform this command", say(server, "Alex /ai hi"));
        // The failed exchange leaves nothing in memory.
        assertEquals(EMPTY_MEMORY, say(server, "Alex /aimemory"));
    }

    @Test
    void ownMemoryListsViewsAndClears() throws Exception {
        ConsoleServer server = start();
        say(server, "Alex /ai first");
        say(server, "Alex /ai second");
        String all = say(server, "Alex /aimemory");
        // The listing opens with a gold header and ends with a 53-dash footer.
        assertTrue(all.startsWith("§6AI Memory ---") && all.endsWith("\n§6" + "-".repeat(53)));
        assertTrue(all.contains("§7You: §ffirst\n") && all.contains("§7You: §fsecond\n"));
        // -all without a name gives the same output as the plain listing.
        assertEquals(all, say(server, "Alex /aimemory -all"));
        String view = say(server, "Alex /aimemory -view 2");
        // -view 2 shows only the second exchange, under a header that names the block.
        assertTrue(view.startsWith("§6AI Memory - block 2 ---") && view.contains("§7You: §fsecond\n") && !view.contains("You: §ffirst"));
        assertEquals("§aYour memory block has been cleared.", say(server, "Alex /aimemory -clear"));
        assertEquals(EMPTY_MEMORY, say(server, "Alex /aimemory"));
    }

    @Test
    void viewAnswersEmptyOutOfRangeUnusedAndNotANumber() throws Exception {
        // With size 3, the valid memory ids are 1 to 3.
        ConsoleServer server = start("  size: 3");
        // An empty memory is reported before the id is checked.
        assertEquals("§cYour AI memory is empty.", say(server, "Alex /aimemory -view 1"));
        say(server, "Alex /ai hi");
        // 4 is out of range, so the range check answers even though only one cell is used.
        assertEquals("§cMemory ID must be between 1 and 3", say(server, "Alex /aimemory -view 4"));
        // 2 is within 1 to 3, but only one cell holds an exchange.
        assertEquals("§cYou only have 1 memory cells in use.", say(server, "Alex /aimemory -view 2"));
        assertEquals("§cYou did not write a number.", say(server, "Alex /aimemory -view x"));
        // A missing number gets the same answer as text that is not a number.
        assertEquals("§cYou did not write a number.", say(server, "Alex /aimemory -view"));
    }

    @Test
    void memoryDropsTheOldestExchangeBeyondItsSize() throws Exception {
        ConsoleServer server = start("  size: 2");
        for (String message : List.of("one", "two", "three")) {
            say(server, "Alex /ai " + message);
        }
        String all = say(server, "Alex /aimemory");
        // With size 2, the third exchange pushes out the oldest one, so only two and three remain.
        assertTrue(!all.contains("You: §fone") && all.contains("You: §ftwo") && all.contains("You: §fthree"));
    }

    @Test
    void operatorsManageAnotherPlayersMemory() throws Exception {
        ConsoleServer server = start();
        server.line("op Alex");
        server.line("join Bob");
        say(server, "Bob /ai hi");
        // An operator's -all with a name shows that player's memory, under a header carrying the
        // name.
        String all = say(server, "Alex /aimemory -all Bob");
        assertTrue(all.startsWith("§6AI Memory - Bob ---") && all.contains("§7You: §fhi\n"));
        assertEquals("§aBob's memory block has been cleared.", say(server, "Alex /aimemory -clear Bob"));
        assertFalse(say(server, "Alex /aimemory -all Bob").contains("You:"));
        assertEquals("§aBob's memory block has been deleted.", say(server, "Alex /aimemory -delete Bob"));
        // After -delete, Bob's own listing shows [] instead of the empty-memory frame.
        assertTrue(say(server, "Bob /aimemory").contains("[]"));
        assertEquals("§aBob's memory block is created.", say(server, "Alex /aimemory -create Bob"));
        // -create gives back the ordinary empty memory.
        assertEquals(EMPTY_MEMORY, say(server, "Bob /aimemory"));
        // A name that is not online is refused.
        assertEquals("§cPlayer Carl is offline.", say(server, "Alex /aimemory -all Carl"));
    }

    @Test
    void nonOperatorsCannotTouchAnotherPlayersMemory() throws Exception {
        ConsoleServer server = start();
        server.line("join Bob");
        say(server, "Alex /ai hi");
        // The refusal text is checked exactly as the plug-in sends it.
        assertEquals("§cYou not are operator.", say(server, "Bob /aimemory -all Alex"));
        // -clear and -delete on another player send a non-operator nothing back.
        assertEquals("", say(server, "Bob /aimemory -clear Alex"));
        assertEquals("", say(server, "Bob /aimemory -delete Alex"));
        // Alex's memory is untouched by Bob's attempts.
        assertTrue(say(server, "Alex /aimemory").contains("§7You: §fhi\n"));
    }

    @Test
    void quitDropsMemoryAndEnablingServesThoseOnline() throws Exception {
        ConsoleServer server = start("  type: INDIVIDUAL", "    default-settings: GENERAL");
        say(server, "Alex /ai hi");
        server.line("quit Alex");
        server.line("join Alex");
        // Quitting drops the memory, so rejoining starts empty.
        assertEquals(EMPTY_MEMORY, say(server, "Alex /aimemory"));
        // Reload enables the plug-in again while Alex is already online.
        server.line("reload");
        // Alex can chat at once with the general pair, so enabling also sets up players who are
        // already online.
        assertTrue(say(server, "Alex /ai hi").contains("§7AI: §bopenai/gpt-4o-mini read"));
        assertTrue(say(server, "Alex /aimemory").contains("§7You: §fhi\n"));
    }

    @Test
    void tabCompletesSubcommandsNumbersPlayersAndModels() throws Exception {
        ConsoleServer server = start();
        // Non-operators are offered three subcommands.
        assertEquals(List.of("-all", "-view", "-clear"), server.line("Alex tab /aimemory "));
        assertEquals(List.of("<number>"), server.line("Alex tab /aimemory -view "));
        // A non-operator is offered no player names.
        assertEquals(List.of(), server.line("Alex tab /aimemory -all "));
        server.line("op Alex");
        // Operators also get -delete and -create.
        assertEquals(List.of("-all", "-view", "-clear", "-delete", "-create"), server.line("Alex tab /aimemory "));
        // Alex is the only player online, so his is the only name offered.
        assertEquals(List.of("Alex"), server.line("Alex tab /aimemory -all "));
        assertEquals(List.of("Alex"), server.line("Alex tab /aimemory -delete "));
        assertEquals(List.of("openai/gpt-4o-mini", "meta-llama/llama-3.1-8b-instruct", "mistralai/mistral-7b-instruct"), server.line("Alex tab /aisettings "));
        // The second argument only gets a placeholder.
        assertEquals(List.of("<api_key>"), server.line("Alex tab /aisettings x "));
    }

    @Test
    void coloursTakeANameOrAHexCodeAndNothingElse() throws Exception {
        ConsoleServer server = start("player-input-color: \"#FF8000\"", "ai-output-color: purple", "  player-text-color: RED");
        // A hex colour becomes §x followed by each digit, lowercased. purple is not a ChatColor
        // name, so the AI text gets no colour code at all.
        assertTrue(say(server, "Alex /ai hi").startsWith("§7You: §x§f§f§8§0§0§0hi\n§7AI: openai"));
        // player-text-color RED gives §c in the memory listing.
        assertTrue(say(server, "Alex /aimemory").contains("§7You: §chi\n"));
    }
}
