/*
 * Runs multi-block breaks per player on the server, spread over several ticks with sounds and
 * particles. submit stores one BreakJob per player in a shared static map, along with a
 * VisualProfile built once from the animation style and the first non-air block in the step list.
 * tickJobs advances every job by one call and removes the ones that report they are done, so jobs
 * only progress while it is called repeatedly; the empty register() schedules nothing. Each job
 * plays a cue on its first call, waits out the preview, then breaks up to its batch size per call.
 * For each block it collects drops and experience, removes the block and damages the tool.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import in2bubble.allinone.veinminer.treefelle.compat.SoundCompat;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChainBreakScheduler {
    /**
     * With tick starting at 0, the check tick++ < 2 holds for 0 and 1, so the first two calls only
     * preview and breaking starts on the third call.
     */
    private static final int PREVIEW_TICKS = 2;

    /**
     * One block to break; durabilityCost is charged and checked only when damageTool is true.
     */
    public record Step(BlockPos pos, boolean damageTool, int durabilityCost) {
        public Step {
            // Stores an immutable copy, so a mutable position the caller keeps reusing cannot
            // shift an entry already queued.
            pos = pos.immutable();
        }
    }

    /**
     * The CUSTOM_ variants build a custom profile with a fixed tool flavour, and CUSTOM derives
     * that flavour from the sampled block.
     */
    public enum AnimationStyle {
        TREE,
        ORE,
        SHOVEL,
        CUSTOM_TREE,
        CUSTOM_ORE,
        CUSTOM_SHOVEL,
        CUSTOM
    }

    /**
     * Keyed by player UUID, so each player has at most one running job; a plain HashMap shared by
     * submit and tickJobs.
     */
    private static final Map<UUID, BreakJob> ACTIVE_JOBS = new HashMap<>();

    private ChainBreakScheduler() {
    }

    public static void register() {
    }

    /**
     * Returns false on the client or for an empty list. Returns true if a job was queued, and also
     * if one was already running for this player, in which case the new steps are discarded rather
     * than merged.
     */
    public static boolean submit(Level world, Player player, ItemStack tool, List<Step> steps,
                                 AnimationStyle animationStyle) {
        if (world.isClientSide() || steps.isEmpty()) {
            return false;
        }

        UUID playerId = player.getUUID();
        if (ACTIVE_JOBS.containsKey(playerId)) {
            return true;
        }

        // The profile is fixed here from the block states at submit time and is not recomputed as
        // blocks disappear.
        ACTIVE_JOBS.put(playerId, new BreakJob(world, player, tool, steps, profile(world, steps, animationStyle)));
        return true;
    }

    public static void tickJobs() {
        // Removing through the iterator lets finished jobs leave the map during iteration without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, BreakJob>> iterator = ACTIVE_JOBS.entrySet().iterator();
        while (iterator.hasNext()) {
            BreakJob job = iterator.next().getValue();
            if (job.tick()) {
                iterator.remove();
            }
        }
    }

    /**
     * Samples one block state and picks a sound profile; the tree and ore profiles ignore the
     * sample, and the shovel and custom profiles branch on it.
     */
    private static VisualProfile profile(Level world, List<Step> steps, AnimationStyle animationStyle) {
        BlockState sample = sampleState(world, steps);
        return switch (animationStyle) {
            case TREE -> treeProfile(steps.size());
            case ORE -> oreProfile(steps.size());
            case SHOVEL -> shovelProfile(sample, steps.size());
            case CUSTOM_TREE -> customProfile(sample, steps.size(), AnimationStyle.TREE);
            case CUSTOM_ORE -> customProfile(sample, steps.size(), AnimationStyle.ORE);
            case CUSTOM_SHOVEL -> customProfile(sample, steps.size(), AnimationStyle.SHOVEL);
            case CUSTOM -> customProfile(sample, steps.size(), inferStyleFromState(sample));
        };
    }

    /**
     * Quiet wood-break release with a cherry-wood accent on every third played sound; treeStyle
     * enables the denser log particles and the leaf extras.
     */
    private static VisualProfile treeProfile(int size) {
        int batch = batchSize(size);
        int soundEvery = soundEvery(size);
        return new VisualProfile(
                SoundCompat.value(SoundEvents.WOOD_BREAK), 0.14F, 1.20F,
                SoundCompat.value(SoundEvents.CHERRY_WOOD_HIT), 0.07F, 1.42F,
                batch, soundEvery, 3, true);
    }

    /**
     * Louder stone release and an amethyst chime on every second played sound; oreSoundEvery makes
     * small veins sound on every block.
     */
    private static VisualProfile oreProfile(int size) {
        int batch = batchSize(size);
        int soundEvery = oreSoundEvery(size);
        return new VisualProfile(
                SoundCompat.value(SoundEvents.STONE_BREAK), 0.48F, 0.92F,
                SoundCompat.value(SoundEvents.AMETHYST_BLOCK_CHIME), 0.26F, 1.18F,
                batch, soundEvery, 2, false);
    }

    /**
     * Sand and dirt tags are checked in that order, and anything else, including gravel, gets the
     * gravel sounds.
     */
    private static VisualProfile shovelProfile(BlockState sample, int size) {
        int batch = batchSize(size);
        int soundEvery = soundEvery(size);
        if (sample.is(BlockTags.SAND)) {
            return new VisualProfile(
                    SoundCompat.value(SoundEvents.SAND_BREAK), 0.10F, 1.14F,
                    SoundCompat.value(SoundEvents.BRUSH_SAND), 0.055F, 1.04F,
                    batch, soundEvery, 4, false);
        }
        if (sample.is(BlockTags.DIRT)) {
            return new VisualProfile(
                    SoundCompat.value(SoundEvents.GRASS_BREAK), 0.10F, 1.15F,
                    SoundCompat.value(SoundEvents.GRASS_STEP), 0.055F, 1.38F,
                    batch, soundEvery, 4, false);
        }
        return new VisualProfile(
                SoundCompat.value(SoundEvents.GRAVEL_BREAK), 0.10F, 1.12F,
                SoundCompat.value(SoundEvents.BRUSH_GRAVEL), 0.055F, 0.96F,
                batch, soundEvery, 4, false);
    }

    /**
     * Works in two passes: the sampled block sets the base sounds, then the tool flavour overrides
     * the accent. Example: CUSTOM_ORE on a log starts with wood at volume 0.13. The ORE pass
     * raises that to 0.38 through Math.max and swaps in the chime with accentEvery 2, while
     * treeStyle stays true.
     */
    private static VisualProfile customProfile(BlockState sample, int size, AnimationStyle toolStyle) {
        int batch = batchSize(size);
        int soundEvery = soundEvery(size);
        int accentEvery = 4;
        SoundEvent releaseSound = SoundCompat.value(SoundEvents.STONE_BREAK);
        float releaseVolume = 0.11F;
        float releasePitch = 1.25F;
        SoundEvent accentSound = SoundCompat.value(SoundEvents.STONE_STEP);
        float accentVolume = 0.055F;
        float accentPitch = 1.24F;
        boolean treeStyle = false;

        if (ChainBreakerLogic.isLog(sample) || ChainBreakerLogic.isTreeFoliage(sample)) {
            releaseSound = SoundCompat.value(SoundEvents.WOOD_BREAK);
            releaseVolume = 0.13F;
            releasePitch = 1.22F;
            accentSound = SoundCompat.value(SoundEvents.CHERRY_WOOD_HIT);
            accentPitch = 1.38F;
            treeStyle = true;
        } else if (sample.is(BlockTags.SAND)) {
            releaseSound = SoundCompat.value(SoundEvents.SAND_BREAK);
            releasePitch = 1.14F;
            accentSound = SoundCompat.value(SoundEvents.BRUSH_SAND);
            accentPitch = 1.00F;
        } else if (sample.is(BlockTags.DIRT)) {
            releaseSound = SoundCompat.value(SoundEvents.GRASS_BREAK);
            releasePitch = 1.16F;
            accentSound = SoundCompat.value(SoundEvents.GRASS_STEP);
            accentPitch = 1.36F;
        } else if (isOreLike(sample) || sample.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            soundEvery = oreSoundEvery(size);
            accentEvery = 2;
            releaseSound = SoundCompat.value(SoundEvents.STONE_BREAK);
            releaseVolume = 0.42F;
            releasePitch = 0.96F;
            accentSound = SoundCompat.value(SoundEvents.AMETHYST_BLOCK_CHIME);
            accentVolume = 0.22F;
            accentPitch = 1.16F;
        }

        // A CUSTOM style whose block matched nothing reaches here as CUSTOM, so none of these
        // overrides apply and the block-based values stand.
        if (toolStyle == AnimationStyle.TREE) {
            accentSound = SoundCompat.value(SoundEvents.CHERRY_WOOD_HIT);
            accentPitch = 1.48F;
        } else if (toolStyle == AnimationStyle.SHOVEL) {
            // Only sand is distinguished, so dirt under a shovel flavour gets the gravel brush
            // accent.
            accentSound = SoundCompat.value(sample.is(BlockTags.SAND)
                    ? SoundEvents.BRUSH_SAND
                    : SoundEvents.BRUSH_GRAVEL);
            accentPitch = 1.06F;
        } else if (toolStyle == AnimationStyle.ORE) {
            soundEvery = oreSoundEvery(size);
            accentEvery = 2;
            releaseVolume = Math.max(releaseVolume, 0.38F);
            accentSound = SoundCompat.value(SoundEvents.AMETHYST_BLOCK_CHIME);
            accentVolume = 0.22F;
            accentPitch = 1.16F;
        }

        return new VisualProfile(
                releaseSound, releaseVolume, releasePitch,
                accentSound, accentVolume, accentPitch,
                batch, soundEvery, accentEvery, treeStyle);
    }

    /**
     * Blocks broken per tick: 8 steps give 1 (8 ticks), 20 give 2 (10 ticks), and 60 give 3 (20
     * ticks). Air steps are skipped without counting, so one tick can advance past more entries.
     */
    private static int batchSize(int size) {
        if (size <= 8) {
            return 1;
        }
        if (size <= 24) {
            return 2;
        }
        return 3;
    }

    /**
     * Plays a release sound on every 2nd broken block for up to 12 steps, and on every 4th above
     * that.
     */
    private static int soundEvery(int size) {
        return size <= 12 ? 2 : 4;
    }

    /**
     * Ore pacing is denser: every block up to 16, every 2nd up to 40, and every 3rd beyond.
     */
    private static int oreSoundEvery(int size) {
        if (size <= 16) {
            return 1;
        }
        if (size <= 40) {
            return 2;
        }
        return 3;
    }

    /**
     * Uses the first non-air step so blocks that are already gone do not decide the profile. If
     * all are air it returns the first step's state; submit has already rejected empty lists, so
     * get(0) exists.
     */
    private static BlockState sampleState(Level world, List<Step> steps) {
        for (Step step : steps) {
            BlockState state = world.getBlockState(step.pos);
            if (!state.isAir()) {
                return state;
            }
        }
        return world.getBlockState(steps.get(0).pos);
    }

    private static boolean isOreLike(BlockState state) {
        return ChainBreakerLogic.isOre(state);
    }

    /**
     * The order decides overlaps: logs and foliage win first, and a block tagged both shovel- and
     * pickaxe-mineable is treated as SHOVEL.
     */
    private static AnimationStyle inferStyleFromState(BlockState state) {
        if (ChainBreakerLogic.isLog(state) || ChainBreakerLogic.isTreeFoliage(state)) {
            return AnimationStyle.TREE;
        }
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return AnimationStyle.SHOVEL;
        }
        if (isOreLike(state) || state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            return AnimationStyle.ORE;
        }
        return AnimationStyle.CUSTOM;
    }

    /**
     * sound, volume and pitch describe the release sound. soundEvery and accentEvery are both
     * measured against the same per-job counter of release attempts.
     */
    private record VisualProfile(
            SoundEvent sound,
            float volume,
            float pitch,
            SoundEvent accentSound,
            float accentVolume,
            float accentPitch,
            int batchSize,
            int soundEvery,
            int accentEvery,
            boolean treeStyle) {
    }

    /**
     * Mutable state for one player's chain; only tickJobs drives it, through tick().
     */
    private static final class BreakJob {
        private final Level world;
        private final Player player;
        private final ItemStack tool;
        private final List<Step> steps;
        private final VisualProfile profile;
        /**
         * Chosen on the first focused drop and then reused, so all drops of the job gather at one
         * spot even if the player moves.
         */
        private Vec3 focusedDropTarget;
        private int index;
        private int tick;
        /**
         * Counts release-sound attempts, including the skipped ones, so that the soundEvery and
         * accentEvery modulo checks space sounds evenly.
         */
        private int soundsPlayed;

        private BreakJob(Level world, Player player, ItemStack tool, List<Step> steps, VisualProfile profile) {
            this.world = world;
            this.player = player;
            this.tool = tool;
            // Copies the list so that later changes to the caller's list do not alter this job.
            this.steps = new ArrayList<>(steps);
            this.profile = profile;
        }

        /**
         * Returns true to remove the job: when the player is removed, the tool stack is empty, a
         * tool-damaging step cannot be afforded, or every step has been consumed.
         */
        private boolean tick() {
            if (player.isRemoved() || tool.isEmpty()) {
                return true;
            }

            if (tick == 0) {
                playGroupSound();
                emitGroupCue();
            }

            if (tick++ < PREVIEW_TICKS) {
                return false;
            }

            int brokenThisTick = 0;
            while (index < steps.size() && brokenThisTick < profile.batchSize()) {
                Step step = steps.get(index++);
                BlockState state = world.getBlockState(step.pos);

                // A block already gone is skipped and does not use up batch capacity.
                if (state.isAir()) {
                    continue;
                }
                // Checked before breaking, so the block stays intact and the rest of the chain is
                // abandoned, not just this step.
                if (step.damageTool && !canToolSurvive(step.durabilityCost)) {
                    return true;
                }

                breakBlock(step, state);
                brokenThisTick++;
            }

            if (index >= steps.size()) {
                return true;
            }
            return false;
        }

        /**
         * Example: max 250 with damage 240 leaves 10. With cost 1 and reserve 5, 10 > 6 passes;
         * with protection off, only 10 > 0 is needed. A tool that is neither unbreakable nor
         * damageable returns false, which ends the job at its first tool-damaging step.
         */
        private boolean canToolSurvive(int cost) {
            if (ChainBreakerLogic.isUnbreakableTool(tool)) {
                return true;
            }
            if (!tool.isDamageableItem()) {
                return false;
            }
            if (!ModConfig.toolProtectionEnabled) {
                return tool.getMaxDamage() - tool.getDamageValue() > 0;
            }
            return tool.getMaxDamage() - tool.getDamageValue() > cost + ModConfig.toolDurabilityReserve;
        }

        /**
         * Played once at the first step's position, slightly quieter and lower than the per-block
         * sound: for trees, volume 0.14 × 0.90 = 0.126 and pitch 1.20 × 0.96 = 1.152.
         */
        private void playGroupSound() {
            if (!ModConfig.modBreakSoundsEnabled) {
                return;
            }

            BlockPos pos = steps.get(0).pos;
            world.playSound(null, pos, profile.sound, SoundSource.BLOCKS,
                    profile.volume * 0.90F, profile.pitch * 0.96F);
        }

        private void playReleaseSound(BlockPos pos, BlockState state) {
            if (!ModConfig.modBreakSoundsEnabled) {
                // With mod sounds off, every block plays its own break sound at the average of its
                // volume and 1.0, at 0.8 of its pitch, with no throttling.
                SoundType soundType = state.getSoundType();
                world.playSound(null, pos, soundType.getBreakSound(), SoundSource.BLOCKS,
                        (soundType.getVolume() + 1.0F) / 2.0F,
                        soundType.getPitch() * 0.8F);
                return;
            }

            // The counter moves on every call, including calls that end up silent, so soundEvery 2
            // plays indices 0, 2, 4 and so on.
            int soundIndex = soundsPlayed++;
            if (soundIndex % profile.soundEvery != 0) {
                return;
            }

            // Cycles the pitch by -0.035, 0 and +0.035 for index mod 3 equal to 0, 1 and 2. With
            // soundEvery 2, played indices 0, 2 and 4 get -0.035, +0.035 and 0.
            float pitchOffset = ((soundIndex % 3) - 1) * 0.035F;
            world.playSound(null, pos, profile.sound, SoundSource.BLOCKS, profile.volume,
                    profile.pitch + pitchOffset);

            // Uses the same index, so for trees (soundEvery 2, accentEvery 3) the accent joins the
            // played indices 0, 6, 12 and so on.
            if (soundIndex % profile.accentEvery == 0) {
                world.playSound(null, pos, profile.accentSound, SoundSource.BLOCKS, profile.accentVolume,
                        profile.accentPitch);
            }
        }

        /**
         * Shows particles across the whole chain before anything breaks. Integer division can give
         * more than 36 cue points: 100 steps give stride 100/36 = 2, so 50 positions are used,
         * while 36 or fewer steps use every position.
         */
        private void emitGroupCue() {
            int maxCue = Math.min(steps.size(), 36);
            int stride = Math.max(1, steps.size() / maxCue);

            for (int i = 0; i < steps.size(); i += stride) {
                Step step = steps.get(i);
                BlockState state = world.getBlockState(step.pos);
                if (!state.isAir()) {
                    emitParticles(step.pos, state, profile.treeStyle ? 2 : 1, 0.018D);
                }
            }
        }

        private void breakBlock(Step step, BlockState state) {
            // The flag stays set for the whole break and is cleared in finally, even if a step
            // throws.
            ChainBreakerLogic.inChainBreaking = true;
            try {
                ItemStack dropTool = tool;
                // Leaves broken with an axe use an empty stack for drops, experience and
                // after-break effects, so those are evaluated as if by hand rather than with the
                // axe.
                if (state.getBlock() instanceof LeavesBlock && tool.is(ItemTags.AXES)) {
                    dropTool = ItemStack.EMPTY;
                }

                emitParticles(step.pos, state,
                        profile.treeStyle && !(state.getBlock() instanceof LeavesBlock) ? 4 : 2,
                        0.035D);
                // Drops and experience are read before removeBlock, because removal clears the
                // block entity and state that both calculations need.
                playReleaseSound(step.pos, state);
                List<ItemStack> drops = collectDrops(step.pos, state, dropTool);
                int experience = NeoForgeExperienceCompat.captureExperience(world, step.pos, state, dropTool, player);
                dropItems(step.pos, drops);
                world.removeBlock(step.pos, false);
                spawnAfterBreak(step.pos, state, dropTool, experience);
                PlayerPlacedLogTracker.unmark(world, step.pos);

                // Unbreakable tools skip both the durability charge and the hunger cost.
                if (step.damageTool && !ChainBreakerLogic.isUnbreakableTool(tool)) {
                    tool.hurtAndBreak(step.durabilityCost, player, EquipmentSlot.MAINHAND);
                    player.causeFoodExhaustion(0.005F);
                }
            } finally {
                ChainBreakerLogic.inChainBreaking = false;
            }
        }

        private List<ItemStack> collectDrops(BlockPos sourcePos, BlockState state, ItemStack dropTool) {
            // Drops can only be computed on a ServerLevel; elsewhere the block gives nothing.
            if (world instanceof ServerLevel serverLevel) {
                return Block.getDrops(state, serverLevel, sourcePos, world.getBlockEntity(sourcePos), player, dropTool);
            }
            return List.of();
        }

        private void dropItems(BlockPos sourcePos, List<ItemStack> drops) {
            // Without focused drops, each stack pops out at the broken block itself.
            if (!ModConfig.focusedDropsEnabled) {
                for (ItemStack stack : drops) {
                    Block.popResource(world, sourcePos, stack);
                }
                return;
            }

            Vec3 target = focusedDropPosition();
            for (ItemStack stack : drops) {
                if (stack.isEmpty()) {
                    continue;
                }
                ItemEntity item = new ItemEntity(world, target.x, target.y, target.z, stack);
                // A small upward push and the default pickup delay, with no sideways scatter, keep
                // the stacks bunched at the target.
                item.setDeltaMovement(0.0D, 0.08D, 0.0D);
                item.setDefaultPickUpDelay();
                world.addFreshEntity(item);
            }
        }

        private void spawnAfterBreak(BlockPos sourcePos, BlockState state, ItemStack dropTool, int experience) {
            if (world instanceof ServerLevel serverLevel) {
                NeoForgeExperienceCompat.finishAfterBreak(
                        serverLevel, sourcePos, state, dropTool, player, experience, ModConfig.focusedDropsEnabled);
            }
        }

        /**
         * Picks the first safe spot from fixed candidates around the player. It tries 1.5, 1.0 and
         * 0.5 blocks ahead, then 0.5 ahead and 0.85 to each side, 0.8 to each side, and finally
         * the player's own position. If none passes, it uses one block above the player's feet.
         */
        private Vec3 focusedDropPosition() {
            if (focusedDropTarget != null) {
                return focusedDropTarget;
            }

            Vec3 look = player.getLookAngle();
            // Only the horizontal part of the look is used. When looking straight up or down its
            // length is about 0, so the direction falls back to +Z.
            double horizontalLength = Math.sqrt(look.x * look.x + look.z * look.z);
            double directionX = horizontalLength > 0.00001D ? look.x / horizontalLength : 0.0D;
            double directionZ = horizontalLength > 0.00001D ? look.z / horizontalLength : 1.0D;
            // Rotates the direction by a quarter turn to get a sideways axis: facing (0, 1) gives
            // a side of (-1, 0).
            double sideX = -directionZ;
            double sideZ = directionX;

            double[][] offsets = {
                    {1.5D, 0.0D},
                    {1.0D, 0.0D},
                    {0.5D, 0.0D},
                    {0.5D, 0.85D},
                    {0.5D, -0.85D},
                    {0.0D, 0.80D},
                    {0.0D, -0.80D},
                    {0.0D, 0.0D}
            };

            for (double[] offset : offsets) {
                double x = player.getX() + directionX * offset[0] + sideX * offset[1];
                double z = player.getZ() + directionZ * offset[0] + sideZ * offset[1];
                Vec3 safe = safeDropPositionAt(x, z);
                if (safe != null) {
                    focusedDropTarget = safe;
                    return focusedDropTarget;
                }
            }

            focusedDropTarget = new Vec3(player.getX(), player.getY() + 1.0D, player.getZ());
            return focusedDropTarget;
        }

        private Vec3 safeDropPositionAt(double x, double z) {
            // Sampling 0.05 below the feet hits the block being stood on: at y 64.0 this is block
            // 63.
            BlockPos groundPos = BlockPos.containing(x, player.getY() - 0.05D, z);
            BlockState groundState = world.getBlockState(groundPos);
            if (isHazardousDropBlock(groundState)) {
                return null;
            }

            VoxelShape groundShape = groundState.getCollisionShape(world, groundPos);
            if (groundShape.isEmpty()) {
                return null;
            }

            // Example: standing on stone at y 64.0, the ground is block 63 with shape top 1.0, so
            // the surface is 64.0 and the item goes at 64.05. A slab in block 64 would give 64.5
            // instead.
            double surfaceY = groundPos.getY() + groundShape.max(Direction.Axis.Y);
            // Rejects spots more than 0.75 above or below the feet, such as ledges, steps and
            // drops.
            if (Math.abs(surfaceY - player.getY()) > 0.75D) {
                return null;
            }

            double y = surfaceY + 0.05D;
            BlockPos itemPos = BlockPos.containing(x, y, z);
            // Checks both the cell the item spawns in and the one above it, which covers fire or a
            // bush standing on the chosen surface.
            if (isHazardousDropBlock(world.getBlockState(itemPos))
                    || isHazardousDropBlock(world.getBlockState(itemPos.above()))) {
                return null;
            }

            // A quarter-block box where the item spawns must be free of collisions.
            AABB itemSpace = new AABB(x - 0.125D, y, z - 0.125D, x + 0.125D, y + 0.25D, z + 0.125D);
            return world.noCollision(itemSpace) ? new Vec3(x, y, z) : null;
        }

        private boolean isHazardousDropBlock(BlockState state) {
            Block block = state.getBlock();
            // Lava is matched through the fluid state, so any block holding lava counts.
            return state.getFluidState().is(FluidTags.LAVA)
                    || block == Blocks.FIRE
                    || block == Blocks.SOUL_FIRE
                    || block == Blocks.CAMPFIRE
                    || block == Blocks.SOUL_CAMPFIRE
                    || block == Blocks.MAGMA_BLOCK
                    || block == Blocks.CACTUS
                    || block == Blocks.SWEET_BERRY_BUSH
                    || block == Blocks.WITHER_ROSE
                    || block == Blocks.POWDER_SNOW;
        }

        /**
         * Particles are sent only from a ServerLevel, centred on the block and spread 0.34
         * horizontally and 0.26 vertically.
         */
        private void emitParticles(BlockPos pos, BlockState state, int count, double speed) {
            if (world instanceof ServerLevel serverLevel) {
                ParticleOptions particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
                double x = pos.getX() + 0.5D;
                double y = pos.getY() + 0.55D;
                double z = pos.getZ() + 0.5D;
                serverLevel.sendParticles(particle, x, y, z, count, 0.34D, 0.26D, 0.34D, speed);
                // The cherry-leaf particle appears only for leaves in a tree-style job, and only
                // while the config toggle is on.
                if (ModConfig.sakuraFallAnimationEnabled && profile.treeStyle && state.getBlock() instanceof LeavesBlock) {
                    serverLevel.sendParticles(ParticleTypes.CHERRY_LEAVES, x, y, z, 1, 0.28D, 0.20D, 0.28D, 0.01D);
                }
            }
        }
    }
}
