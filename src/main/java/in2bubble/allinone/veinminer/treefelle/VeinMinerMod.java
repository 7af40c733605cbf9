/*
 * Entry point for the mod on both sides. It loads the config, starts the chain-break scheduler,
 * registers three payloads and listens for logins and commands. The server accepts uploaded
 * settings only from players allowed to configure, meaning the integrated-server host or an
 * operator. Accepted settings are clamped, saved and broadcast to everyone, while a rejected
 * sender gets the server's copy back. Each config packet records the operator flag it carried in
 * LAST_SENT_OPERATOR_STATE, and after an op or deop command a scheduled task resends config to
 * each player whose flag changed. Operator status is found through a chain of reflective lookups.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakScheduler;
import in2bubble.allinone.veinminer.treefelle.network.RequestServerConfigPayload;
import in2bubble.allinone.veinminer.treefelle.network.ServerConfigPayload;
import in2bubble.allinone.veinminer.treefelle.network.SyncCustomBlocksPayload;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(VeinMinerMod.MOD_ID)
public class VeinMinerMod {
    public static final String MOD_ID = "all_in_one_veinminer";
    public static final String MOD_VERSION = "1.1.6";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Holds the operator flag last sent to each player, keyed by UUID. It is written only by
     * sendServerConfig, and refreshChangedPermissionStates compares against it and drops offline
     * players.
     */
    private static final Map<UUID, Boolean> LAST_SENT_OPERATOR_STATE = new HashMap<>();

    public VeinMinerMod(IEventBus modEventBus) {
        modEventBus.addListener(this::registerPayloadHandlers);
        ModConfig.load();
        ChainBreakScheduler.register();
        NeoForge.EVENT_BUS.addListener(VeinMinerMod::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(VeinMinerMod::onCommand);
        
        LOGGER.info("All-in-One VeinMiner & TreeFelle v1.1.6 by quillfern - Focused Harvesting Mode Active");
    }

    private void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(MOD_ID);

        registrar.playToServer(SyncCustomBlocksPayload.TYPE, SyncCustomBlocksPayload.STREAM_CODEC, (payload, context) -> {
            // NeoForge runs payload handlers off the main thread, so config changes and server
            // lookups are deferred to the game thread.
            context.enqueueWork(() -> {
                Player contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player) {
                    MinecraftServer server = player.level().getServer();
                    if (server == null) {
                        return;
                    }

                    // Sending the server's config back makes the rejected client drop its local
                    // edits and see the current rights.
                    if (!canPlayerConfigure(server, player)) {
                        sendServerConfig(server, player);
                        LOGGER.warn("Rejected config sync from non-OP player: {}", player.getName().getString());
                        return;
                    }

                    // The order matters: apply, clamp against the sender's level, save, then
                    // broadcast, so every client including the sender receives the clamped values
                    // that were saved.
                    ModConfig.deserializeAllSettings(payload.data(), true);
                    ModConfig.clampCustomEntryCounts(player.level());
                    ModConfig.save();
                    broadcastServerConfig(server);
                    LOGGER.info("Config synced from player: {}", player.getName().getString());
                }
            });
        });

        registrar.playToServer(RequestServerConfigPayload.TYPE, RequestServerConfigPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                Player contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player) {
                    MinecraftServer server = player.level().getServer();
                    if (server == null) {
                        return;
                    }
                    sendServerConfig(server, player);
                }
            });
        });

        // Client-bound handler; it too defers to the game thread before touching client config
        // state.
        registrar.playToClient(ServerConfigPayload.TYPE, ServerConfigPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> VeinMinerClient.handleServerConfig(payload));
        });
    }

    private static boolean canPlayerConfigure(MinecraftServer server, ServerPlayer player) {
        // A null server, or the owner of an integrated server, is always allowed. A dedicated
        // server never takes the owner branch and so relies only on the operator checks.
        if (server == null || (!server.isDedicatedServer() && server.isSingleplayerOwner(new NameAndId(player.getGameProfile())))) {
            return true;
        }
        return hasOperatorPermission(server, player);
    }

    private static void sendServerConfig(MinecraftServer server, ServerPlayer player) {
        // Server control is reported only for dedicated servers. A non-host on an integrated
        // server therefore still uploads, but is rejected and resynced unless they are an
        // operator.
        boolean serverControlled = server != null && server.isDedicatedServer();
        boolean operator = canPlayerConfigure(server, player);
        ServerConfigPayload payload = new ServerConfigPayload(serverControlled, operator, ModConfig.serializeAllSettings());
        PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
        // Recorded after sending, so refreshChangedPermissionStates treats this flag as what the
        // client currently knows.
        LAST_SENT_OPERATOR_STATE.put(player.getUUID(), operator);
    }

    private static void broadcastServerConfig(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendServerConfig(server, player);
        }
    }

    private static void refreshChangedPermissionStates(MinecraftServer server) {
        // Drops entries for players no longer online, so the map does not grow with every player
        // who has ever joined.
        LAST_SENT_OPERATOR_STATE.keySet().removeIf(playerId -> server.getPlayerList().getPlayer(playerId) == null);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean operator = canPlayerConfigure(server, player);
            Boolean previous = LAST_SENT_OPERATOR_STATE.get(player.getUUID());
            // A missing entry means this player was never sent a config, so they get one now as
            // well.
            if (previous == null || previous != operator) {
                sendServerConfig(server, player);
                LOGGER.info("Updated config permissions for player: {} -> {}",
                        player.getName().getString(),
                        operator ? "OP" : "SERVER");
            }
        }
    }

    /**
     * The checks run in order and the first that yields true wins. gameProfile and nameAndId from
     * the earlier steps are reused in the op-list checks at the end. If getOps is not found, the
     * result is false.
     */
    private static boolean hasOperatorPermission(MinecraftServer server, ServerPlayer player) {
        // Op status is checked through several reflection-based fallbacks.
        if (invokeBoolean(player, "hasPermissions", 2) || invokeBoolean(player, "hasPermission", 2)) {
            return true;
        }

        Object gameProfile = invokeNoArg(player, "getGameProfile");
        if (gameProfile != null && invokeIsOp(server.getPlayerList(), gameProfile)) {
            return true;
        }

        Object nameAndId = invokeNoArg(player, "getNameAndId");
        if (nameAndId != null && invokeIsOp(server.getPlayerList(), nameAndId)) {
            return true;
        }

        // The direct call is wrapped so that a runtime failure falls through to the op-list
        // lookups instead of aborting the check.
        try {
            if (server.getPlayerList().isOp(new NameAndId(player.getGameProfile()))) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        Object ops = invokeNoArg(server.getPlayerList(), "getOps");
        if (ops != null) {
            return invokeOpListCheck(ops, gameProfile)
                    || invokeOpListCheck(ops, nameAndId)
                    || invokeOpListByUuid(ops, player.getUUID());
        }

        return false;
    }

    /**
     * Only public methods taking a single int are found, and only a Boolean true result counts; a
     * missing method, a non-Boolean result or a reflective failure gives false.
     */
    private static boolean invokeBoolean(Object target, String methodName, int value) {
        try {
            Object result = target.getClass().getMethod(methodName, int.class).invoke(target, value);
            return result instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A method that returns null and a missing method both give null here, so callers cannot tell
     * them apart.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Tries each public one-argument isOp whose parameter type accepts the subject's runtime
     * class. The first overload that returns a Boolean decides, even if it returns false, so later
     * overloads are not tried after that.
     */
    private static boolean invokeIsOp(Object playerList, Object subject) {
        if (subject == null) {
            return false;
        }

        Method[] methods = playerList.getClass().getMethods();
        for (Method method : methods) {
            if (!method.getName().equals("isOp") || method.getParameterCount() != 1) {
                continue;
            }

            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(subject.getClass())) {
                continue;
            }

            try {
                Object result = method.invoke(playerList, subject);
                if (result instanceof Boolean bool) {
                    return bool;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return false;
    }

    /**
     * Accepts one-argument contains, get or isOp methods. A Boolean result is returned as is,
     * while any other non-null result, such as an entry found by get, counts as true. Because
     * getMethods has no fixed order, which matching method decides first is not fixed either.
     */
    private static boolean invokeOpListCheck(Object ops, Object subject) {
        if (subject == null) {
            return false;
        }

        Method[] methods = ops.getClass().getMethods();
        for (Method method : methods) {
            if (method.getParameterCount() != 1) {
                continue;
            }

            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(subject.getClass())) {
                continue;
            }

            String name = method.getName();
            if (!name.equals("contains") && !name.equals("get") && !name.equals("isOp")) {
                continue;
            }

            try {
                Object result = method.invoke(ops, subject);
                if (result instanceof Boolean bool) {
                    return bool;
                }
                if (result != null && !void.class.equals(method.getReturnType())) {
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return false;
    }

    /**
     * Tries zero-argument getEntries, getValues and values, and returns true on the first result
     * that holds the UUID. A failing or non-matching method moves on to the next one.
     */
    private static boolean invokeOpListByUuid(Object ops, UUID playerId) {
        Method[] methods = ops.getClass().getMethods();
        for (Method method : methods) {
            if (method.getParameterCount() != 0) {
                continue;
            }

            String name = method.getName();
            if (!name.equals("getEntries") && !name.equals("getValues") && !name.equals("values")) {
                continue;
            }

            try {
                Object result = method.invoke(ops);
                if (containsUuid(result, playerId)) {
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return false;
    }

    /**
     * Accepts an Iterable, an array, or a single object, and checks each element with
     * entryHasUuid.
     */
    private static boolean containsUuid(Object value, UUID playerId) {
        if (value == null) {
            return false;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                if (entryHasUuid(entry, playerId)) {
                    return true;
                }
            }
            return false;
        }

        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (entryHasUuid(Array.get(value, i), playerId)) {
                    return true;
                }
            }
            return false;
        }

        return entryHasUuid(value, playerId);
    }

    /**
     * Checks an entry by recursing into getKey and getUser, then comparing getId and id against
     * the UUID with equals. The last resort is a text match: an entry whose toString includes the
     * UUID's string form counts as a match.
     */
    private static boolean entryHasUuid(Object entry, UUID playerId) {
        if (entry == null) {
            return false;
        }

        Object key = invokeNoArg(entry, "getKey");
        if (key != null && entryHasUuid(key, playerId)) {
            return true;
        }

        Object user = invokeNoArg(entry, "getUser");
        if (user != null && entryHasUuid(user, playerId)) {
            return true;
        }

        Object id = invokeNoArg(entry, "getId");
        if (playerId.equals(id)) {
            return true;
        }

        Object profileId = invokeNoArg(entry, "id");
        if (playerId.equals(profileId)) {
            return true;
        }

        return entry.toString().contains(playerId.toString());
    }

    /**
     * A joining player is told at once whether the server is in control and whether they are an
     * operator, which also starts their entry in the operator-state map.
     */
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            if (server != null) {
                sendServerConfig(server, player);
            }
        }
    }

    /**
     * NeoForge fires this event before the command runs, so the permission refresh is queued as a
     * server task and sees the op list after the command has changed it. It runs whether or not
     * the command succeeded, since the refresh only resends on a real change.
     */
    private static void onCommand(CommandEvent event) {
        String command = event.getParseResults().getReader().getString().trim();
        if (!isOperatorCommand(command)) {
            return;
        }

        CommandSourceStack source = event.getParseResults().getContext().getSource();
        MinecraftServer server = source.getServer();
        server.schedule(new TickTask(server.getTickCount(), () -> refreshChangedPermissionStates(server)));
    }

    /**
     * Example: "/minecraft:deop Alex" becomes "minecraft:deop Alex", then "deop Alex", which
     * matches. "opme" does not match because the name must be exactly "op" or "deop", or be
     * followed by a space.
     */
    private static boolean isOperatorCommand(String command) {
        String normalized = command.startsWith("/") ? command.substring(1).trim() : command;
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }

        return normalized.equals("op") || normalized.startsWith("op ")
                || normalized.equals("deop") || normalized.startsWith("deop ");
    }
}
