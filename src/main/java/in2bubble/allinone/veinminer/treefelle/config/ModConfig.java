/*
 * Holds the vein-mining settings as public static fields that other code reads and writes
 * directly. load resets every field to its default, overlays values from a properties file in the
 * loader's config directory (clamping numbers to the MIN/MAX constants and migrating older keys),
 * and writes a default file when none exists. save writes the same keys back. serializeAllSettings
 * and deserializeAllSettings turn the settings into a two-line text form and back; both depend on
 * one fixed field order, and deserialization still accepts two older layouts. The two getters give
 * the durability cost and the chain limit, either from the custom values or from the world's
 * difficulty.
 */
package in2bubble.allinone.veinminer.treefelle.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("veinminer/config");
    /**
     * The path is resolved when the class is first initialised, so the loader's config directory
     * must already be available by then.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("veinminer.properties");

    /**
     * save writes these keys and load reads them; renaming a key makes existing files fall back to
     * the default for that setting.
     */
    private static final String TREE_KEY = "treeEnabled";
    private static final String ORE_KEY = "oreEnabled";
    private static final String SHOVEL_KEY = "shovelEnabled";
    private static final String TOOL_PROTECTION_KEY = "toolProtectionEnabled";
    private static final String FOCUSED_DROPS_KEY = "focusedDropsEnabled";
    private static final String MOD_SOUNDS_KEY = "modBreakSoundsEnabled";
    private static final String SAKURA_ANIMATION_KEY = "sakuraFallAnimationEnabled";
    private static final String DIFFICULTY_MODE_KEY = "customDifficultyMode";
    private static final String CUSTOM_DURABILITY_KEY = "customDurabilityMultiplier";
    private static final String CUSTOM_BLOCK_LIMIT_KEY = "customBlockLimit";
    private static final String ACTIVATION_MODE_KEY = "activationTriggerMode";
    private static final String MIXED_ORES_KEY = "mixedOreMiningEnabled";
    private static final String BREAK_LEAVES_KEY = "breakLeavesWithTrees";
    private static final String LOW_DURABILITY_SOUND_KEY = "lowDurabilityWarningSound";
    private static final String TOOL_RESERVE_KEY = "toolDurabilityReserve";
    private static final String SHOVEL_RADIUS_KEY = "shovelRadius";

    /**
     * next() flips between the two values, so calling it twice returns the starting value.
     */
    public enum DifficultyControlMode {
        DYNAMIC, CUSTOM;
        public DifficultyControlMode next() { return this == DYNAMIC ? CUSTOM : DYNAMIC; }
    }

    public enum ActivationMode {
        SNEAK_KEY, ALWAYS_ACTIVE;
        public ActivationMode next() { return this == SNEAK_KEY ? ALWAYS_ACTIVE : SNEAK_KEY; }
    }

    /**
     * These initial values repeat the ones in resetToDefaults; the two places have to be kept in
     * step.
     */
    public static boolean isTreeEnabled = true;
    public static boolean isOreEnabled = true;
    public static boolean isShovelEnabled = true;
    public static boolean toolProtectionEnabled = true;
    public static boolean focusedDropsEnabled = false;
    public static boolean modBreakSoundsEnabled = true;
    public static boolean sakuraFallAnimationEnabled = true;
    public static DifficultyControlMode difficultyControlMode = DifficultyControlMode.DYNAMIC;
    public static int customDurabilityMultiplier = 1;
    public static int customBlockLimit = 64;
    public static ActivationMode activationTriggerMode = ActivationMode.SNEAK_KEY;
    public static boolean mixedOreMiningEnabled = false;
    public static boolean breakLeavesWithTrees = true;
    public static boolean lowDurabilityWarningSound = false;
    public static int toolDurabilityReserve = 0;
    public static int shovelRadius = 1;

    /**
     * MAX_BLOCKS is the largest chain size and also caps custom entry counts in load and in
     * getCustomBlockMaxChainBreakLimit.
     */
    public static final int MAX_BLOCKS = 64;
    public static final int MIN_CUSTOM_DURABILITY = 1;
    public static final int MAX_CUSTOM_DURABILITY = 10;
    public static final int MIN_CUSTOM_BLOCK_LIMIT = 2;
    public static final int MAX_CUSTOM_BLOCK_LIMIT = MAX_BLOCKS;
    public static final int MIN_TOOL_DURABILITY_RESERVE = 0;
    public static final int MAX_TOOL_DURABILITY_RESERVE = 20;
    public static final int MIN_SHOVEL_RADIUS = 0;
    public static final int MAX_SHOVEL_RADIUS = 2;

    /** Custom block entry for adding any block to vein mining */
    public static class CustomEntry {
        /**
         * blockId and toolType must not contain ',' or ';', because the serialized form uses them
         * as separators and deserializeAllSettings skips any entry that splits into other than
         * four fields.
         */
        public String blockId;
        public int count;
        public String toolType;
        public boolean enabled;

        /**
         * load starts each row from these values and then overwrites the fields that are present
         * in the file.
         */
        public CustomEntry() {
            this.blockId = "";
            this.count = 5;
            this.toolType = "PICKAXE";
            this.enabled = true;
        }

        public CustomEntry(String blockId, int count, String toolType, boolean enabled) {
            this.blockId = blockId;
            this.count = count;
            this.toolType = toolType;
            this.enabled = enabled;
        }
    }

    /**
     * The list is shared mutable state; load, resetToDefaults and deserializeAllSettings replace
     * its contents, and clampCustomEntryCounts edits counts in place.
     */
    public static final List<CustomEntry> customEntries = new ArrayList<>();

    private ModConfig() {
    }

    public static synchronized void load() {
        // Resetting first means that keys missing from the file keep their defaults and that no
        // entries from an earlier load remain.
        resetToDefaults();
        // When no file exists, the freshly reset defaults are written out and nothing is read.
        if (!Files.exists(CONFIG_PATH)) { save(); return; }
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            p.load(reader);
            isTreeEnabled = readBoolean(p, TREE_KEY, true);
            isOreEnabled = readBoolean(p, ORE_KEY, true);
            isShovelEnabled = readBoolean(p, SHOVEL_KEY, true);
            toolProtectionEnabled = readBoolean(p, TOOL_PROTECTION_KEY, true);
            focusedDropsEnabled = readBoolean(p, FOCUSED_DROPS_KEY, false);
            modBreakSoundsEnabled = readBoolean(p, MOD_SOUNDS_KEY, true);
            sakuraFallAnimationEnabled = readBoolean(p, SAKURA_ANIMATION_KEY, true);
            difficultyControlMode = readDifficultyControlMode(p.getProperty(DIFFICULTY_MODE_KEY));
            customDurabilityMultiplier = readInt(p, CUSTOM_DURABILITY_KEY, 1, MIN_CUSTOM_DURABILITY, MAX_CUSTOM_DURABILITY);
            customBlockLimit = readInt(p, CUSTOM_BLOCK_LIMIT_KEY, MAX_BLOCKS, MIN_CUSTOM_BLOCK_LIMIT, MAX_CUSTOM_BLOCK_LIMIT);
            activationTriggerMode = readActivationMode(p.getProperty(ACTIVATION_MODE_KEY));
            mixedOreMiningEnabled = readBoolean(p, MIXED_ORES_KEY, false);
            // If the new key is absent, the older "fastLeafDecay" key is used, and true is used
            // when that is absent as well.
            breakLeavesWithTrees = readBoolean(p, BREAK_LEAVES_KEY, readBoolean(p, "fastLeafDecay", true));
            lowDurabilityWarningSound = readBoolean(p, LOW_DURABILITY_SOUND_KEY, false);
            toolDurabilityReserve = readInt(p, TOOL_RESERVE_KEY, 0, MIN_TOOL_DURABILITY_RESERVE, MAX_TOOL_DURABILITY_RESERVE);
            shovelRadius = readInt(p, SHOVEL_RADIUS_KEY, 1, MIN_SHOVEL_RADIUS, MAX_SHOVEL_RADIUS);
            // This runs after the three difficulty fields are read and, when the file has no
            // customDifficultyMode key, overwrites them from the older keys.
            migrateLegacyDifficultyIfNeeded(p);

            // Load custom entries
            int count = readInt(p, "custom.count", 0, 0, 200);
            customEntries.clear();
            // The count is clamped to 0..200. Rows whose blockId is empty are skipped, so file
            // indices can have gaps, but the list stays compact and save renumbers it from 0.
            for (int i = 0; i < count; i++) {
                String id = p.getProperty("custom." + i + ".blockId", "");
                if (!id.isEmpty()) {
                    CustomEntry e = new CustomEntry();
                    e.blockId = id;
                    // The count is clamped to 2..64; a non-numeric value gives 5.
                    e.count = readInt(p, "custom." + i + ".count", 5, MIN_CUSTOM_BLOCK_LIMIT, MAX_BLOCKS);
                    e.toolType = p.getProperty("custom." + i + ".toolType", "PICKAXE");
                    e.enabled = readBoolean(p, "custom." + i + ".enabled", true);
                    customEntries.add(e);
                }
            }
            // Migrate from old single custom block if needed
            if (customEntries.isEmpty()) {
                // The single-entry keys are consulted only when no new-format entry was loaded.
                // Unlike new rows, the enabled flag here defaults to false.
                String oldId = p.getProperty("customBlockId", "");
                if (!oldId.isEmpty()) {
                    CustomEntry e = new CustomEntry();
                    e.blockId = oldId;
                    e.count = readInt(p, "customBlockCount", 5, MIN_CUSTOM_BLOCK_LIMIT, MAX_BLOCKS);
                    e.toolType = p.getProperty("customToolType", "PICKAXE");
                    e.enabled = readBoolean(p, "customBlockEnabled", false);
                    customEntries.add(e);
                }
            }
        } catch (IOException exception) {
            // If reading the file fails, any field not yet assigned keeps its reset default, so a
            // failed p.load leaves every setting at its default.
            LOGGER.error("Failed to load VeinMiner config from {}", CONFIG_PATH, exception);
        }
    }

    /**
     * Writes every field plus one numbered group of four keys per custom entry, so the file is
     * always a full snapshot and stale rows beyond the current size vanish.
     */
    public static synchronized void save() {
        Properties p = new Properties();
        p.setProperty(TREE_KEY, Boolean.toString(isTreeEnabled));
        p.setProperty(ORE_KEY, Boolean.toString(isOreEnabled));
        p.setProperty(SHOVEL_KEY, Boolean.toString(isShovelEnabled));
        p.setProperty(TOOL_PROTECTION_KEY, Boolean.toString(toolProtectionEnabled));
        p.setProperty(FOCUSED_DROPS_KEY, Boolean.toString(focusedDropsEnabled));
        p.setProperty(MOD_SOUNDS_KEY, Boolean.toString(modBreakSoundsEnabled));
        p.setProperty(SAKURA_ANIMATION_KEY, Boolean.toString(sakuraFallAnimationEnabled));
        p.setProperty(DIFFICULTY_MODE_KEY, difficultyControlMode.name());
        p.setProperty(CUSTOM_DURABILITY_KEY, Integer.toString(customDurabilityMultiplier));
        p.setProperty(CUSTOM_BLOCK_LIMIT_KEY, Integer.toString(customBlockLimit));
        p.setProperty(ACTIVATION_MODE_KEY, activationTriggerMode.name());
        p.setProperty(MIXED_ORES_KEY, Boolean.toString(mixedOreMiningEnabled));
        p.setProperty(BREAK_LEAVES_KEY, Boolean.toString(breakLeavesWithTrees));
        p.setProperty(LOW_DURABILITY_SOUND_KEY, Boolean.toString(lowDurabilityWarningSound));
        p.setProperty(TOOL_RESERVE_KEY, Integer.toString(toolDurabilityReserve));
        p.setProperty(SHOVEL_RADIUS_KEY, Integer.toString(shovelRadius));
        // Save custom entries
        p.setProperty("custom.count", Integer.toString(customEntries.size()));
        for (int i = 0; i < customEntries.size(); i++) {
            CustomEntry e = customEntries.get(i);
            // A null blockId is written as empty, which load then skips, so such an entry does not
            // survive a save and reload.
            p.setProperty("custom." + i + ".blockId", e.blockId != null ? e.blockId : "");
            p.setProperty("custom." + i + ".count", Integer.toString(e.count));
            p.setProperty("custom." + i + ".toolType", e.toolType != null ? e.toolType : "PICKAXE");
            p.setProperty("custom." + i + ".enabled", Boolean.toString(e.enabled));
        }

        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // TRUNCATE_EXISTING keeps leftover bytes from a longer earlier file from trailing the
            // new content.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                p.store(writer, "VeinMiner settings");
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to save VeinMiner config to {}", CONFIG_PATH, exception);
        }
    }
    
    /**
     * Line one holds sixteen '|'-separated fields in an order that deserializeAllSettings reads by
     * index: indexes 0–2 are the three feature toggles, 3 the mode name, 4 durability, 5 the block
     * limit, and 6–15 the rest. Line two holds the entries as "id,count,tool,enabled;" (e.g.
     * "minecraft:stone,5,PICKAXE,true;"). New fields must be appended at the end to stay readable
     * by the index checks.
     */
    public static String serializeAllSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append(isTreeEnabled).append("|")
                .append(isOreEnabled).append("|")
                .append(isShovelEnabled).append("|")
                .append(difficultyControlMode.name()).append("|")
                .append(customDurabilityMultiplier).append("|")
                .append(customBlockLimit).append("|")
                .append(focusedDropsEnabled).append("|")
                .append(modBreakSoundsEnabled).append("|")
                .append(sakuraFallAnimationEnabled).append("|")
                .append(toolProtectionEnabled).append("|")
                .append(activationTriggerMode.name()).append("|")
                .append(mixedOreMiningEnabled).append("|")
                .append(breakLeavesWithTrees).append("|")
                .append(lowDurabilityWarningSound).append("|")
                .append(toolDurabilityReserve).append("|")
                .append(shovelRadius).append("\n");
        for (CustomEntry e : customEntries) {
            // Entries with a null or empty blockId are left out of the string.
            if (e.blockId != null && !e.blockId.isEmpty()) {
                sb.append(e.blockId).append(",").append(e.count).append(",").append(e.toolType).append(",").append(e.enabled).append(";");
            }
        }
        return sb.toString();
    }

    public static void deserializeAllSettings(String data) {
        deserializeAllSettings(data, true);
    }

    /**
     * A null or empty string leaves every field, including the custom entries, untouched.
     */
    public static void deserializeAllSettings(String data, boolean allowDifficultySettings) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // These values are captured so that they can be put back when difficulty settings are not
        // allowed.
        DifficultyControlMode previousMode = difficultyControlMode;
        int previousDurability = customDurabilityMultiplier;
        int previousBlockLimit = customBlockLimit;

        // The limit of 2 keeps everything after the first newline together as the entry line.
        String[] lines = data.split("\n", 2);
        String[] toggles = lines[0].split("\\|");
        // With fewer than three fields, no setting is changed, but the custom entries are still
        // replaced below.
        if (toggles.length >= 3) {
            isTreeEnabled = Boolean.parseBoolean(toggles[0]);
            isOreEnabled = Boolean.parseBoolean(toggles[1]);
            isShovelEnabled = Boolean.parseBoolean(toggles[2]);

            // The current layout is recognised by index 3 holding a mode name, with at least nine
            // fields. Fields 9–15 are optional, so a 12-field string updates everything up to
            // mixedOreMiningEnabled and leaves the later fields as they were.
            if (toggles.length >= 9 && isDifficultyControlMode(toggles[3])) {
                difficultyControlMode = readDifficultyControlMode(toggles[3]);
                // clampInt keeps values in range: "99" becomes 10, and "x" falls back to 1.
                customDurabilityMultiplier = clampInt(toggles[4], 1, MIN_CUSTOM_DURABILITY, MAX_CUSTOM_DURABILITY);
                customBlockLimit = clampInt(toggles[5], MAX_BLOCKS, MIN_CUSTOM_BLOCK_LIMIT, MAX_CUSTOM_BLOCK_LIMIT);
                focusedDropsEnabled = Boolean.parseBoolean(toggles[6]);
                modBreakSoundsEnabled = Boolean.parseBoolean(toggles[7]);
                sakuraFallAnimationEnabled = Boolean.parseBoolean(toggles[8]);
                if (toggles.length >= 10) toolProtectionEnabled = Boolean.parseBoolean(toggles[9]);
                if (toggles.length >= 11) activationTriggerMode = readActivationMode(toggles[10]);
                if (toggles.length >= 12) mixedOreMiningEnabled = Boolean.parseBoolean(toggles[11]);
                if (toggles.length >= 13) breakLeavesWithTrees = Boolean.parseBoolean(toggles[12]);
                if (toggles.length >= 14) lowDurabilityWarningSound = Boolean.parseBoolean(toggles[13]);
                if (toggles.length >= 15) toolDurabilityReserve = clampInt(toggles[14], 0, MIN_TOOL_DURABILITY_RESERVE, MAX_TOOL_DURABILITY_RESERVE);
                if (toggles.length >= 16) shovelRadius = clampInt(toggles[15], 1, MIN_SHOVEL_RADIUS, MAX_SHOVEL_RADIUS);
            } else if (toggles.length >= 5) {
                // Older format: world difficulty sync flag followed by a difficulty name
                boolean oldWorldSync = Boolean.parseBoolean(toggles[3]);
                // In this layout index 3 is "true" or "false", so isDifficultyControlMode rejected
                // it, and index 4 is a difficulty name mapped through the legacy tables.
                String oldDifficulty = toggles[4];
                difficultyControlMode = oldWorldSync ? DifficultyControlMode.DYNAMIC : DifficultyControlMode.CUSTOM;
                customDurabilityMultiplier = legacyDurability(oldDifficulty);
                customBlockLimit = legacyBlockLimit(oldDifficulty);
                if (toggles.length >= 6) focusedDropsEnabled = Boolean.parseBoolean(toggles[5]);
                if (toggles.length >= 7) modBreakSoundsEnabled = Boolean.parseBoolean(toggles[6]);
                if (toggles.length >= 8) sakuraFallAnimationEnabled = Boolean.parseBoolean(toggles[7]);
            } else if (toggles.length >= 4) {
                // Oldest format: only a difficulty name
                difficultyControlMode = DifficultyControlMode.CUSTOM;
                // With exactly four fields this branch runs even when index 3 is a mode name such
                // as "DYNAMIC"; that name is unknown to the legacy tables, so it yields 4 and 32.
                customDurabilityMultiplier = legacyDurability(toggles[3]);
                customBlockLimit = legacyBlockLimit(toggles[3]);
            }
        }

        // Only the three difficulty fields are restored; every other parsed setting still takes
        // effect.
        if (!allowDifficultySettings) {
            difficultyControlMode = previousMode;
            customDurabilityMultiplier = previousDurability;
            customBlockLimit = previousBlockLimit;
        }

        // The entries are cleared unconditionally, so a string without a second line ends with an
        // empty list.
        customEntries.clear();
        if (lines.length > 1 && !lines[1].isEmpty()) {
            String[] parts = lines[1].split(";");
            for (String part : parts) {
                if (!part.isEmpty()) {
                    String[] f = part.split(",");
                    if (f.length == 4) {
                        try {
                            // A count that does not parse drops the entry silently. A count that
                            // parses is stored as given; clampCustomEntryCounts can bring it
                            // within the current limit.
                            customEntries.add(new CustomEntry(f[0], Integer.parseInt(f[1]), f[2], Boolean.parseBoolean(f[3])));
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
    }

    /**
     * An absent key returns def; any present value other than a case-insensitive "true" gives
     * false.
     */
    private static boolean readBoolean(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * The value is trimmed and clamped to min..max, so for shovelRadius "-3" becomes 0 and "7"
     * becomes 2. An unparseable value returns def without clamping.
     */
    private static int readInt(Properties p, String key, int def, int min, int max) {
        String v = p.getProperty(key);
        if (v == null) return def;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * These values match the field initialisers and are the baseline that load overlays.
     */
    private static void resetToDefaults() {
        isTreeEnabled = true;
        isOreEnabled = true;
        isShovelEnabled = true;
        toolProtectionEnabled = true;
        focusedDropsEnabled = false;
        modBreakSoundsEnabled = true;
        sakuraFallAnimationEnabled = true;
        difficultyControlMode = DifficultyControlMode.DYNAMIC;
        customDurabilityMultiplier = 1;
        customBlockLimit = MAX_BLOCKS;
        activationTriggerMode = ActivationMode.SNEAK_KEY;
        mixedOreMiningEnabled = false;
        breakLeavesWithTrees = true;
        lowDurabilityWarningSound = false;
        toolDurabilityReserve = 0;
        shovelRadius = 1;
        customEntries.clear();
    }

    /**
     * Matching is case-insensitive, and any text other than ALWAYS_ACTIVE yields SNEAK_KEY.
     */
    private static ActivationMode readActivationMode(String value) {
        if (value == null || value.isBlank()) return ActivationMode.SNEAK_KEY;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return "ALWAYS_ACTIVE".equals(normalized) ? ActivationMode.ALWAYS_ACTIVE : ActivationMode.SNEAK_KEY;
    }

    /**
     * Unknown, blank or null text falls back to DYNAMIC instead of throwing.
     */
    private static DifficultyControlMode readDifficultyControlMode(String value) {
        if (value == null || value.isBlank()) return DifficultyControlMode.DYNAMIC;
        try {
            return DifficultyControlMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return DifficultyControlMode.DYNAMIC;
        }
    }

    /**
     * deserializeAllSettings uses this to tell the current layout from older ones, in which index
     * 3 is a boolean or a difficulty name.
     */
    private static boolean isDifficultyControlMode(String value) {
        if (value == null) return false;
        try {
            DifficultyControlMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * CUSTOM returns the stored multiplier clamped to 1..10. DYNAMIC maps the world difficulty to
     * 2, 4 or 6, and a null world is treated like NORMAL (4).
     */
    public static int getCustomBlockDurabilityMultiplier(Level world) {
        if (difficultyControlMode == DifficultyControlMode.CUSTOM)
            return Math.max(MIN_CUSTOM_DURABILITY, Math.min(MAX_CUSTOM_DURABILITY, customDurabilityMultiplier));
        if (world == null) return 4;
        return switch (world.getDifficulty()) {
            case PEACEFUL, EASY -> 2;
            case NORMAL -> 4;
            case HARD -> 6;
        };
    }

    /**
     * CUSTOM clamps the stored limit to 2..64. DYNAMIC gives 64 on peaceful or easy, 32 on normal
     * and 16 on hard, and a null world gets the normal value of 32.
     */
    public static int getCustomBlockMaxChainBreakLimit(Level world) {
        if (difficultyControlMode == DifficultyControlMode.CUSTOM)
            return Math.max(MIN_CUSTOM_BLOCK_LIMIT, Math.min(MAX_BLOCKS, customBlockLimit));
        if (world == null) return 32;
        return switch (world.getDifficulty()) {
            case PEACEFUL, EASY -> MAX_BLOCKS;
            case NORMAL -> 32;
            case HARD -> 16;
        };
    }

    /**
     * Without the new key, allowWorldDifficultySync (default true) selects DYNAMIC or CUSTOM, and
     * mod_difficulty (default NORMAL) sets the two numbers, e.g. "HARD" gives 6 and 16.
     */
    private static void migrateLegacyDifficultyIfNeeded(Properties p) {
        if (p.containsKey(DIFFICULTY_MODE_KEY)) return;
        boolean oldWorldSync = readBoolean(p, "allowWorldDifficultySync", true);
        String oldDifficulty = p.getProperty("mod_difficulty", "NORMAL");
        difficultyControlMode = oldWorldSync ? DifficultyControlMode.DYNAMIC : DifficultyControlMode.CUSTOM;
        customDurabilityMultiplier = legacyDurability(oldDifficulty);
        customBlockLimit = legacyBlockLimit(oldDifficulty);
    }

    /**
     * Any name other than peaceful, easy or hard, including null or empty, gets the normal value
     * of 4, matching the DYNAMIC mapping in getCustomBlockDurabilityMultiplier.
     */
    private static int legacyDurability(String difficulty) {
        return switch (difficulty == null ? "" : difficulty.trim().toUpperCase(Locale.ROOT)) {
            case "PEACEFUL", "EASY" -> 2;
            case "HARD" -> 6;
            default -> 4;
        };
    }

    /**
     * The values match getCustomBlockMaxChainBreakLimit's DYNAMIC table, with unknown names
     * treated as normal (32).
     */
    private static int legacyBlockLimit(String difficulty) {
        return switch (difficulty == null ? "" : difficulty.trim().toUpperCase(Locale.ROOT)) {
            case "PEACEFUL", "EASY" -> MAX_BLOCKS;
            case "HARD" -> 16;
            default -> 32;
        };
    }

    /**
     * Catching RuntimeException covers both a null value (whose trim throws) and a
     * NumberFormatException, and either one returns def.
     */
    private static int clampInt(String value, int def, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /**
     * Clamps each entry to 2..the current effective limit and reports whether anything changed.
     * For example, in a DYNAMIC hard world the limit is 16, so a count of 40 becomes 16 and a
     * count of 1 becomes 2.
     */
    public static boolean clampCustomEntryCounts(Level world) {
        int limit = getCustomBlockMaxChainBreakLimit(world);
        boolean changed = false;
        for (CustomEntry entry : customEntries) {
            int clamped = Math.max(MIN_CUSTOM_BLOCK_LIMIT, Math.min(limit, entry.count));
            if (entry.count != clamped) {
                entry.count = clamped;
                changed = true;
            }
        }
        return changed;
    }
}
