/*
 * Finds every block of one chain (a tree, an ore vein, a shovel area or a custom-rule cluster) and
 * passes the whole list to ChainBreakScheduler in a single submission. Each public break method
 * builds its own list of positions. Trees, ores and custom blocks use a breadth-first fill over
 * all 26 neighbours; the shovel uses a square grid turned toward the player's view. The positions
 * become tool-wearing steps through toolSteps, and start submits them only when there are at least
 * two. ModConfig's static settings are read fresh on every call, so a changed setting applies to
 * the next break.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import in2bubble.allinone.veinminer.treefelle.compat.OreTagCompat;
import in2bubble.allinone.veinminer.treefelle.compat.VersionCompat;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the blocks of a chain (tree, ore vein, shovel area or custom rule) and hands them to the
 * ChainBreakScheduler; the broken block comes first, since the event that started the chain is cancelled.
 */
public final class ChainBreakerLogic {
    /** Set while the scheduler breaks a chain's block, so that break starts no chain of its own. */
    public static boolean inChainBreaking = false;

    /**
     * Order matters: oreTag returns the first tag a block carries, and that tag alone defines
     * which neighbours count as the same vein when mixed mining is off.
     */
    private static final List<TagKey<Block>> ORE_TAGS = List.of(
            OreTagCompat.create("coal_ores"),
            OreTagCompat.create("copper_ores"),
            OreTagCompat.create("iron_ores"),
            OreTagCompat.create("gold_ores"),
            OreTagCompat.create("redstone_ores"),
            OreTagCompat.create("lapis_ores"),
            OreTagCompat.create("diamond_ores"),
            OreTagCompat.create("emerald_ores")
    );

    private ChainBreakerLogic() {
    }

