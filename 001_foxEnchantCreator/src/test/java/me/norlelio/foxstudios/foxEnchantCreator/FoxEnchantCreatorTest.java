/*
 * Checks what FoxEnchantCreator does beyond the datapack contents: the console lines and bStats
 * config at enable, removal of the datapack at stop, and the three update-check outcomes.
 * ServerHarness output collects the console lines, and VERSIONS maps a project slug to the version
 * list that the update check receives.
 */
package me.norlelio.foxstudios.foxEnchantCreator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static paperstub.ServerHarness.VERSIONS;
import static paperstub.ServerHarness.output;
import static paperstub.ServerHarness.read;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paperstub.ServerHarness;
import paperstub.StandInServer;

/** FoxEnchantCreator's enable, disable and update check on the stand-in server. */
class FoxEnchantCreatorTest {

    @BeforeEach
    void clean() throws Exception {
        ServerHarness.clean();
        VERSIONS.put("foxenchantcreator", "[{\"version_number\":\"1.0.0\"}]");
    }

    @Test
    void enableSendsStartupLinesAndStartsMetrics() throws Exception {
        ServerHarness.start();

        String out = output();
        assertTrue(out.contains("[CONSOLE] [FoxEnchantCreator] Plugin Enabled Successfully\n"
                + "[CONSOLE] [FoxEnchantCreator] You are using the latest version\n"
                + "[CONSOLE] [FoxEnchantCreator] Join our discord server: https://discord.gg/example"), out);
        assertTrue(read("plugins/bStats/config.yml").contains("serverUuid"));
    }

    @Test
    void disableDeletesDatapackOfTheLevelNamedInServerProperties() throws Exception {
        // The datapack follows the level named here, so stop must remove survival/datapacks/FEC
        // rather than a folder under world.
        ServerHarness.write("server.properties", "level-name=survival\n");
        StandInServer server = ServerHarness.start();
        assertTrue(new File("survival/datapacks/FEC/pack.mcmeta").isFile());

        server.stop();

        assertFalse(new File("survival/datapacks/FEC").exists());
        assertTrue(output().contains("[CONSOLE] [FoxEnchantCreator] Plugin Disabled Successfully"), output());
    }

    @Test
    void updateCheckReportsEachOutcome() throws Exception {
        // The server is constructed but not started, and UpdateChecker is called directly. The
        // three VERSIONS states give, in turn, a newer first entry (1.2.0 against 1.0.0), an empty
        // array with no version_number to match, and no answer at all for the slug.
        new StandInServer();
        VERSIONS.put("foxenchantcreator", "[{\"version_number\":\"1.2.0\"},{\"version_number\":\"1.0.0\"}]");
        new UpdateChecker("1.0.0").checkForUpdate();
        VERSIONS.put("foxenchantcreator", "[]");
        new UpdateChecker("1.0.0").checkForUpdate();
        VERSIONS.remove("foxenchantcreator");
        new UpdateChecker("1.0.0").checkForUpdate();

        String out = output();
        assertTrue(out.contains("Update Available! Current Version: 1.0.0 Latest Version: 1.2.0\n"
                + "[CONSOLE] [FoxEnchantCreator] Download at https://modrinth.com/plugin/foxenchantcreator/versions"), out);
        assertTrue(out.contains("[CONSOLE] [FoxEnchantCreator] Could not find the latest version ¯\\_(ツ)_/¯"), out);
        assertTrue(out.contains("[CONSOLE] [FoxEnchantCreator] Could not check for updates ¯\\_(ツ)_/¯"), out);
    }
}
