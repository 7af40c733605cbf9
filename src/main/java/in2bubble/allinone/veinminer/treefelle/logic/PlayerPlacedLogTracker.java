/*
 * Keeps a persistent set of block positions for each level, each packed into a long with
 * BlockPos.asLong, and answers whether a given position is in it. The set lives in a SavedData
 * object that the level's data storage fetches or creates, so it is written with the world save
 * and read back on load. On any level that is not a ServerLevel, every query returns false and
 * every change is skipped.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerPlacedLogTracker {
    /**
     * Key under which the level's data storage files this set; changing it means previously saved
     * positions are no longer found.
     */
    private static final String DATA_ID = "all_in_one_veinminer_player_placed_logs";
    /**
     * Supplies computeIfAbsent with both a way to build an empty set and a way to rebuild one from
     * a saved tag.
     */
    private static final SavedData.Factory<PlacedLogData> FACTORY = new SavedData.Factory<>(
            PlacedLogData::new,
            PlacedLogData::load,
            DataFixTypes.LEVEL
    );

    private PlayerPlacedLogTracker() {
    }

    public static void register() {
        // Saved data is created lazily on first access through the factory above.
    }

    public static boolean isPlayerPlaced(Level world, BlockPos pos) {
        PlacedLogData data = data(world);
        return data != null && data.positions.contains(pos.asLong());
    }

    public static void mark(Level world, BlockPos pos) {
        PlacedLogData data = data(world);
        // Set.add returns false for a position already present, so only a real change marks the
        // data dirty and schedules a save.
        if (data != null && data.positions.add(pos.asLong())) {
            data.setDirty();
        }
    }

    public static void unmark(Level world, BlockPos pos) {
        PlacedLogData data = data(world);
        // As in mark, removing a position that is not in the set leaves the data clean.
        if (data != null && data.positions.remove(pos.asLong())) {
            data.setDirty();
        }
    }

    private static PlacedLogData data(Level world) {
        // Only a ServerLevel has data storage here, so callers get null on the client and treat
        // the position as not tracked.
        if (world instanceof ServerLevel serverLevel) {
            return serverLevel.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
        }
        return null;
    }

    private static final class PlacedLogData extends SavedData {
        private static final String POSITIONS_KEY = "Positions";
        private final Set<Long> positions = new HashSet<>();

        private static PlacedLogData load(CompoundTag tag, HolderLookup.Provider registries) {
            PlacedLogData data = new PlacedLogData();
            // A missing key yields an empty array, so a tag without positions loads as an empty
            // set.
            for (long position : tag.getLongArray(POSITIONS_KEY)) {
                data.positions.add(position);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Unboxes the set into a long array; the order follows HashSet iteration and carries
            // no meaning.
            long[] encoded = new long[positions.size()];
            int index = 0;
            for (long position : positions) {
                encoded[index++] = position;
            }
            tag.putLongArray(POSITIONS_KEY, encoded);
            return tag;
        }
    }
}
