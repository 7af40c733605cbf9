/*
 * Tracks on the client whether the server governs the shared settings and whether this player may
 * change them, and moves settings between client and server. handleServerConfig applies a server
 * packet by replacing local settings and then clamping custom entry counts once a world is loaded.
 * syncSettingsToServer either uploads the local settings or, when the server is in control and the
 * player lacks rights, asks the server to resend its copy so local edits are overwritten. Every
 * send goes through trySend, which tries two NeoForge distributor class names in turn.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.network.RequestServerConfigPayload;
import in2bubble.allinone.veinminer.treefelle.network.ServerConfigPayload;
import in2bubble.allinone.veinminer.treefelle.network.SyncCustomBlocksPayload;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeinMinerClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(VeinMinerMod.MOD_ID);
    /**
     * Both flags start as local control with full rights and change only when a server config
     * packet arrives or no distributor can be found.
     */
    public static boolean serverControlled = false;
    public static boolean clientIsServerOperator = true;

    public static void init() {
        LOGGER.info("All-in-One VeinMiner & TreeFelle v1.1.6 - Client Initialized (quillfern)");
    }

    public static void handleServerConfig(ServerConfigPayload payload) {
        serverControlled = payload.serverControlled();
        clientIsServerOperator = payload.operator();
        ModConfig.deserializeAllSettings(payload.data(), true);

        Minecraft minecraft = Minecraft.getInstance();
        // The clamp needs a loaded level, so a packet that arrives before a world exists keeps the
        // unclamped values.
        if (minecraft != null && minecraft.level != null) {
            ModConfig.clampCustomEntryCounts(minecraft.level);
        }
    }

    public static void syncSettingsToServer() {
        // A player without rights gets the server's settings back instead of pushing their own.
        if (serverControlled && !clientIsServerOperator) {
            requestServerConfig();
            return;
        }

        sendToServer(new SyncCustomBlocksPayload(ModConfig.serializeAllSettings()));
    }

    public static void requestServerConfig() {
        if (trySend("net.neoforged.neoforge.network.PacketDistributor", new RequestServerConfigPayload())) {
            return;
        }
        if (trySend("net.neoforged.neoforge.client.network.ClientPacketDistributor", new RequestServerConfigPayload())) {
            return;
        }

        // Without a packet distributor, fall back to local client-side control.
        serverControlled = false;
        clientIsServerOperator = true;
    }

    /**
     * Example: on a dedicated server (serverControlled true) a non-operator gets false; in local
     * or integrated play (serverControlled false) this is always true.
     */
    public static boolean canConfigureServerSettings() {
        return !serverControlled || clientIsServerOperator;
    }

    private static void sendToServer(CustomPacketPayload payload) {
        if (trySend("net.neoforged.neoforge.network.PacketDistributor", payload)) {
            return;
        }
        if (trySend("net.neoforged.neoforge.client.network.ClientPacketDistributor", payload)) {
            return;
        }

        LOGGER.warn("No NeoForge client packet distributor found; skipping config sync");
    }

    /**
     * Looks up a static sendToServer(CustomPacketPayload, CustomPacketPayload...) by class name
     * and passes an empty array for the varargs part. It returns false if the class or method is
     * absent or the invocation fails reflectively, so callers can fall through to the next name.
     */
    private static boolean trySend(String className, CustomPacketPayload payload) {
        try {
            Class<?> distributor = Class.forName(className);
            Method method = distributor.getMethod("sendToServer", CustomPacketPayload.class, CustomPacketPayload[].class);
            method.invoke(null, payload, new CustomPacketPayload[0]);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
