/*
 * Server-side Forge event handlers that decide whether a block break becomes a chain break, and
 * that keep the player-placed log tracker in step with placements and breaks. Queued chain-break
 * jobs advance at the end of each server tick, and each player gets the server config on login. A
 * break first reaches the highest-priority handler, which may cancel it to spare a worn tool or
 * because a chain took over. The lowest-priority handler then sees only breaks that survived, and
 * unmarks logs there. Tool protection and chain starting test the custom-entry, tree, ore and
 * shovel rules in the same order.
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ForgeGameplayEvents {
    private ForgeGameplayEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases, so this check runs jobs once per
        // tick, after the tick's own work.
        if (event.phase == TickEvent.Phase.END) {
            ChainBreakScheduler.tickJobs();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent the config, because the network send needs a
        // ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            ForgeNetworkBridge.sendServerConfig(player);
        }
    }

    /**
     * HIGHEST priority makes this run before other listeners, including removeBrokenPlacedLog at
     * LOWEST, which then skips any break cancelled here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Blocks broken by a running chain break must not start another one.
        if (!(event.getPlayer() instanceof ServerPlayer)
                || !(event.getLevel() instanceof Level level)
                || ChainBreakerLogic.inChainBreaking
                || !activationRequested(event.getPlayer())) {
            return;
        }

        BlockState state = event.getState();
        ItemStack tool = event.getPlayer().getMainHandItem();
        // Protection is checked before any chain starts, so a tool near its reserve never begins
        // one; cancelling also stops the single normal break.
        if (shouldProtectTool(level, state, event.getPlayer(), tool)) {
            event.setCanceled(true);
            return;
        }
        // Only a started chain cancels the event; when no rule matches or the chain logic returns
        // false, the block breaks normally.
        boolean started = startChain(level, event.getPos(), state, event.getPlayer(), tool);
        if (started) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority means this acts only on breaks that no other listener cancelled, so a
     * cancelled break keeps its placed-log mark.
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
        // Client-side placements and placements by entities other than players are ignored, so
        // only player placements are marked.
        if (!(event.getLevel() instanceof Level level)
                || level.isClientSide()
                || !(event.getEntity() instanceof net.minecraft.world.entity.player.Player)) {
            return;
        }
        if (ChainBreakerLogic.isLog(event.getPlacedBlock())) {
            PlayerPlacedLogTracker.mark(level, event.getPos());
        }
    }

    /**
     * The first matching rule wins. A custom entry that matches the block ends the search even
     * when its tool type doesn't match. For example, a log with a custom entry of tool type
     * "PICKAXE", broken with an axe, returns false and never reaches tree felling.
     */
    private static boolean startChain(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player, ItemStack tool) {
        ModConfig.CustomEntry entry = ChainBreakerLogic.findMatchingEntry(state);
        if (entry != null) {
            return customToolMatches(tool, entry)
                    && ChainBreakerLogic.breakCustomBlocks(level, pos, player, tool, entry);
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

    private static boolean activationRequested(net.minecraft.world.entity.player.Player player) {
        // In ALWAYS_ACTIVE mode every break qualifies; any other mode requires the player to be
        // crouching.
        return ModConfig.activationTriggerMode == ModConfig.ActivationMode.ALWAYS_ACTIVE || player.isCrouching();
    }

    /**
     * Returns true, which blocks the break, when remaining durability is at or below the chain's
     * cost plus the configured reserve. Unbreakable or undamageable tools are never protected.
     */
    private static boolean shouldProtectTool(Level level, BlockState state, net.minecraft.world.entity.player.Player player, ItemStack tool) {
        if (!ModConfig.toolProtectionEnabled
                || ChainBreakerLogic.isUnbreakableTool(tool)
                || !tool.isDamageableItem()) {
            return false;
        }

        int durabilityCost = durabilityCost(level, state, tool);
        if (durabilityCost <= 0) {
            return false;
        }

        // Example: max 250, damage 240 gives 10 remaining; with cost 2 and reserve 8, 10 is not
        // greater than 10, so the break is blocked.
        int remainingDurability = tool.getMaxDamage() - tool.getDamageValue();
        if (remainingDurability > durabilityCost + ModConfig.toolDurabilityReserve) {
            return false;
        }

        // The false flag sends the message to chat rather than the action bar, and only this
        // player sees it.
        player.displayClientMessage(Component.literal("Tool durability too low - chain break blocked!"), false);
        if (ModConfig.lowDurabilityWarningSound) {
            // A null player argument makes the server send the sound to everyone nearby, the
            // breaker included.
            level.playSound(null, player.blockPosition(), SoundCompat.value(SoundEvents.ITEM_BREAK),
                    SoundSource.PLAYERS, 0.8f, 0.75f);
        }
        return true;
    }

    /**
     * Mirrors startChain's rule order, so a block costs durability only when it would start a
     * chain. A result of 0 means no chain, and protection then never triggers. Custom entries use
     * the level's multiplier; the built-in kinds use a fixed 2.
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

    private static boolean customToolMatches(ItemStack stack, ModConfig.CustomEntry entry) {
        // Tool types are compared as exact uppercase strings; any other value matches no tool.
        return switch (entry.toolType) {
            case "PICKAXE" -> stack.is(ItemTags.PICKAXES);
            case "SHOVEL" -> stack.is(ItemTags.SHOVELS);
            case "AXE" -> stack.is(ItemTags.AXES);
            default -> false;
        };
    }
}
