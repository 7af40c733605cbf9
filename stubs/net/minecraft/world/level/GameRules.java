// Stand-in for Minecraft's GameRules: the boolean rules the mod reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops");

    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    public BooleanValue getRule(Key<BooleanValue> key) {
        return rules.computeIfAbsent(key, ignored -> new BooleanValue());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public record Key<T>(String id) {
    }

    public static class BooleanValue {
        private final boolean value = true;

        public boolean get() {
            return value;
        }
    }
}
