/*
 * Checks ModConfig's persistence. Settings saved to the properties file load back, an old-style
 * file is migrated to the current fields with out-of-range values clamped, and the text form used
 * for network sync round-trips and still reads an older, shorter format. ModConfig keeps its
 * settings in static fields, so each test first deletes the file and loads defaults.
 */
package in2bubble.allinone.veinminer.treefelle.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModConfigTest {
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("veinminer.properties");

    @BeforeEach
    void defaults() throws Exception {
        Files.deleteIfExists(CONFIG_FILE);
        ModConfig.load();
    }

    @Test
    void savedSettingsLoadBack() {
        ModConfig.isShovelEnabled = false;
        ModConfig.activationTriggerMode = ModConfig.ActivationMode.ALWAYS_ACTIVE;
        ModConfig.shovelRadius = 2;
        ModConfig.toolDurabilityReserve = 7;
        ModConfig.customEntries.add(new ModConfig.CustomEntry("minecraft:glowstone", 9, "PICKAXE", false));
        ModConfig.save();

        // Changed after saving, so the assertions only pass if load restores the values from the
        // file.
        ModConfig.shovelRadius = 1;
        ModConfig.customEntries.clear();
        ModConfig.load();

        assertFalse(ModConfig.isShovelEnabled);
        assertEquals(ModConfig.ActivationMode.ALWAYS_ACTIVE, ModConfig.activationTriggerMode);
        assertEquals(2, ModConfig.shovelRadius);
        assertEquals(7, ModConfig.toolDurabilityReserve);
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(0);
        assertEquals("minecraft:glowstone", entry.blockId);
        assertEquals(9, entry.count);
        assertFalse(entry.enabled);
    }

    @Test
    void oldKeysAreMigratedAndValuesClamped() throws Exception {
        // Every key here is an old one or out of range, so each assertion below checks one
        // migration or clamp.
        Files.writeString(CONFIG_FILE, String.join("\n",
                "fastLeafDecay=false",
                "allowWorldDifficultySync=false",
                "mod_difficulty=HARD",
                "customBlockId=minecraft:gravel",
                "customBlockCount=7",
                "customToolType=SHOVEL",
                "customBlockEnabled=true",
                "shovelRadius=9",
                "toolDurabilityReserve=-3"));

        ModConfig.load();

        // The old fastLeafDecay switch carries over to breakLeavesWithTrees.
        assertFalse(ModConfig.breakLeavesWithTrees);
        // The old difficulty keys become custom mode with HARD's values: durability multiplier 6
        // and block limit 16.
        assertEquals(ModConfig.DifficultyControlMode.CUSTOM, ModConfig.difficultyControlMode);
        assertEquals(6, ModConfig.customDurabilityMultiplier);
        assertEquals(16, ModConfig.customBlockLimit);
        // 9 is clamped down to 2 and -3 up to 0.
        assertEquals(2, ModConfig.shovelRadius);
        assertEquals(0, ModConfig.toolDurabilityReserve);
        // The four separate custom-block keys become one CustomEntry.
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(0);
        assertEquals("minecraft:gravel", entry.blockId);
        assertEquals(7, entry.count);
        assertEquals("SHOVEL", entry.toolType);
        assertTrue(entry.enabled);
    }

    @Test
    void settingsTravelAsTextAndOlderFormatsStillRead() {
        ModConfig.mixedOreMiningEnabled = true;
        ModConfig.customEntries.add(new ModConfig.CustomEntry("minecraft:glowstone", 4, "PICKAXE", true));
        String data = ModConfig.serializeAllSettings();
        ModConfig.mixedOreMiningEnabled = false;
        ModConfig.customEntries.clear();

        // Restores what was cleared, so the text carried every field that was changed.
        ModConfig.deserializeAllSettings(data, false);
        assertTrue(ModConfig.mixedOreMiningEnabled);
        assertEquals("minecraft:glowstone", ModConfig.customEntries.get(0).blockId);

        // The one-argument overload reads an older eight-field line. With it, EASY gives custom
        // mode with multiplier 2 and the MAX_BLOCKS limit, and the custom entries read back just
        // before are cleared.
        ModConfig.deserializeAllSettings("true|false|true|false|EASY|true|false|true\n");
        assertFalse(ModConfig.isOreEnabled);
        assertEquals(ModConfig.DifficultyControlMode.CUSTOM, ModConfig.difficultyControlMode);
        assertEquals(2, ModConfig.customDurabilityMultiplier);
        assertEquals(ModConfig.MAX_BLOCKS, ModConfig.customBlockLimit);
        assertTrue(ModConfig.focusedDropsEnabled);
        assertTrue(ModConfig.customEntries.isEmpty());
    }
}
