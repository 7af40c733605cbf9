// Stand-in for Minecraft's GameRules: the boolean rules the mod reads; nothing in the stand-in changes a rule,
// so each keeps its default.
package net.minecraft.world.level;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops", true);

    public boolean getBoolean(Key<BooleanValue> key) {
        return key.defaultValue();
    }

    public record Key<T>(String id, boolean defaultValue) {
    }

    public static class BooleanValue {
    }
}
