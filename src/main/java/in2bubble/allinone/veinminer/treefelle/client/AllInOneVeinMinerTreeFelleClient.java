/*
 * Holds the client's view of server control and operator status and keeps local settings in step
 * with the server. Incoming server configs overwrite ModConfig on the client thread, and outgoing
 * syncs either push local settings or, for non-operators on a server-controlled game, request the
 * server's config instead. With no connection, the state falls back to local control.
 */
package in2bubble.allinone.veinminer.treefelle.client;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.network.NeoForgeNetwork;
import in2bubble.allinone.veinminer.treefelle.network.ServerConfigMessage;

import net.minecraft.client.Minecraft;

public final class AllInOneVeinMinerTreeFelleClient {
    public static boolean serverControlled;
    /**
     * Starts true so settings stay editable until a server message says otherwise.
     */
    public static boolean clientIsServerOperator = true;

    private AllInOneVeinMinerTreeFelleClient() {
    }

    public static void acceptServerConfig(ServerConfigMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        // The update is queued onto the client thread so ModConfig and these flags are changed
        // there.
        minecraft.execute(() -> {
            serverControlled = message.serverControlled();
            clientIsServerOperator = message.operator();
            ModConfig.deserializeAllSettings(message.data(), true);
            // Custom entry counts are clamped only after the new data is loaded, against the
            // current client level.
            ModConfig.clampCustomEntryCounts(minecraft.level);
        });
    }

    public static void syncSettingsToServer() {
        if (Minecraft.getInstance().getConnection() == null) {
            serverControlled = false;
            clientIsServerOperator = true;
            return;
        }
        // A non-operator on a server-controlled game may not push settings, so local edits are
        // replaced by a fresh copy of the server's config.
        if (serverControlled && !clientIsServerOperator) {
            requestServerConfig();
            return;
        }
        NeoForgeNetwork.sendSettingsToServer(ModConfig.serializeAllSettings());
    }

    public static void requestServerConfig() {
        if (Minecraft.getInstance().getConnection() == null) {
            serverControlled = false;
            clientIsServerOperator = true;
            return;
        }
        NeoForgeNetwork.requestServerConfig();
    }

    public static boolean canConfigureServerSettings() {
        return !serverControlled || clientIsServerOperator;
    }

    public static boolean canEditSettings() {
        return canConfigureServerSettings();
    }
}
