/*
 * Checks the datapack that FoxEnchantCreator builds under world/datapacks/FEC when ServerHarness
 * starts the server: each test seeds plugin YAML, starts the server, then parses the generated
 * JSON with Gson. start writes config.yml, enchantments.yml and lists.yml before starting. json
 * reads one generated file as an object, and tag returns a tag's values in file order so that
 * order can be asserted. The system property standin.minecraftVersion sets the server version and
 * is cleared after every test. EnchantmentVersionGate is also called directly, and its static list
 * stays as the last init call left it.
 */
package me.norlelio.foxstudios.foxEnchantCreator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static paperstub.ServerHarness.output;
import static paperstub.ServerHarness.read;
import static paperstub.ServerHarness.write;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paperstub.ServerHarness;

/** The datapack that the bootstrap writes when the stand-in server loads FoxEnchantCreator. */
class FoxEnchantBootstrapTest {
    private static final String FEC = "world/datapacks/FEC/";

    @BeforeEach
    void clean() throws Exception {
        // Also called directly between the two starts in versionGateDecidesLunge, to wipe what the
        // first start wrote.
        ServerHarness.clean();
        ServerHarness.VERSIONS.put("foxenchantcreator", "[{\"version_number\":\"1.0.0\"}]");
    }

    @AfterEach
    void resetVersion() {
        // Without this, a version set by versionGateDecidesLunge would carry into later tests and
        // change whether minecraft:lunge exists.
        System.clearProperty("standin.minecraftVersion");
    }

    /** Writes config.yml (remove-all-enchantments as given) and enchantments.yml, then starts the server. */
    private static void start(boolean removeAll, String enchantments) throws Exception {
        // config-version: 1 keeps the file from being read as the old layout, whose enchantment
        // entries oldConfigMovesToEnchantmentsAndScalarCostsBecomeSections expects to be moved
        // out.
        write("plugins/FoxEnchantCreator/config.yml", "config-version: 1\nremove-all-enchantments: " + removeAll + "\n");
        write("plugins/FoxEnchantCreator/enchantments.yml", enchantments);
        // BLADES is used as %blades% in customEnchantmentTakesEveryField, and its mixed-case items
        // come out as minecraft:iron_sword and minecraft:golden_sword.
        write("plugins/FoxEnchantCreator/lists.yml", "BLADES: Iron_Sword, golden_sword\n");
        ServerHarness.start();
    }

