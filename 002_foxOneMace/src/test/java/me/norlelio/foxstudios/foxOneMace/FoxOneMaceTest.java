/*
 * Drives FoxOneMace through ServerHarness and StandInServer console lines: join adds players,
 * craft names a player, the result and its ingredients, crafter uses a crafter block, as runs a
 * command for a player, and tab asks for completions. start copies the bundled config.yml from the
 * class path and applies old/new replacements in pairs. It then joins an operator and a second
 * player without op, so tests can compare a permitted and an unpermitted sender. Results are read
 * from console output and from data.yml, where mace-was-crafted holds the running count of crafted
 * maces.
 */
package me.norlelio.foxstudios.foxOneMace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static paperstub.ServerHarness.VERSIONS;
import static paperstub.ServerHarness.output;
import static paperstub.ServerHarness.read;
import static paperstub.ServerHarness.write;

import java.io.File;
import java.util.List;

import me.norlelio.foxstudios.foxOneMace.commands.FoxTabCompleter;

import org.bukkit.command.CommandSender;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paperstub.ServerHarness;
import paperstub.StandInServer;

/** FoxOneMace as the stand-in server loads it, with players, commands and crafts from console lines. */
class FoxOneMaceTest {
    private static final String CONFIG = "plugins/FoxOneMace/config.yml";
    /**
     * The cap is checked against mace-was-crafted in this file, so tests read it after a craft to
     * see whether that craft counted.
     */
    private static final String DATA = "plugins/FoxOneMace/data.yml";

    @BeforeEach
    void clean() throws Exception {
        ServerHarness.clean();
        // Gives the update check at enable a first version equal to 1.0.0, which the enable test
        // expects to report as the latest.
        VERSIONS.put("foxonemace", "[{\"version_number\":\"1.0.0\"}]");
    }

    /** Starts with the bundled config.yml, changed by the given replacements (old, new, ...). */
    private static StandInServer start(String... replacements) throws Exception {
        String config = new String(FoxOneMace.class.getClassLoader().getResourceAsStream("config.yml").readAllBytes());
        // Pairs are applied in order with String.replace, so each old text must match the bundled
        // file exactly. An odd-length argument list throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        write(CONFIG, config);
        StandInServer server = ServerHarness.start();
        // The operator joins with op, which reload and reset need; the second player gets no
        // FoxOneMace permission.
        server.console("join Alex op");
        server.console("join Bob");
        return server;
    }

    private static void assertOutput(String expected) {
        assertTrue(output().contains(expected), output());
    }

    @Test
    void enableWritesFilesRegistersAndAnnounces() throws Exception {
        StandInServer server = ServerHarness.start();

        assertTrue(new File(CONFIG).isFile());
        assertTrue(read(DATA).contains("mace-was-crafted: 0"));
        assertOutput("[CONSOLE] [FoxOneMace] Plugin Enabled Successfully\n"
                + "[CONSOLE] [FoxOneMace] You are using the latest version\n"
                + "[CONSOLE] [FoxOneMace] Join our discord server: https://discord.example/invite");
        assertTrue(read("plugins/bStats/config.yml").contains("serverUuid"));
        server.console("foxonemace");
        assertOutput("[CONSOLE] | FoxOneMace | Usage: /foxonemace <reload|reset>");
        // A crafter block making a mace is cancelled even while the count is still 0.
        server.console("crafter MACE");
        assertOutput("Crafter: cancelled");

        server.stop();
        assertOutput("[CONSOLE] [FoxOneMace] Plugin Disabled Successfully");
    }

