package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.client.NeoForgeClientBootstrap;
import in2bubble.allinone.veinminer.treefelle.compat.PlayerIdentityCompat;
import in2bubble.allinone.veinminer.treefelle.compat.VersionCompat;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakScheduler;
import in2bubble.allinone.veinminer.treefelle.logic.PlayerPlacedLogTracker;
import in2bubble.allinone.veinminer.treefelle.network.NeoForgeNetwork;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod class for All-in-One VeinMiner & TreeFelle (NeoForge).
 *
 * Loads the config, registers the log tracker, the chain break scheduler, the network
 * payloads and the gameplay event handlers; client-only hooks are registered on the client.
 */
@Mod(value = AllInOneVeinMinerTreeFelle.MOD_ID)
public final class AllInOneVeinMinerTreeFelle {
    public static final String MOD_ID = "all_in_one_veinminer";
    public static final String MOD_VERSION = "1.1.7";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public AllInOneVeinMinerTreeFelle(IEventBus modBus, ModContainer modContainer) {
        ModConfig.load();
        PlayerPlacedLogTracker.register();
        ChainBreakScheduler.register();
        // Game events go to NeoForge.EVENT_BUS; only mod-lifecycle events go to modBus.
        modBus.addListener(NeoForgeNetwork::register);
        NeoForge.EVENT_BUS.register(NeoForgeGameplayEvents.class);
        // Client-only hooks are registered only on the physical client, so a dedicated server
        // never loads client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForgeClientBootstrap.register(modContainer);
        }
        LOGGER.info("All-in-One VeinMiner & TreeFelle v{} initialized for NeoForge", MOD_VERSION);
    }

    /**
     * False when either argument is null. The singleplayer owner may always configure; otherwise
     * the VersionCompat check decides.
     */
    public static boolean canPlayerConfigure(MinecraftServer server, ServerPlayer player) {
        return server != null && player != null
                && (PlayerIdentityCompat.isSingleplayerOwner(server, player) || VersionCompat.canPlayerConfigure(server, player));
    }
}
