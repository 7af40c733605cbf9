/*
 * Handles server gameplay events that start chain breaks (tree felling, ore veins, shovel areas
 * and custom block entries) when a player breaks a block while activation applies. The
 * highest-priority break handler first checks tool protection, then tries one chain type; either
 * outcome cancels the original break. A lowest-priority break handler and a place handler keep
 * PlayerPlacedLogTracker in step with logs players place and remove. Each server tick advances
 * ChainBreakScheduler's queued jobs, and each login pushes the server's config to the joining
 * player.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.compat.SoundCompat;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakScheduler;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakerLogic;
import in2bubble.allinone.veinminer.treefelle.logic.PlayerPlacedLogTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side gameplay event handlers: chain breaking, tool protection and placed-log tracking.
 * A started chain break cancels the original BreakEvent.
 */
public final class NeoForgeGameplayEvents {
    private NeoForgeGameplayEvents() {
    }

    /**
     * Runs once per server tick, after the tick's own work (Post phase), so queued chain-break
     * jobs progress a step at a time instead of all at once.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ChainBreakScheduler.tickJobs();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NeoForgeNetworkBridge.sendServerConfig(player);
        }
    }

    /**
     * HIGHEST priority lets this handler decide and cancel before other listeners, including
     * removeBrokenPlacedLog at LOWEST.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // While ChainBreakerLogic.inChainBreaking is set, breaks pass through untouched, so breaks
        // that happen during a running chain don't start another chain.
        if (!(player instanceof ServerPlayer) || !(event.getLevel() instanceof Level level) || ChainBreakerLogic.inChainBreaking || !activationRequested(player)) {
            return;
        }

        BlockState state = event.getState();
        ItemStack tool = player.getMainHandItem();
        // Protection blocks the whole break, not just the chain, so the clicked block stays too.
        if (shouldProtectTool(level, state, player, tool)) {
            event.setCanceled(true);
            return;
        }

        // A started chain replaces the normal break, so the original event is cancelled; if
        // nothing started, the ordinary single-block break goes ahead.
        boolean started = startChain(level, event.getPos(), state, player, tool);
        if (started) {
            event.setCanceled(true);
        }
    }

    /**
     * Because it runs last and skips cancelled events, only breaks that really happen drop the
     * placed-log mark; a break cancelled by onBreak keeps its mark here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removeBrokenPlacedLog(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof Level level)) {
            return;
        }
        if (ChainBreakerLogic.isLog(event.getState())) {
            PlayerPlacedLogTracker.unmark(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void trackPlacedLog(BlockEvent.EntityPlaceEvent event) {
        // Marks are kept only on the server side and only for blocks placed by a player entity.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof Player && ChainBreakerLogic.isLog(event.getPlacedBlock())) {
            PlayerPlacedLogTracker.mark(level, event.getPos());
        }
    }

    /**
     * The first match wins: a custom entry, then logs with an axe, then ores with a pickaxe, then
     * shovel blocks. A matching custom entry with the wrong tool returns false at once, without
     * trying the built-in modes.
     */
    private static boolean startChain(Level level, BlockPos pos, BlockState state, Player player, ItemStack tool) {
        ModConfig.CustomEntry entry = ChainBreakerLogic.findMatchingEntry(state);
        if (entry != null) {
            return customToolMatches(tool, entry) && ChainBreakerLogic.breakCustomBlocks(level, pos, player, tool, entry);
        }
        if (ModConfig.isTreeEnabled && tool.is(ItemTags.AXES) && ChainBreakerLogic.isLog(state)) {
            return ChainBreakerLogic.breakTree(level, pos, player, tool);
        }
        if (ModConfig.isOreEnabled && tool.is(ItemTags.PICKAXES) && ChainBreakerLogic.isOre(state)) {
            return ChainBreakerLogic.breakOreVein(level, pos, player, tool);
        }
        if (ModConfig.isShovelEnabled && tool.is(ItemTags.SHOVELS) && ChainBreakerLogic.isShovelMineable(state)) {
            return ChainBreakerLogic.breakShovelArea(level, pos, player, tool);
        }
        return false;
    }

    /**
     * Returns true (block the break) when remaining durability is at most the cost plus the
     * configured reserve. Example: max 250, damage 240 leaves 10; with cost 2 and reserve 10, 10 >
     * 12 fails, so the break is blocked and the player is warned.
     */
    private static boolean shouldProtectTool(Level level, BlockState state, Player player, ItemStack tool) {
        if (!ModConfig.toolProtectionEnabled || ChainBreakerLogic.isUnbreakableTool(tool) || !tool.isDamageableItem()) {
            return false;
        }

        int needed = durabilityCost(level, state, tool);
        // A cost of 0 means no chain would start for this block and tool, so there is nothing to
        // protect.
        if (needed <= 0) {
            return false;
        }

        int remaining = tool.getMaxDamage() - tool.getDamageValue();
        if (remaining > needed + ModConfig.toolDurabilityReserve) {
            return false;
        }

        player.displayClientMessage(Component.literal("Tool durability too low - chain break blocked!"), false);
        if (ModConfig.lowDurabilityWarningSound) {
            level.playSound(null, player.blockPosition(), SoundCompat.value(SoundEvents.ITEM_BREAK), SoundSource.PLAYERS, 0.8F, 0.75F);
        }
        return true;
    }

    /**
     * Follows the same branch order as startChain so the cost matches the chain that would run:
     * the level-dependent custom multiplier for custom entries, a flat 2 for the built-in modes,
     * else 0.
     */
    private static int durabilityCost(Level level, BlockState state, ItemStack tool) {
        ModConfig.CustomEntry entry = ChainBreakerLogic.findMatchingEntry(state);
        if (entry != null) {
            return customToolMatches(tool, entry) ? ModConfig.getCustomBlockDurabilityMultiplier(level) : 0;
        }
        if (ModConfig.isTreeEnabled && tool.is(ItemTags.AXES) && ChainBreakerLogic.isLog(state)) {
            return 2;
        }
        if (ModConfig.isOreEnabled && tool.is(ItemTags.PICKAXES) && ChainBreakerLogic.isOre(state)) {
            return 2;
        }
        if (ModConfig.isShovelEnabled && tool.is(ItemTags.SHOVELS) && ChainBreakerLogic.isShovelMineable(state)) {
            return 2;
        }
        return 0;
    }

    private static boolean activationRequested(Player player) {
        // Under ALWAYS_ACTIVE every break qualifies; in any other mode the player must be
        // crouching.
        return ModConfig.activationTriggerMode == ModConfig.ActivationMode.ALWAYS_ACTIVE || player.isCrouching();
    }

    private static boolean customToolMatches(ItemStack stack, ModConfig.CustomEntry entry) {
        // The tool type is matched as an exact, case-sensitive string; any other value never
        // matches, so that entry neither starts a chain nor costs durability.
        return switch (entry.toolType) {
            case "PICKAXE" -> stack.is(ItemTags.PICKAXES);
            case "SHOVEL"  -> stack.is(ItemTags.SHOVELS);
            case "AXE"     -> stack.is(ItemTags.AXES);
            default        -> false;
        };
    }
}
