/*
 * Reads the doBlockDrops game rule, which gates the experience payout after a chain break.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

final class ExperienceGameRulesCompat {
    private ExperienceGameRulesCompat() {
    }

    static boolean blockDropsEnabled(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS);
    }
}
