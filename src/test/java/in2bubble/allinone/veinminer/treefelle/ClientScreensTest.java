/*
 * Drives the mod's screens through TestGame helpers that click buttons and fields by their visible
 * labels and type text into the focused field. Each test then checks ModConfig's static fields
 * and, where it matters, the saved config file, so it shows that a change was both applied and
 * persisted. The screens are opened three ways: from the pause menu, directly as
 * ModSettingsScreen, and through the mods-list factory.
 */
package in2bubble.allinone.veinminer.treefelle;

import static in2bubble.allinone.veinminer.treefelle.TestGame.backspace;
import static in2bubble.allinone.veinminer.treefelle.TestGame.click;
import static in2bubble.allinone.veinminer.treefelle.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModMenuAdvancedScreen;
import in2bubble.allinone.veinminer.treefelle.client.gui.ModSettingsScreen;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

class ClientScreensTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    /**
     * Builds the screen through the registered IConfigScreenFactory with no parent screen, as the
     * mods list would.
     */
    private static void openModsListConfigScreen() {
        MINECRAFT.setScreen(TestGame.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(TestGame.CONTAINER, null));
    }

    @Test
    void pauseMenuButtonOpensTheSettingsScreenWhoseTogglesSaveTheConfig() {
        TestGame.singleplayer();
        PauseScreen pause = new PauseScreen(true);
        MINECRAFT.setScreen(pause);

        click("All-in-One Options");
        assertInstanceOf(ModSettingsScreen.class, MINECRAFT.screen);
        // The default true is flipped to false, and the file is written at once, not on close.
        click("Tree Feller");

        assertFalse(ModConfig.isTreeEnabled);
        assertTrue(TestGame.configFile().contains("treeEnabled=false"));
        click("Settings");
        click("Focused Drops");
        assertTrue(ModConfig.focusedDropsEnabled);
        click("Done");
        // Done returns to the pause screen that opened the settings.
        assertEquals(pause, MINECRAFT.screen);
    }

    @Test
    void customBlockIsFoundAddedCountedToggledAndDeleted() {
        TestGame.singleplayer();
        MINECRAFT.setScreen(new ModSettingsScreen(null));
        click("Custom Block Manager");
        click("Type a block name...");
        // Typing part of a name lists matching blocks; clicking "gravel" adds a rule with defaults
        // of SHOVEL and count 5.
        type("grav");
        click("gravel");

        assertEquals(1, ModConfig.customEntries.size());
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(0);
        assertEquals("minecraft:gravel", entry.blockId);
        assertEquals("SHOVEL", entry.toolType);
        assertEquals(5, entry.count);
        // In the saved file the colon of the block id is escaped with a backslash.
        assertTrue(TestGame.configFile().contains("custom.0.blockId=minecraft\\:gravel"));

        click("+");
        assertEquals(6, ModConfig.customEntries.get(0).count);
        // The toggle's label is its current state, so "ON" is clicked to switch the rule off.
        click("ON");
        assertFalse(ModConfig.customEntries.get(0).enabled);
        click("Del");
        assertTrue(ModConfig.customEntries.isEmpty());
        assertTrue(TestGame.configFile().contains("custom.count=0"));
    }

    @Test
    void modsListScreenChangesStartModeShovelSizeAndReserve() {
        TestGame.singleplayer();
        openModsListConfigScreen();
        assertInstanceOf(ModMenuAdvancedScreen.class, MINECRAFT.screen);

        click("Start Mode");
        assertEquals(ModConfig.ActivationMode.ALWAYS_ACTIVE, ModConfig.activationTriggerMode);
        // The dropdown shows the current size. Picking 5 x 5 stores radius 2, because the side is
        // 2r+1.
        click("3x3 v");
        click("5 x 5");
        assertEquals(2, ModConfig.shovelRadius);
        // The reserve opens at 0, and + raises it to 1. Clicking the field now labelled "1" and
        // typing "2" appends the digit, giving 12.
        click("0 v");
        click("+");
        assertEquals(1, ModConfig.toolDurabilityReserve);
        click("1");
        type("2");
        assertEquals(12, ModConfig.toolDurabilityReserve);
        click("Effects & Utility");
        click("Break Tree Leaves");
        assertFalse(ModConfig.breakLeavesWithTrees);
        assertTrue(TestGame.configFile().contains("breakLeavesWithTrees=false"));
        assertTrue(TestGame.configFile().contains("shovelRadius=2"));
    }

    @Test
    void typedLimitsAndCountsInTheTeensAreKept() {
        TestGame.singleplayer();
        // CUSTOM mode shows the editable chain limit field, which starts at 64.
        ModConfig.difficultyControlMode = ModConfig.DifficultyControlMode.CUSTOM;
        ModConfig.customEntries.add(new ModConfig.CustomEntry("minecraft:gravel", 5, "SHOVEL", true));
        MINECRAFT.setScreen(new ModSettingsScreen(null));
        click("Custom Block Manager");
        // Each field is cleared by backspace and retyped, so a two-digit value from 10 to 19 must
        // survive its first typed digit.
        click("5");
        backspace(1);
        type("12");
        assertEquals(12, ModConfig.customEntries.get(0).count);
        click("64");
        backspace(2);
        type("16");
        assertEquals(16, ModConfig.customBlockLimit);

        // The count is reset so the second screen's field shows "5" again and the same edit can be
        // repeated.
        ModConfig.customEntries.get(0).count = 5;
        openModsListConfigScreen();
        click("Custom Blocks");
        click("5");
        backspace(1);
        type("14");
        assertEquals(14, ModConfig.customEntries.get(0).count);
        click("16");
        backspace(2);
        type("18");
        assertEquals(18, ModConfig.customBlockLimit);
    }

    @Test
    void playerWhoMayNotEditChangesNothing() {
        // A dedicated server where this player may not configure: every click below must leave the
        // defaults unchanged.
        TestGame.dedicated(false);
        openModsListConfigScreen();
        click("Tree Feller");
        click("Start Mode");
        MINECRAFT.setScreen(new ModSettingsScreen(null));
        click("Vein Miner");

        assertTrue(ModConfig.isTreeEnabled);
        assertTrue(ModConfig.isOreEnabled);
        assertEquals(ModConfig.ActivationMode.SNEAK_KEY, ModConfig.activationTriggerMode);
    }
}
