/*
 * Exercises the settings sync between the server and this client. At login the server sends a
 * ServerConfigMessage: its first flag becomes the client's serverControlled state, and its second,
 * operator(), decides whether the client may edit. An allowed edit is applied, written to the
 * config file and sent to every player. A refused edit changes nothing, and only the sender gets
 * the server's settings back. Each test reads the payloads a ServerPlayer received, newest last.
 */
package in2bubble.allinone.veinminer.treefelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.network.NeoForgeNetwork;
import in2bubble.allinone.veinminer.treefelle.network.ServerConfigMessage;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class NeoForgeNetworkTest {

    /**
     * The newest payload is last in the list. An empty list throws IndexOutOfBoundsException, and
     * a payload of another type throws ClassCastException.
     */
    private static ServerConfigMessage lastConfig(ServerPlayer player) {
        return (ServerConfigMessage) player.receivedPayloads.get(player.receivedPayloads.size() - 1);
    }

    @Test
    void loginSendsTheServerSettings() {
        TestGame owned = TestGame.singleplayer();
        assertEquals(new ServerConfigMessage(false, true, ModConfig.serializeAllSettings()), lastConfig(owned.player));
        assertFalse(AllInOneVeinMinerTreeFelleClient.serverControlled);
        assertTrue(AllInOneVeinMinerTreeFelleClient.canEditSettings());

        // A second world in the same test: TestGame resets the config and the shared client joins
        // again, so the client's flags now come from the dedicated server, where a non-operator is
        // server-controlled and may not edit.
        TestGame dedicated = TestGame.dedicated(false);
        assertEquals(new ServerConfigMessage(true, false, ModConfig.serializeAllSettings()), lastConfig(dedicated.player));
        assertTrue(AllInOneVeinMinerTreeFelleClient.serverControlled);
        assertFalse(AllInOneVeinMinerTreeFelleClient.canEditSettings());
    }

    @Test
    void ownersEditIsSavedAndSentToEveryPlayer() {
        TestGame game = TestGame.singleplayer();
        ServerPlayer guest = game.join("Guest");
        // Counted after the guest joined, so its login message is left out and only the broadcast
        // caused by the edit adds one.
        int received = guest.receivedPayloads.size();

        ModConfig.isOreEnabled = false;
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();

        assertTrue(TestGame.configFile().contains("oreEnabled=false"));
        assertEquals(received + 1, guest.receivedPayloads.size());
        // The guest gets the shared settings with its own flags, not the owner's:
        // server-controlled and without operator rights.
        assertEquals(new ServerConfigMessage(true, false, ModConfig.serializeAllSettings()), lastConfig(guest));
        // The second field of the data is the ore switch, which the edit just turned off.
        assertFalse(lastConfig(guest).data().startsWith("true|true|"));
    }

    @Test
    void operatorsEditOnADedicatedServerIsApplied() {
        TestGame game = TestGame.dedicated(true);
        ServerPlayer other = game.join("Other");

        // The ^ anchor matches only at the start, so only the first field, the tree switch,
        // changes from its default true to false.
        NeoForgeNetwork.sendSettingsToServer(ModConfig.serializeAllSettings().replaceFirst("^true", "false"));

        // ModConfig's static fields serve both sides in this one process, so this reads the value
        // the server applied.
        assertFalse(ModConfig.isTreeEnabled);
        assertTrue(TestGame.configFile().contains("treeEnabled=false"));
        assertTrue(lastConfig(other).data().startsWith("false|"));
        // The sender gets the broadcast too and is still marked as an operator.
        assertTrue(lastConfig(game.player).operator());
    }

    @Test
    void nonOperatorsEditIsRefusedAndTheClientGetsTheServerSettingsBack() {
        TestGame game = TestGame.dedicated(false);
        ServerPlayer other = game.join("Other");
        String serverSettings = ModConfig.serializeAllSettings();
        int otherReceived = other.receivedPayloads.size();

        NeoForgeNetwork.sendSettingsToServer(serverSettings.replaceFirst("^true", "false"));

        // The server value and the file are unchanged, the sender got the unchanged settings back,
        // and the other player got no message.
        assertTrue(ModConfig.isTreeEnabled);
        assertTrue(TestGame.configFile().contains("treeEnabled=true"));
        assertEquals(new ServerConfigMessage(true, false, serverSettings), lastConfig(game.player));
        assertEquals(otherReceived, other.receivedPayloads.size());

        int ownReceived = game.player.receivedPayloads.size();
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();
        assertEquals(ownReceived + 1, game.player.receivedPayloads.size(), "a locked client asks for the server's settings");
        assertEquals(serverSettings, lastConfig(game.player).data());
    }
}