    @Test
    void migrationAddsMissingKeysWithCommentsAndKeepsValues() throws Exception {
        // An old config with three keys, one of them a quoted value spread over two lines, shows
        // how migration works: it inserts each missing key with its comment block in bundled order
        // and keeps the existing values and lines.
        write(CONFIG, "mace-max-craft-amount: 3\ntitle-message: \"%player%\n  crafted\"\nsounds-enabled: false\n");
        ServerHarness.start();

        String config = read(CONFIG);
        // The kept cap of 3 stays first, followed by a blank line and the comment of the next
        // bundled key.
        assertTrue(config.startsWith("mace-max-craft-amount: 3\n\n# Sent to a player who puts more than one heavy core"), config);
        assertTrue(config.contains("sounds-enabled: false\n\n# The sound, by its Bukkit Sound name.\nsound: BLOCK_ANVIL_USE\n"), config);
        assertTrue(config.endsWith("title-fadeout-duration: 20\n"), config);
        assertTrue(config.contains("title-message: \"%player%\n  crafted\"\n\n# The subtitle under the title.\n"), config);
        // Counting with split and limit -1 proves that sounds-enabled appears once, so the kept
        // line is not duplicated by an inserted default.
        assertEquals(1, config.split("sounds-enabled", -1).length - 1);
        assertOutput("Config sucessfully migrated");
    }

    @Test
    void capHidesPreviewCutsCraftsAndRefusesDupes() throws Exception {
        // The cap is raised to 2 so that a single craft can be cut down to what remains.
        StandInServer server = start("mace-max-craft-amount: 1", "mace-max-craft-amount: 2");

        // Two heavy cores in the grid are refused outright: the inventory closes, the player is
        // told to craft one at a time, and the count stays 0.
        server.console("craft Alex MACE HEAVY_CORE:2 BREEZE_ROD");
        assertOutput("[Alex] inventory closed\n[Alex] You must craft maces 1 by 1 in the crafting table\nAlex's craft was cancelled");
        assertTrue(read(DATA).contains("mace-was-crafted: 0"));

        // Asking for 3 maces with a cap of 2 and a count of 0 yields 2 (2 − 0), which brings the
        // count to 2.
        server.console("craft Alex MACE:3 HEAVY_CORE BREEZE_ROD");
        assertOutput("Alex gets 2 MACE");
        assertTrue(read(DATA).contains("mace-was-crafted: 2"));

        // With the cap reached, the mace recipe shows no result, while other recipes and crafter
        // blocks still work.
        server.console("craft Bob MACE HEAVY_CORE BREEZE_ROD");
        assertOutput("Bob sees no result");
        server.console("craft Bob STICK DIAMOND");
        assertOutput("Bob gets 1 STICK");
        server.console("crafter STICK");
        assertOutput("Crafter makes 1 STICK");
    }

    @Test
    void craftIsAnnouncedToEveryPlayerWithPlaceholders() throws Exception {
        StandInServer server = start();

        // One craft is announced to every online player, with %player% filled in and the count
        // shown as 1 of the cap of 1.
        server.console("craft Alex MACE HEAVY_CORE BREEZE_ROD");

        for (String player : new String[] {"Alex", "Bob"}) {
            assertOutput("[" + player + "] title: Alex Has crafted a mace! | subtitle: Good Luck! 1/1\n"
                    + "[" + player + "] Alex Has crafted one of the maces! Better be careful now\n"
                    + "[" + player + "] sound: BLOCK_ANVIL_USE at world 0.0,64.0,0.0, volume 1.0, pitch 1.5");
        }
    }

    @Test
    void announcementKeepsToWhatIsEnabled() throws Exception {
        // With messages switched off and a sound name that matches no Bukkit Sound, the craft
        // still succeeds but neither a title nor a sound is sent.
        StandInServer server = start("messages-enabled: true", "messages-enabled: false", "sound: BLOCK_ANVIL_USE", "sound: no_such_sound");

        server.console("craft Alex MACE HEAVY_CORE BREEZE_ROD");

        assertOutput("Alex gets 1 MACE");
        assertFalse(output().contains("title:"), output());
        assertFalse(output().contains("sound:"), output());
    }