    private static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(read(FEC + path)).getAsJsonObject();
    }

    private static List<String> tag(String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (JsonElement value : json("data/minecraft/tags/enchantment/" + name + ".json").getAsJsonArray("values")) {
            values.add(value.getAsString());
        }
        return values;
    }

    @Test
    void freshServerWritesBundledFilesAndWholeDatapack() throws Exception {
        // A leftover file in FEC must be gone after start, which shows the folder is rebuilt
        // rather than added to.
        write(FEC + "stale.json", "{}");
        ServerHarness.start();

        for (String file : List.of("config.yml", "enchantments.yml", "lists.yml")) {
            assertTrue(new File("plugins/FoxEnchantCreator/" + file).isFile(), file);
        }
        assertFalse(new File(FEC + "stale.json").exists());
        assertTrue(new File(FEC + "pack.mcmeta").isFile());
        // With no seeded YAML, the bundled enchantments.yml yields exactly these three custom
        // enchantments, and none of its entries is reported as skipped.
        assertEquals(Set.of("lifesteal.json", "featherstep.json", "venom.json"), Set.of(new File(FEC + "data/fec/enchantment").list()));
        assertEquals(Set.of("tooltip_order.json", "treasure.json", "non_treasure.json", "in_enchanting_table.json", "tradeable.json",
                "double_trade_price.json", "on_traded_equipment.json", "on_random_loot.json", "on_mob_spawn_equipment.json"),
                Set.of(new File(FEC + "data/minecraft/tags/enchantment").list()));
        assertFalse(output().contains("skipped"), output());
    }

    @Test
    void customEnchantmentTakesEveryField() throws Exception {
        // zap sets every key. Its Ignore names plain, which is declared after it, and still
        // resolves. SupportedItems expands the list first and then adds trident, in that order.
        start(false, """
                zap:
                  Name: Zap
                  Color: '&#FF8000'
                  SupportedItems: '%blades%, trident'
                  PrimaryItems: 'iron_sword'
                  Ignore: 'Sharpness, fec:plain'
                  Weight: 7
                  anvilCost: 3
                  maxLevel: 4
                  minCost: {base: 2, perLevel: 5}
                  maxCost: {base: 20, perLevel: 6}
                plain:
                  Name: Plain
                """);

        JsonObject zap = json("data/fec/enchantment/zap.json");
        JsonObject description = zap.getAsJsonObject("description");
        assertEquals("Zap", description.get("text").getAsString());
        assertEquals("#FF8000", description.get("color").getAsString());
        // Color '&#FF8000' gives the text color #FF8000, and shadow_color gets the same RGB as the
        // integer 16744448.
        assertEquals(0xFF8000, description.get("shadow_color").getAsInt());
        assertEquals("[\"minecraft:iron_sword\",\"minecraft:golden_sword\",\"minecraft:trident\"]", zap.get("supported_items").toString());
        assertEquals("[\"minecraft:iron_sword\"]", zap.get("primary_items").toString());
        // A bare id is lowercased and given the minecraft namespace, so Sharpness becomes
        // minecraft:sharpness, while fec:plain is kept as written.
        assertEquals("[\"minecraft:sharpness\",\"fec:plain\"]", zap.get("exclusive_set").toString());
        assertEquals(7, zap.get("weight").getAsInt());
        assertEquals(3, zap.get("anvil_cost").getAsInt());
        assertEquals(4, zap.get("max_level").getAsInt());
        // The minCost and maxCost sections map base to base and perLevel to per_level_above_first.
        assertEquals("{\"base\":2,\"per_level_above_first\":5}", zap.get("min_cost").toString());
        assertEquals("{\"base\":20,\"per_level_above_first\":6}", zap.get("max_cost").toString());

        JsonObject plain = json("data/fec/enchantment/plain.json");
        // With only Name set, description is a plain string instead of an object. primary_items is
        // left out, and the costs default to base 1 and base 10 with no per-level step.
        assertEquals("Plain", plain.get("description").getAsString());
        assertFalse(plain.has("primary_items"));
        assertEquals("{\"base\":1,\"per_level_above_first\":0}", plain.get("min_cost").toString());
        assertEquals("{\"base\":10,\"per_level_above_first\":0}", plain.get("max_cost").toString());
    }

    @Test
    void vanillaOverridePatchesTemplateAndRestoreKeepsIt() throws Exception {
        // sharpness has no vanilla flag, so its bundled template is patched. infinity has vanilla:
        // true, so its maxLevel is ignored. no_such_enchantment has no template and is skipped
        // with a reported reason.
        start(false, """
                minecraft:sharpness:
                  maxLevel: 10
                  Color: '&#00FF00'
                minecraft:infinity:
                  vanilla: true
                  maxLevel: 3
                minecraft:no_such_enchantment:
                  maxLevel: 2
                """);

        JsonObject sharpness = json("data/minecraft/enchantment/sharpness.json");
        assertEquals(10, sharpness.get("max_level").getAsInt());
        // weight and supported_items come from the template; the translate key stays and only the
        // color is added.
        assertEquals(10, sharpness.get("weight").getAsInt());
        assertEquals("#minecraft:enchantable/sharp_weapon", sharpness.get("supported_items").getAsString());
        JsonObject description = sharpness.getAsJsonObject("description");
        assertEquals("enchantment.minecraft.sharpness", description.get("translate").getAsString());
        assertEquals("#00FF00", description.get("color").getAsString());

        JsonObject infinity = json("data/minecraft/enchantment/infinity.json");
        // The restored file keeps max_level 1 despite maxLevel: 3, has no exclusive_set and still
        // has effects.
        assertEquals(1, infinity.get("max_level").getAsInt());
        assertFalse(infinity.has("exclusive_set"));
        assertTrue(infinity.has("effects"));

        assertFalse(new File(FEC + "data/minecraft/enchantment/no_such_enchantment.json").exists());
        assertTrue(output().contains("1 vanilla restore(s) skipped"), output());
        assertTrue(output().contains(" - no_such_enchantment (no bundled template found"), output());
    }

    @Test
    void removeAllEnchantmentsHidesVanillaAndKeepsOnlyRestoredIds() throws Exception {
        start(true, """
                minecraft:mending:
                  vanilla: true
                keen:
                  Name: Keen
                  Ignore: 'mending'
                """);

        // remove-all-enchantments puts the minecraft enchantment path block into pack.mcmeta, and
        // the tags then hold only fec ids and the restored mending. keen's Ignore on mending
        // resolves because mending was restored.
        assertTrue(read(FEC + "pack.mcmeta").contains("{ \"namespace\": \"minecraft\", \"path\": \"enchantment\" }"));
        assertEquals(List.of("fec:keen", "minecraft:mending"), tag("tooltip_order"));
        assertEquals(List.of("#minecraft:non_treasure", "minecraft:mending"), tag("tradeable"));
        assertEquals(List.of("minecraft:mending"), tag("treasure"));
    }

    @Test
    void tagsFollowOrderTreasureAndFlags() throws Exception {
        start(false, """
                low:
                  tooltip_order_value: 5
                  tradeable: true
                High:
                  tooltip_order_value: 20
                  treasure: true
                """);

        List<String> order = tag("tooltip_order");
        // High is lowercased to fec:high. The larger tooltip_order_value sorts first, and the
        // vanilla ids follow, starting with aqua_affinity.
        assertEquals(List.of("fec:high", "fec:low", "minecraft:aqua_affinity"), order.subList(0, 3));
        // 45 is the 42 base ids, plus lunge on the default version, plus the 2 custom ones.
        assertEquals(45, order.size());
        assertEquals(Set.of("low.json", "high.json"), Set.of(new File(FEC + "data/fec/enchantment").list()));
        List<String> treasure = tag("treasure");
        assertEquals(Set.of("fec:high", "minecraft:mending", "minecraft:frost_walker", "minecraft:binding_curse",
                "minecraft:vanishing_curse", "minecraft:soul_speed", "minecraft:swift_sneak", "minecraft:wind_burst"), Set.copyOf(treasure));
        List<String> nonTreasure = tag("non_treasure");
        assertTrue(nonTreasure.containsAll(List.of("fec:low", "minecraft:sharpness", "minecraft:lunge")), nonTreasure.toString());
        assertEquals(45 - treasure.size(), nonTreasure.size());
        // tradeable starts with the non_treasure tag and four vanilla treasure ids, then appends
        // the custom ids flagged tradeable. double_trade_price holds only the treasure tag.
        assertEquals(List.of("#minecraft:non_treasure", "minecraft:binding_curse", "minecraft:vanishing_curse",
                "minecraft:frost_walker", "minecraft:mending", "fec:low"), tag("tradeable"));
        assertEquals(List.of("#minecraft:treasure"), tag("double_trade_price"));
    }

    @Test
    void failSafesSkipBrokenKeysEverywhere() throws Exception {
        // ghostly names a nonexistent fec:ghost. outside's PrimaryItems bow is not in its
        // SupportedItems. unsupported has PrimaryItems but no SupportedItems and is rejected the
        // same way. follower names outside, which is itself skipped, so the failure spreads to it.
        // Only fine remains, and the skipped entries leave no file, tag or tradeable entry behind.
        start(false, """
                ghostly:
                  Ignore: 'fec:ghost'
                  tradeable: true
                outside:
                  SupportedItems: 'iron_sword'
                  PrimaryItems: 'bow'
                unsupported:
                  PrimaryItems: 'bow'
                follower:
                  Ignore: 'fec:outside'
                fine:
                  tradeable: true
                """);

        assertEquals(Set.of("fine.json"), Set.of(new File(FEC + "data/fec/enchantment").list()));
        assertEquals(List.of("fec:fine"), tag("non_treasure").stream().filter(id -> id.startsWith("fec:")).toList());
        // Index 5 comes right after the non_treasure tag and the four vanilla ids, so fine is the
        // only id added.
        assertEquals("fec:fine", tag("tradeable").get(5));
        assertEquals(6, tag("tradeable").size());
        assertFalse(tag("tooltip_order").contains("fec:ghostly"));
        String out = output();
        assertTrue(out.contains("4 enchantment registration(s) skipped"), out);
        assertTrue(out.contains(" - follower (Ignore references a nonexistent enchantment)"), out);
        assertTrue(out.contains(" - ghostly (Ignore references a nonexistent enchantment)"), out);
        assertTrue(out.contains(" - outside (PrimaryItems contains items outside SupportedItems)"), out);
        assertTrue(out.contains(" - unsupported (PrimaryItems contains items outside SupportedItems)"), out);
    }

    @Test
    void versionGateDecidesLunge() throws Exception {
        // lunger's Ignore needs minecraft:lunge. On 1.21.10 the gate leaves lunge out, so lunger
        // is skipped; on 1.21.11 both exist.
        String lunger = "lunger:\n  Ignore: 'lunge'\n";
        System.setProperty("standin.minecraftVersion", "1.21.10");
        start(false, lunger);
        assertFalse(new File(FEC + "data/fec/enchantment/lunger.json").exists());
        assertFalse(tag("tooltip_order").contains("minecraft:lunge"));

        clean();
        System.setProperty("standin.minecraftVersion", "1.21.11");
        start(false, lunger);
        assertTrue(new File(FEC + "data/fec/enchantment/lunger.json").exists());
        assertTrue(tag("tooltip_order").contains("minecraft:lunge"));
    }

    @Test
    void versionGateComparesPartsAsNumbers() {
        // 1.21 has only the 42 base ids. 1.21.11, 1.21.12 and 26.1 reach the minimum part by part.
        // 26.1-snapshot-1 is not dot-separated numbers, so it counts as newest. Each of these four
        // appends lunge at index 42.
        EnchantmentVersionGate.init("1.21");
        assertEquals(42, EnchantmentVersionGate.getAvailableEnchantments().size());
        for (String version : List.of("1.21.11", "1.21.12", "26.1", "26.1-snapshot-1")) {
            EnchantmentVersionGate.init(version);
            assertEquals("lunge", EnchantmentVersionGate.getAvailableEnchantments().get(42), version);
        }
        EnchantmentVersionGate.init("1.21.9");
        // 1.21.9 stays below 1.21.11 because 9 < 11 as numbers, whereas a text comparison would
        // put 9 after 11.
        assertFalse(EnchantmentVersionGate.getAvailableEnchantments().contains("lunge"));
    }

    @Test
    void oldConfigMovesToEnchantmentsAndScalarCostsBecomeSections() throws Exception {
        // A config.yml that holds enchantment entries and no config-version has them moved into
        // enchantments.yml. Scalar costs become sections with perLevel 0, config.yml gains
        // config-version, and the datapack uses the migrated cost.
        write("plugins/FoxEnchantCreator/config.yml", "old:\n  Name: Old\n  minCost: 5\n  maxCost: 30\n");
        ServerHarness.start();

        String enchantments = read("plugins/FoxEnchantCreator/enchantments.yml");
        assertTrue(enchantments.contains("  minCost:\n    base: 5\n    perLevel: 0\n  maxCost:\n    base: 30\n    perLevel: 0"), enchantments);
        assertTrue(read("plugins/FoxEnchantCreator/config.yml").contains("config-version"));
        assertEquals("{\"base\":5,\"per_level_above_first\":0}", json("data/fec/enchantment/old.json").get("min_cost").toString());
    }
}
