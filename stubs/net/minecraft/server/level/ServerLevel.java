// Stand-in for Minecraft's ServerLevel: a level of a server, with its saved data; particles sent are counted.
package net.minecraft.server.level;

import java.util.HashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    public int particlesSent;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        this(server, new DimensionDataStorage(new HashMap<>()));
    }

    public ServerLevel(MinecraftServer server, DimensionDataStorage dataStorage) {
        super(false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Sends nothing and returns count; Minecraft returns how many players received the particles.
     */
    public int sendParticles(ParticleOptions type, double x, double y, double z, int count,
                             double xDist, double yDist, double zDist, double speed) {
        particlesSent += count;
        return count;
    }
}