    @Test
    void reloadAppliesConfigOnlyForPermittedSenders() throws Exception {
        StandInServer server = start();
        // The file now sets a cap of 0, but the running plugin keeps its loaded cap of 1 until a
        // permitted reload.
        write(CONFIG, read(CONFIG).replace("mace-max-craft-amount: 1", "mace-max-craft-amount: 0"));

        server.console("as Bob foxonemace reload");
        assertOutput("[Bob] | FoxOneMace | You don't have permission to use FoxOneMace commands!");
        // The refused reload left the cap at 1, so this craft still succeeds.
        server.console("craft Bob MACE HEAVY_CORE BREEZE_ROD");
        assertOutput("Bob gets 1 MACE");

        // Reset brings the count back to 0, so the failure after reload can only come from the new
        // cap of 0.
        server.console("foxonemace reset");
        server.console("as Alex foxonemace reload");
        assertOutput("[Alex] | FoxOneMace | Configuration reloaded!");
        server.console("craft Bob MACE HEAVY_CORE BREEZE_ROD");
        assertOutput("Bob sees no result");

        // An unknown subcommand prints the same usage line as no arguments.
        server.console("foxonemace bogus");
        assertOutput("[CONSOLE] | FoxOneMace | Usage: /foxonemace <reload|reset>");
    }

    @Test
    void resetSetsCountToZeroAndSavesIt() throws Exception {
        StandInServer server = start();
        server.console("craft Alex MACE HEAVY_CORE BREEZE_ROD");
        assertTrue(read(DATA).contains("mace-was-crafted: 1"));

        // Reset clears the count in memory and saves data.yml, so the next craft succeeds under
        // the cap of 1.
        server.console("foxonemace reset");

        assertOutput("[CONSOLE] | FoxOneMace | Crafted maces count has been reset!");
        assertTrue(read(DATA).contains("mace-was-crafted: 0"));
        server.console("craft Bob MACE HEAVY_CORE BREEZE_ROD");
        assertOutput("Bob gets 1 MACE");
    }

    @Test
    void tabCompletesPermittedSubcommandsForFirstArgument() throws Exception {
        StandInServer server = ServerHarness.start();

        // The console gets both subcommands, so it passes every permission check. Matching
        // lowercases the typed text, so RES completes to reset, and a second argument gets an
        // empty list.
        server.console("tab foxonemace re");
        server.console("tab foxonemace RES");
        server.console("tab foxonemace reload ");

        assertOutput("Suggestions: reload, reset\nSuggestions: reset\nSuggestions: \n");

        // A sender allowed everything except foxonemace.reset gets only reload, since each
        // subcommand also needs its own permission. command is null because onTabComplete never
        // reads it.
        CommandSender reloader = new CommandSender() {
            @Override
            public String getName() {
                return "Reloader";
            }

            @Override
            public boolean hasPermission(String permission) {
                return !permission.equals("foxonemace.reset");
            }
        };
        assertEquals(List.of("reload"), new FoxTabCompleter().onTabComplete(reloader, null, "foxonemace", new String[] {"re"}));
    }

    @Test
    void updateCheckReportsEachOutcome() throws Exception {
        ServerHarness.start();
        // The three VERSIONS states give a first entry 1.1.0 that differs from 1.0.0, an empty
        // array with no version_number to match, and no entry for the slug, which is reported as a
        // failed check.
        VERSIONS.put("foxonemace", "[{\"version_number\":\"1.1.0\"},{\"version_number\":\"1.0.0\"}]");
        new UpdateChecker("1.0.0").checkForUpdate();
        VERSIONS.put("foxonemace", "[]");
        new UpdateChecker("1.0.0").checkForUpdate();
        VERSIONS.remove("foxonemace");
        new UpdateChecker("1.0.0").checkForUpdate();

        assertOutput("[CONSOLE] [FoxOneMace] Update Available! Current Version: 1.0.0 Latest Version: 1.1.0\n"
                + "[CONSOLE] [FoxOneMace] Download at https://modrinth.com/plugin/foxonemace/versions");
        assertOutput("[CONSOLE] [FoxOneMace] Could not find the latest version ¯\\_(ツ)_/¯");
        assertOutput("[CONSOLE] [FoxOneMace] Could not check for updates ¯\\_(ツ)_/¯");
    }
}
