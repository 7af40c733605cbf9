/*
 * Checks mod startup and who may change settings. A client start must write a fresh default config
 * and register three network payloads, the mods-list config screen and the hook that marks placed
 * logs. A dedicated-server start must register no config screen. On an integrated server, only the
 * owner or an operator passes canPlayerConfigure.
 */
package in2bubble.allinone.veinminer.treefelle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2bubble.allinone.veinminer.treefelle.logic.PlayerPlacedLogTracker;
import in2bubble.allinone.veinminer.treefelle.network.RequestServerConfigMessage;
import in2bubble.allinone.veinminer.treefelle.network.ServerConfigMessage;
import in2bubble.allinone.veinminer.treefelle.network.SyncSettingsMessage;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class AllInOneVeinMinerTreeFelleTest {

    @Test
    void startWritesDefaultConfigAndRegistersPayloadsHandlersAndClientHooks() throws Exception {
        TestGame game = TestGame.singleplayer();
        // Deleting the file makes startMod create it again, so the asserted lines prove the
        // defaults are written.
        Files.delete(TestGame.CONFIG_FILE);
        ModContainer container = new ModContainer(AllInOneVeinMinerTreeFelle.MOD_ID);

        TestGame.startMod(container);

        String config = TestGame.configFile();
        assertTrue(config.contains("treeEnabled=true"), config);
        assertTrue(config.contains("activationTriggerMode=SNEAK_KEY"), config);
        assertTrue(config.contains("shovelRadius=1"), config);
        assertNotNull(PayloadRegistrar.registration(SyncSettingsMessage.TYPE));
        assertNotNull(PayloadRegistrar.registration(RequestServerConfigMessage.TYPE));
        assertNotNull(PayloadRegistrar.registration(ServerConfigMessage.TYPE));
        assertTrue(container.getCustomExtension(IConfigScreenFactory.class).isPresent());

        BlockPos pos = new BlockPos(3, 1, 3);
        // Placing through gameMode, rather than setting the block directly, runs the placement
        // path, so the mark proves the hook was registered.
        game.player.gameMode.placeBlock(pos, Blocks.OAK_LOG.defaultBlockState());
        assertTrue(PlayerPlacedLogTracker.isPlayerPlaced(game.level, pos));
    }

    @Test
    void dedicatedServerStartRegistersNoClientHooks() {
        ModContainer container = new ModContainer(AllInOneVeinMinerTreeFelle.MOD_ID);
        // The side is changed for this start only and is restored in finally, so later tests still
        // run as client even if startMod throws.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        try {
            TestGame.startMod(container);
        } finally {
            FMLEnvironment.dist = Dist.CLIENT;
        }
        assertFalse(container.getCustomExtension(IConfigScreenFactory.class).isPresent());
    }

    @Test
    void onAnIntegratedServerOnlyTheOwnerOrAnOperatorMayConfigure() {
        TestGame owned = TestGame.singleplayer();
        ServerPlayer guest = owned.join("Guest");
        assertTrue(AllInOneVeinMinerTreeFelle.canPlayerConfigure(owned.server, owned.player));
        assertFalse(AllInOneVeinMinerTreeFelle.canPlayerConfigure(owned.server, guest));
        // Making the guest an operator is enough to grant permission without ownership.
        owned.server.getPlayerList().op(guest.getGameProfile());
        assertTrue(AllInOneVeinMinerTreeFelle.canPlayerConfigure(owned.server, guest));
    }
}
