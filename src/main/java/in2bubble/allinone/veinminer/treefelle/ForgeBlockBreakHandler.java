/*
 * Turns a crouching player's server-side block break into a chain break, picking the mode from the
 * block and the held tool. onBreakBlock first works out the durability the chain would cost
 * through durabilityCost, and may refuse the break to protect the tool. It then dispatches to
 * ChainBreakerLogic in a fixed order: a matching custom entry, then logs with an axe, ores with a
 * pickaxe, and shovel-mineable blocks with a shovel. durabilityCost repeats that same order so the
 * cost it reports belongs to the mode that would actually run.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakerLogic;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.level.BlockEvent;

@SuppressWarnings("removal")
final class ForgeBlockBreakHandler {
    private ForgeBlockBreakHandler() {
    }

    static void register() {
        BlockEvent.BreakEvent.BUS.addListener(ForgeBlockBreakHandler::onBreakBlock);
    }

    private static void onBreakBlock(BlockEvent.BreakEvent event) {
        // Events raised while ChainBreakerLogic.inChainBreaking is set are ignored, so a chain
        // only starts from a break made outside a running chain.
        if (event.getLevel() instanceof Level serverLevel
                && !serverLevel.isClientSide()
                && !ChainBreakerLogic.inChainBreaking
                && event.getPlayer().isCrouching()) {
            ItemStack tool = event.getPlayer().getMainHandItem();
            BlockState state = event.getState();
            int durabilityCost = durabilityCost(tool, state, serverLevel);
            // Example: a tool with max damage 250 and damage 240 has 10 uses left; with cost 2 and
            // reserve 8, 10 <= 10 holds and the break is denied. Unbreakable and non-damageable
            // tools are never blocked.
            if (durabilityCost > 0
                    && ModConfig.toolProtectionEnabled
                    && !ChainBreakerLogic.isUnbreakableTool(tool)
                    && tool.isDamageableItem() && tool.getMaxDamage() - tool.getDamageValue() <= durabilityCost + ModConfig.toolDurabilityReserve) {
                event.getPlayer().sendSystemMessage(Component.literal("Tool durability too low - chain break blocked!"));
                event.setResult(Result.DENY);
                return;
            }

            boolean handled = false;
            // A matching custom entry takes over completely: if its tool type does not fit, no
            // tree, ore or shovel mode is tried and nothing is handled.
            ModConfig.CustomEntry entry = ChainBreakerLogic.findMatchingEntry(state);
            if (entry != null) {
                if (customToolMatches(tool, entry)) {
                    handled = ChainBreakerLogic.breakCustomBlocks(serverLevel, event.getPos(), event.getPlayer(), tool, entry);
                }
            } else if (ModConfig.isTreeEnabled && tool.is(ItemTags.AXES) && ChainBreakerLogic.isLog(state)) {
                handled = ChainBreakerLogic.breakTree(serverLevel, event.getPos(), event.getPlayer(), tool);
            } else if (ModConfig.isOreEnabled && tool.is(ItemTags.PICKAXES) && ChainBreakerLogic.isOre(state)) {
                handled = ChainBreakerLogic.breakOreVein(serverLevel, event.getPos(), event.getPlayer(), tool);
            } else if (ModConfig.isShovelEnabled && tool.is(ItemTags.SHOVELS) && ChainBreakerLogic.isShovelMineable(state)) {
                handled = ChainBreakerLogic.breakShovelArea(serverLevel, event.getPos(), event.getPlayer(), tool);
            }

            // The result is only changed when a chain mode reports success; otherwise the event
            // keeps its default result.
            if (handled) {
                event.setResult(Result.DENY);
            }
        }
    }

    /**
     * Returns 0 when no mode applies, which also switches off the tool-protection check above.
     * Every built-in mode costs 2, and a custom entry costs the level-dependent multiplier from
     * ModConfig.
     */
    private static int durabilityCost(ItemStack tool, BlockState state, Level level) {
        ModConfig.CustomEntry customEntry = ChainBreakerLogic.findMatchingEntry(state);
        if (customEntry != null) {
            return customToolMatches(tool, customEntry) ? ModConfig.getCustomBlockDurabilityMultiplier(level) : 0;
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

    private static boolean customToolMatches(ItemStack tool, ModConfig.CustomEntry entry) {
        // A toolType other than the three listed strings never matches, so such an entry disables
        // chain breaking for its blocks.
        return switch (entry.toolType) {
            case "PICKAXE" -> tool.is(ItemTags.PICKAXES);
            case "SHOVEL" -> tool.is(ItemTags.SHOVELS);
            case "AXE" -> tool.is(ItemTags.AXES);
            default -> false;
        };
    }
}