    public static boolean isLog(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    public static boolean isTreeFoliage(BlockState state) {
        return state.is(BlockTags.LEAVES);
    }

    /**
     * True when the state carries any of the eight tags in ORE_TAGS.
     */
    public static boolean isOre(BlockState state) {
        return oreTag(state) != null;
    }

    public static boolean isShovelMineable(BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

    public static boolean isUnbreakableTool(ItemStack tool) {
        return VersionCompat.isUnbreakableTool(tool);
    }

    /**
     * Compares the block's registry key as text (for example "minecraft:gravel") with each entry,
     * in list order. Disabled entries are skipped, so a disabled duplicate never hides a later
     * enabled one. Null means no enabled rule, and callers must check for it.
     */
    public static ModConfig.CustomEntry findMatchingEntry(BlockState state) {
        String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        for (ModConfig.CustomEntry entry : ModConfig.customEntries) {
            if (entry.enabled && blockId.equals(entry.blockId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns false with no chain when the struck log was itself placed by a player, so the
     * ordinary single-block break goes on.
     */
    public static boolean breakTree(Level level, BlockPos pos, Player player, ItemStack tool) {
        if (PlayerPlacedLogTracker.isPlayerPlaced(level, pos)) {
            return false;
        }

        // Placed logs are neither broken nor walked through, but diagonal links can route around
        // them, so a tree above a placed log can still fall.
        List<BlockPos> logs = collectConnected(pos, ModConfig.MAX_BLOCKS,
                candidate -> isLog(level.getBlockState(candidate)) && !PlayerPlacedLogTracker.isPlayerPlaced(level, candidate));
        // Every log costs one durability, so a six-log tree wears the tool by six.
        List<ChainBreakScheduler.Step> steps = toolSteps(logs, 1);
        if (ModConfig.breakLeavesWithTrees) {
            // Leaves touching the felled logs go too, without wearing the tool.
            Set<BlockPos> leaves = new LinkedHashSet<>();
            // Only leaves directly touching a felled log are taken; there is no fill outward
            // through the foliage. The LinkedHashSet keeps each leaf once, even one that touches
            // several logs, in the order the leaves were found.
            for (BlockPos log : logs) {
                for (BlockPos neighbor : neighbors(log)) {
                    if (isTreeFoliage(level.getBlockState(neighbor))) {
                        leaves.add(neighbor);
                    }
                }
            }
            for (BlockPos leaf : leaves) {
                // Leaves only use up room left under MAX_BLOCKS, so a tree that already reached
                // the cap loses no leaves.
                if (steps.size() >= ModConfig.MAX_BLOCKS) {
                    break;
                }
                steps.add(new ChainBreakScheduler.Step(leaf, false, 0));
            }
        }
        return start(level, player, tool, steps, ChainBreakScheduler.AnimationStyle.TREE);
    }

    public static boolean breakOreVein(Level level, BlockPos pos, Player player, ItemStack tool) {
        // A block in no ore tag gives a null kind. With mixed mining off, no neighbour then
        // matches, the list holds only the start, and start returns false.
        TagKey<Block> kind = oreTag(level.getBlockState(pos));
        List<BlockPos> ores = collectConnected(pos, ModConfig.MAX_BLOCKS, candidate -> {
            BlockState state = level.getBlockState(candidate);
            return ModConfig.mixedOreMiningEnabled ? isOre(state) : kind != null && state.is(kind);
        });
        return start(level, player, tool, toolSteps(ores, 1), ChainBreakScheduler.AnimationStyle.ORE);
    }

    public static boolean breakShovelArea(Level level, BlockPos pos, Player player, ItemStack tool) {
        int radius = ModConfig.shovelRadius;
        // A radius of zero or less disables the area, and the block breaks as usual.
        if (radius <= 0) {
            return false;
        }

        // Flat on the ground when looking mostly down or up, else upright across the player's view.
        Vec3 look = player.getLookAngle();
        // The area lies flat when pitch is steeper than 45 degrees. Looking straight ahead along z
        // gives look.y = 0, so the area is upright, facingX is false, and it spans x and y. When
        // |x| equals |z|, the z branch wins.
        boolean horizontal = Math.abs(look.y) > Math.sqrt(look.x * look.x + look.z * look.z);
        boolean facingX = Math.abs(look.x) > Math.abs(look.z);
        List<BlockPos> area = new ArrayList<>();
        // The struck block is added first whatever it is. The loop skips the centre so the block
        // is not added twice.
        area.add(pos);
        // Covers a (2r+1) by (2r+1) square, 9 cells at radius 1 and 25 at radius 2. Cells that are
        // not shovel-mineable are left out, and the area need not be connected.
        for (int a = -radius; a <= radius; a++) {
            for (int b = -radius; b <= radius; b++) {
                if (a == 0 && b == 0) {
                    continue;
                }
                BlockPos candidate = horizontal ? pos.offset(a, 0, b) : facingX ? pos.offset(0, a, b) : pos.offset(a, b, 0);
                if (isShovelMineable(level.getBlockState(candidate))) {
                    area.add(candidate);
                }
            }
        }
        return start(level, player, tool, toolSteps(area, 1), ChainBreakScheduler.AnimationStyle.SHOVEL);
    }

    public static boolean breakCustomBlocks(Level level, BlockPos pos, Player player, ItemStack tool, ModConfig.CustomEntry entry) {
        Block block = level.getBlockState(pos).getBlock();
        // The entry's count is capped by the limit for the level's difficulty, so a count of 5
        // with a limit of 3 chains 3 blocks. Any state of the same Block matches.
        int limit = Math.min(entry.count, ModConfig.getCustomBlockMaxChainBreakLimit(level));
        List<BlockPos> blocks = collectConnected(pos, limit, candidate -> level.getBlockState(candidate).is(block));
        // The tool type only picks the animation here; any unknown text falls back to CUSTOM.
        ChainBreakScheduler.AnimationStyle style = switch (entry.toolType) {
            case "AXE" -> ChainBreakScheduler.AnimationStyle.CUSTOM_TREE;
            case "PICKAXE" -> ChainBreakScheduler.AnimationStyle.CUSTOM_ORE;
            case "SHOVEL" -> ChainBreakScheduler.AnimationStyle.CUSTOM_SHOVEL;
            default -> ChainBreakScheduler.AnimationStyle.CUSTOM;
        };
        return start(level, player, tool, toolSteps(blocks, ModConfig.getCustomBlockDurabilityMultiplier(level)), style);
    }

    private static boolean start(Level level, Player player, ItemStack tool, List<ChainBreakScheduler.Step> steps,
                                 ChainBreakScheduler.AnimationStyle style) {
        // A lone block is no chain: the game breaks it as usual.
        return steps.size() > 1 && ChainBreakScheduler.submit(level, player, tool, steps, style);
    }

    /**
     * Keeps the input order, so the struck block stays first, and gives every step the same
     * durability cost.
     */
    private static List<ChainBreakScheduler.Step> toolSteps(List<BlockPos> positions, int durabilityCost) {
        List<ChainBreakScheduler.Step> steps = new ArrayList<>();
        for (BlockPos position : positions) {
            steps.add(new ChainBreakScheduler.Step(position, true, durabilityCost));
        }
        return steps;
    }

    /** The start and the blocks connected to it (diagonals included) that match, nearest first, at most limit. */
    private static List<BlockPos> collectConnected(BlockPos start, int limit, Predicate<BlockPos> matches) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // The start is marked seen so it is never queued again. It is always collected first,
        // because the caller already knows it is a match.
        queue.add(start);
        seen.add(start);
        // Checking the limit before each poll keeps found at or below limit. A limit of zero or
        // less returns an empty list.
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos pos = queue.poll();
            found.add(pos);
            for (BlockPos neighbor : neighbors(pos)) {
                // Marking a position as seen before testing it means each position is tested at
                // most once, even when it does not match. The FIFO queue makes the order
                // breadth-first, so nearer blocks come before farther ones.
                if (seen.add(neighbor) && matches.test(neighbor)) {
                    queue.add(neighbor);
                }
            }
        }
        return found;
    }

    /**
     * The 3x3x3 cube around pos without its centre, in order of dx, then dy, then dz.
     */
    private static List<BlockPos> neighbors(BlockPos pos) {
        List<BlockPos> neighbors = new ArrayList<>(26);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        neighbors.add(pos.offset(dx, dy, dz));
                    }
                }
            }
        }
        return neighbors;
    }

    /**
     * Null when the state has none of the ore tags.
     */
    private static TagKey<Block> oreTag(BlockState state) {
        for (TagKey<Block> tag : ORE_TAGS) {
            if (state.is(tag)) {
                return tag;
            }
        }
        return null;
    }
}
