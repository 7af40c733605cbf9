/*
 * Plays real breaks in a TestGame world and checks the outcome of each chain rule: which blocks
 * turn to air, which items drop, how much the tool wears, and which messages, sounds and
 * experience follow. breakWith breaks one position with a given stack and returns that stack, so
 * its damage can be read afterwards. The players start crouching, so chains run unless a test says
 * otherwise. The tree, drops and standing helpers build the scene and count results; each test
 * changes ModConfig fields mid-way to compare settings.
 */
package in2bubble.allinone.veinminer.treefelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.PlayerPlacedLogTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class NeoForgeGameplayEventsTest {
    /**
     * A box large enough that every item spawned by these small scenes is counted.
     */
    private static final AABB EVERYWHERE = new AABB(-500, -500, -500, 500, 500, 500);

    /** A trunk (0,1..5,0) with a branch at (1,3,0) and 3x3 leaves on top; returns the number of logs. */
    private static int tree(TestGame game) {
        for (int y = 1; y <= 5; y++) {
            game.put(0, y, 0, Blocks.OAK_LOG);
        }
        game.put(1, 3, 0, Blocks.OAK_LOG);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                game.put(x, 6, z, Blocks.OAK_LEAVES);
            }
        }
        return 6;
    }

    /**
     * Sums stack counts per item id, so three single raw_iron drops read as raw_iron=3.
     */
    private static Map<String, Integer> drops(TestGame game) {
        Map<String, Integer> drops = new TreeMap<>();
        for (ItemEntity item : game.level.getEntitiesOfClass(ItemEntity.class, EVERYWHERE)) {
            drops.merge(item.getItem().getItem().toString(), item.getItem().getCount(), Integer::sum);
        }
        return drops;
    }

    /**
     * Counts the non-air cells of one x-z rectangle at height y.
     */
    private static int standing(TestGame game, int minX, int maxX, int y, int minZ, int maxZ) {
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                count += game.isAir(x, y, z) ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    void crouchingAxeFellsTheTreeWithLeavesButLeavesThePlayerPlacedLog() {
        TestGame game = TestGame.singleplayer();
        tree(game);
        BlockPos placed = new BlockPos(0, 3, 0);
        // Replaces the natural log at y=3 with a marked one, splitting the trunk.
        game.player.gameMode.placeBlock(placed, Blocks.OAK_LOG.defaultBlockState());

        // Five natural logs fall through diagonal links around the placed log, costing 5
        // durability. All 9 leaves go with them at no cost.
        ItemStack axe = game.breakWith(new ItemStack(Items.IRON_AXE), new BlockPos(0, 1, 0));

        for (int y = 1; y <= 5; y++) {
            assertEquals(y != 3, game.isAir(0, y, 0), "trunk at y=" + y);
        }
        assertTrue(game.isAir(1, 3, 0));
        assertEquals(0, standing(game, -1, 1, 6, -1, 1));
        assertEquals(5, axe.getDamageValue(), "one durability per log, none for leaves");
        assertEquals(Map.of("minecraft:oak_log", 5), drops(game));
        assertTrue(PlayerPlacedLogTracker.isPlayerPlaced(game.level, placed));
    }

    @Test
    void breakingAPlayerPlacedLogStartsNoChainAndUnmarksIt() {
        TestGame game = TestGame.singleplayer();
        tree(game);
        BlockPos placed = new BlockPos(0, 3, 0);
        game.player.gameMode.placeBlock(placed, Blocks.OAK_LOG.defaultBlockState());

        // Breaking the placed log starts no chain. Only that block goes, and its mark is removed.
        game.breakWith(new ItemStack(Items.IRON_AXE), placed);

        assertTrue(game.isAir(0, 3, 0));
        assertFalse(game.isAir(0, 2, 0));
        assertFalse(game.isAir(0, 4, 0));
        assertFalse(PlayerPlacedLogTracker.isPlayerPlaced(game.level, placed));
    }

    @Test
    void placedLogMarksAreKeptInTheLevelsSavedData() {
        TestGame game = TestGame.singleplayer();
        BlockPos placed = new BlockPos(4, 1, 4);
        Map<String, CompoundTag> disk = new HashMap<>();
        // Both levels share one map standing in for disk, so the reloaded level reads exactly what
        // save wrote.
        DimensionDataStorage storage = new DimensionDataStorage(disk);
        ServerLevel before = new ServerLevel(game.server, storage);
        PlayerPlacedLogTracker.mark(before, placed);
        storage.save();

        ServerLevel reloaded = new ServerLevel(game.server, new DimensionDataStorage(disk));
        assertTrue(PlayerPlacedLogTracker.isPlayerPlaced(reloaded, placed));
        assertFalse(PlayerPlacedLogTracker.isPlayerPlaced(reloaded, placed.above()));
    }

    @Test
    void treeRulesLeavesSettingAndBlockLimit() {
        TestGame game = TestGame.singleplayer();
        ModConfig.breakLeavesWithTrees = false;
        tree(game);
        game.breakWith(new ItemStack(Items.IRON_AXE), new BlockPos(0, 1, 0));
        assertTrue(game.isAir(0, 5, 0));
        // With leaves off, all 9 leaves stay even though the top log is gone.
        assertEquals(9, standing(game, -1, 1, 6, -1, 1));

        // A 100-log column; exactly MAX_BLOCKS logs fall, so the cap must cut it short.
        for (int y = 10; y < 110; y++) {
            game.put(5, y, 5, Blocks.BIRCH_LOG);
        }
        game.breakWith(new ItemStack(Items.IRON_AXE), new BlockPos(5, 10, 5));
        int felled = 0;
        for (int y = 10; y < 110; y++) {
            felled += game.isAir(5, y, 5) ? 1 : 0;
        }
        assertEquals(ModConfig.MAX_BLOCKS, felled);
    }

    @Test
    void crouchingPickaxeMinesTheVeinOfOneOreKindUnlessMixed() {
        TestGame game = TestGame.singleplayer();
        BlockPos start = game.put(0, 1, 0, Blocks.IRON_ORE);
        game.put(1, 1, 0, Blocks.IRON_ORE);
        // The deepslate ore touches (1,1,0) only at a corner and shares the iron_ores tag. The
        // coal touches it but has another tag.
        game.put(2, 2, 1, Blocks.DEEPSLATE_IRON_ORE);
        game.put(3, 2, 1, Blocks.COAL_ORE);

        ItemStack pickaxe = game.breakWith(new ItemStack(Items.IRON_PICKAXE), start);

        assertTrue(game.isAir(0, 1, 0) && game.isAir(1, 1, 0) && game.isAir(2, 2, 1));
        assertFalse(game.isAir(3, 2, 1), "coal is another kind of ore");
        assertEquals(Map.of("minecraft:raw_iron", 3), drops(game));
        assertEquals(3, pickaxe.getDamageValue());

        // Breaking iron again at the corner now pulls in the neighbouring coal.
        ModConfig.mixedOreMiningEnabled = true;
        game.put(2, 2, 1, Blocks.IRON_ORE);
        game.breakWith(new ItemStack(Items.IRON_PICKAXE), new BlockPos(2, 2, 1));
        assertTrue(game.isAir(3, 2, 1));
    }

    @Test
    void crouchingShovelDigsAFlatAreaFacingThePlayer() {
        TestGame game = TestGame.singleplayer();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                game.put(x, 0, z, Blocks.DIRT);
            }
        }
        // A pitch of 80 degrees looks steeply down, so the area lies flat: 9 cells at radius 1,
        // then 25 at radius 2, out of the 49-block floor.
        game.player.setXRot(80.0F);
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(0, 0, 0));
        assertEquals(49 - 9, standing(game, -3, 3, 0, -3, 3));
        assertEquals(0, standing(game, -1, 1, 0, -1, 1));

        ModConfig.shovelRadius = 2;
        game.put(0, 0, 0, Blocks.DIRT);
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(0, 0, 0));
        assertEquals(49 - 25, standing(game, -3, 3, 0, -3, 3));

        // Looking straight ahead along z, the area stands upright across the view: x and y.
        ModConfig.shovelRadius = 1;
        game.player.setXRot(0.0F);
        for (int x = 9; x <= 11; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = 0; z <= 1; z++) {
                    game.put(x, y, z, Blocks.SAND);
                }
            }
        }
        // The area covers x 9..11 and y 0..2 in the z=0 layer only. The z=1 layer behind it stays.
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(10, 1, 0));
        for (int y = 0; y <= 2; y++) {
            assertEquals(0, standing(game, 9, 11, y, 0, 0));
            assertEquals(3, standing(game, 9, 11, y, 1, 1));
        }

        // Looking along x, it stands across y and z.
        game.player.setYRot(-90.0F);
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(10, 1, 1));
        for (int y = 0; y <= 2; y++) {
            assertEquals(2, standing(game, 9, 11, y, 1, 1), "only x=10 is dug at y=" + y);
        }

        ModConfig.shovelRadius = 0;
        // Radius 0 gives no area; one ordinary break leaves 5 of the 6 remaining sand blocks.
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(9, 1, 1));
        assertEquals(5, standing(game, 9, 11, 0, 1, 1) + standing(game, 9, 11, 1, 1, 1) + standing(game, 9, 11, 2, 1, 1));
    }

    @Test
    void customRuleChainsItsBlockWithDifficultyCostAndLimit() {
        TestGame game = TestGame.singleplayer();
        ModConfig.customEntries.add(new ModConfig.CustomEntry("minecraft:glowstone", 5, "PICKAXE", true));
        for (int x = 0; x < 10; x++) {
            game.put(x, 1, 0, Blocks.GLOWSTONE);
        }

        // Five of ten glowstone break, each wearing the pickaxe by 4, the Normal-difficulty
        // multiplier: 20 in all.
        ItemStack pickaxe = game.breakWith(new ItemStack(Items.IRON_PICKAXE), new BlockPos(0, 1, 0));
        assertEquals(5, standing(game, 0, 9, 1, 0, 0), "entry count 5");
        assertEquals(5 * 4, pickaxe.getDamageValue(), "Normal difficulty costs 4 per block");

        ModConfig.difficultyControlMode = ModConfig.DifficultyControlMode.CUSTOM;
        ModConfig.customBlockLimit = 3;
        ModConfig.customDurabilityMultiplier = 2;
        // From x=5 the cap is min(5, 3) = 3, so x=5..7 go and only x=8 and x=9 stand. The cost is
        // 3 blocks times 2.
        pickaxe = game.breakWith(new ItemStack(Items.IRON_PICKAXE), new BlockPos(5, 1, 0));
        assertEquals(2, standing(game, 0, 9, 1, 0, 0), "custom chain limit 3");
        assertEquals(3 * 2, pickaxe.getDamageValue());

        ModConfig.difficultyControlMode = ModConfig.DifficultyControlMode.DYNAMIC;
        game.level.setDifficulty(Difficulty.HARD);
        assertEquals(6, ModConfig.getCustomBlockDurabilityMultiplier(game.level));
        assertEquals(16, ModConfig.getCustomBlockMaxChainBreakLimit(game.level));
    }

    @Test
    void customRuleNeedsItsToolAndMustBeEnabled() {
        TestGame game = TestGame.singleplayer();
        ModConfig.CustomEntry entry = new ModConfig.CustomEntry("minecraft:gravel", 8, "SHOVEL", true);
        ModConfig.customEntries.add(entry);
        for (int x = 0; x < 6; x++) {
            game.put(x, 1, 0, Blocks.GRAVEL);
        }

        // The rule asks for a shovel, so the pickaxe makes an ordinary single break.
        game.breakWith(new ItemStack(Items.IRON_PICKAXE), new BlockPos(0, 1, 0));
        assertEquals(5, standing(game, 0, 5, 1, 0, 0), "a pickaxe breaks only the one block");

        entry.enabled = false;
        game.player.setXRot(80.0F);
        game.breakWith(new ItemStack(Items.IRON_SHOVEL), new BlockPos(1, 1, 0));
        // Breaking (1,1,0) flat clears x=0..2 of the row, leaving x=3..5.
        assertEquals(3, standing(game, 0, 5, 1, 0, 0), "disabled: the built-in 3x3 shovel area instead");
    }

    @Test
    void toolProtectionBlocksAChainThatWouldBreakTheTool() {
        TestGame game = TestGame.singleplayer();
        tree(game);
        ItemStack axe = new ItemStack(Items.IRON_AXE);
        // Two uses left cannot cover six logs, so the whole chain and the struck block are
        // refused.
        axe.setDamageValue(axe.getMaxDamage() - 2);

        game.breakWith(axe, new BlockPos(0, 1, 0));

        assertFalse(game.isAir(0, 1, 0), "the break itself is cancelled");
        assertEquals(axe.getMaxDamage() - 2, axe.getDamageValue());
        assertEquals("Tool durability too low - chain break blocked!", game.player.shownMessages.get(0).getString());
        assertFalse(game.level.playedSounds.contains(SoundEvents.ITEM_BREAK));

        ModConfig.lowDurabilityWarningSound = true;
        ModConfig.toolDurabilityReserve = 5;
        // Seven uses left would fall to 1 after six logs, under the reserve of 5, so it is refused
        // again, now with the warning sound.
        axe.setDamageValue(axe.getMaxDamage() - 7);
        game.breakWith(axe, new BlockPos(0, 1, 0));
        assertFalse(game.isAir(0, 1, 0));
        assertTrue(game.level.playedSounds.contains(SoundEvents.ITEM_BREAK));

        // With tree felling off, the check no longer applies and the log breaks on its own.
        ModConfig.isTreeEnabled = false;
        game.breakWith(axe, new BlockPos(0, 1, 0));
        assertTrue(game.isAir(0, 1, 0), "no chain would run, so the ordinary break goes on");
        assertFalse(game.isAir(0, 2, 0));
    }

    @Test
    void chainStopsBeforeTheToolBreaksAndUnbreakableToolsAreNotProtected() {
        TestGame game = TestGame.singleplayer();
        int logs = tree(game);
        ItemStack axe = new ItemStack(Items.IRON_AXE);
        // Four uses left: the chain stops with 1 remaining after three logs. Breadth-first order
        // from the base takes y=1, y=2 and y=3 before the branch, so y=4 stands.
        axe.setDamageValue(axe.getMaxDamage() - 4);

        game.breakWith(axe, new BlockPos(0, 1, 0));

        assertFalse(axe.isEmpty());
        assertEquals(1, axe.getMaxDamage() - axe.getDamageValue());
        assertEquals(3, drops(game).get("minecraft:oak_log"));
        assertFalse(game.isAir(0, 4, 0));

        ItemStack unbreakable = new ItemStack(Items.IRON_AXE);
        unbreakable.setDamageValue(unbreakable.getMaxDamage() - 1);
        unbreakable.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        // An unbreakable axe at 1 use left still fells the last three logs, bringing the drops to
        // all six.
        game.breakWith(unbreakable, new BlockPos(0, 4, 0));
        assertTrue(game.isAir(0, 5, 0) && game.isAir(1, 3, 0));
        assertEquals(logs, drops(game).get("minecraft:oak_log"));
    }

    @Test
    void focusedDropsGatherAtOneSafePointAndGiveTheExperienceToThePlayer() {
        TestGame game = TestGame.singleplayer();
        ModConfig.focusedDropsEnabled = true;
        for (int x = -3; x <= 3; x++) {
            for (int z = -4; z <= 3; z++) {
                game.put(x, 0, z, Blocks.STONE);
            }
        }
        // The player stands at z=-2.5 facing +z, the default yaw, over a stone floor at y=0.
        game.player.setPos(0.5D, 1.0D, -2.5D);
        List<BlockPos> vein = List.of(game.put(0, 1, 2, Blocks.COAL_ORE), game.put(0, 2, 2, Blocks.COAL_ORE), game.put(1, 3, 2, Blocks.COAL_ORE));

        game.breakWith(new ItemStack(Items.IRON_PICKAXE), vein.get(0));

        List<ItemEntity> items = game.level.getEntitiesOfClass(ItemEntity.class, EVERYWHERE);
        assertEquals(3, items.size());
        for (ItemEntity item : items) {
            assertEquals(items.get(0).position().x, item.getX());
            assertEquals(items.get(0).position().z, item.getZ());
            assertEquals(1.0D, item.getY(), 0.1D);
        }
        assertEquals(-1.0D, items.get(0).getZ(), 0.01D, "1.5 blocks in front of the player, towards +z");
        // The experience goes to the player directly, so no orbs are left in the world.
        assertEquals(3, game.player.totalExperience);
        assertTrue(game.level.getEntitiesOfClass(ExperienceOrb.class, EVERYWHERE).isEmpty());
    }

    @Test
    void activationModeSneakKeyNeedsCrouchingAlwaysActiveDoesNot() {
        TestGame game = TestGame.singleplayer();
        tree(game);
        // Releasing crouch under the default SNEAK_KEY mode leaves only the ordinary break.
        game.player.setShiftKeyDown(false);

        game.breakWith(new ItemStack(Items.IRON_AXE), new BlockPos(0, 1, 0));
        assertTrue(game.isAir(0, 1, 0));
        assertFalse(game.isAir(0, 2, 0));

        // ALWAYS_ACTIVE chains without crouching, so the rest of the tree falls up to y=5.
        ModConfig.activationTriggerMode = ModConfig.ActivationMode.ALWAYS_ACTIVE;
        game.breakWith(new ItemStack(Items.IRON_AXE), new BlockPos(0, 2, 0));
        assertTrue(game.isAir(0, 5, 0));
    }
}
