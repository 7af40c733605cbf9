// Stand-in for Minecraft's MinecraftServer: dedicated or integrated (then owned by its single-player profile),
// one level, its players; each tick posts NeoForge's ServerTickEvent.Post.
package net.minecraft.server;

import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final boolean dedicated;
    private final GameProfile singleplayerProfile;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);

    public MinecraftServer(boolean dedicated, GameProfile singleplayerProfile) {
        this.dedicated = dedicated;
        this.singleplayerProfile = singleplayerProfile;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /**
     * Only posts ServerTickEvent.Post and ignores hasTimeLeft; Minecraft also posts Pre and ticks
     * levels and entities.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
