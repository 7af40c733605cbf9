// Stand-in for Minecraft's VoxelShape: stand-in blocks are either a full cube or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape(false);
    public static final VoxelShape EMPTY = new VoxelShape(true);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Empty gives 0 here; Minecraft gives negative infinity.
     */
    public double max(Direction.Axis axis) {
        return empty ? 0.0D : 1.0D;
    }
}
