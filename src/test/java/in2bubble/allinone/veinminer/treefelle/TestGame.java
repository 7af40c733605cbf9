/*
 * Starts the mod once and builds test worlds on the stubbed game classes. The static initializer
 * constructs the mod on a new event bus and posts RegisterPayloadHandlersEvent. Each factory then
 * deletes the config file, reloads ModConfig defaults and creates a server, its overworld and a
 * player named Alex, whom the one shared Minecraft client joins. Tests add players with join,
 * place and read blocks, break one with breakWith, and drive the client's current screen through
 * click, backspace and type.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The host's part in the tests: NeoForge starting the mod on a client, a new world with players, a player's input. */
final class TestGame {
    /**
     * The file ModConfig saves to, as the tests that read it after a save show; deleting it makes
     * the next load start from defaults.
     */
    static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("veinminer.properties");
    static final ModContainer CONTAINER = new ModContainer(AllInOneVeinMinerTreeFelle.MOD_ID);

    static {
        // Runs once, when the class is first used, so the mod is constructed and its payloads
        // registered before any world exists.
        startMod(CONTAINER);
    }

    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;

    private TestGame(boolean dedicated, boolean operator) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Alex");
        // Only an integrated server gets Alex's profile as its owner. Minecraft.joinServer asks
        // the server whether the player is that owner, which decides whether the client counts as
        // hosting a single-player world.
        server = new MinecraftServer(dedicated, dedicated ? null : profile);
        level = server.overworld();
        player = new ServerPlayer(server, level, profile);
        // Granted before the player is placed on the server, so Alex is already an operator when
        // logging in.
        if (operator) {
            server.getPlayerList().op(profile);
        }
        // The Minecraft instance is shared by every test, so any screen an earlier test left open
        // is closed and told it was removed.
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().joinServer(server, player);
        server.getPlayerList().placeNewPlayer(player);
        player.setShiftKeyDown(true);
    }

    static void startMod(ModContainer container) {
        // The mod's constructor gets the bus before the event is posted, so any handler it adds
        // for RegisterPayloadHandlersEvent runs.
        IEventBus modBus = BusBuilder.builder().build();
        new AllInOneVeinMinerTreeFelle(modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Default settings, and a single-player world whose owner is logged in on this client. */
    static TestGame singleplayer() {
        resetConfig();
        return new TestGame(false, false);
    }

    /** Default settings, and a dedicated server with this client's player logged in. */
    static TestGame dedicated(boolean operator) {
        resetConfig();
        return new TestGame(true, operator);
    }

    /**
     * An I/O error is rethrown unchecked, so callers need no throws clause.
     */
    static void resetConfig() {
        try {
            Files.deleteIfExists(CONFIG_FILE);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ModConfig.load();
    }

    static String configFile() {
        try {
            // Throws, wrapped in UncheckedIOException, if nothing has saved the file since the
            // last reset.
            return Files.readString(CONFIG_FILE);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    ServerPlayer join(String name) {
        // The client never joins as this player, so it only receives what the server sends; a
        // random UUID keeps each joined player distinct.
        ServerPlayer other = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(other);
        return other;
    }

    BlockPos put(int x, int y, int z, Block block) {
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    /** The player breaks the block with the tool in hand, as the game does; then the server runs 40 ticks. */
    ItemStack breakWith(ItemStack tool, BlockPos pos) {
        player.setItemSlot(EquipmentSlot.MAINHAND, tool);
        player.gameMode.destroyBlock(pos);
        for (int tick = 0; tick < 40; tick++) {
            server.tickServer(() -> true);
        }
        // Returns the very stack that was put in hand, so the caller can check what breaking did
        // to it.
        return tool;
    }

    boolean isAir(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).isAir();
    }

    /** Renders the screen shown and left-clicks where it last drew the text, as a player would. */
    static void click(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics();
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        // Keeps the last drawing of a matching text, so a repeated label resolves to the one drawn
        // latest. Positions are already multiplied by the pose scale: text drawn at (10, 20) under
        // scale 2 is stored as (20, 40) and clicked at (21, 41).
        GuiGraphics.DrawnText target = graphics.drawnText.stream().filter(drawn -> drawn.text().equals(text))
                .reduce((first, second) -> second)
                .orElseThrow(() -> new AssertionError("The screen shows no " + text + ": " + graphics.drawnText));
        // Button 0 is the left button; the screen focuses the widget that takes the click, so
        // later typing goes to it.
        minecraft.screen.mouseClicked(target.x() + 1, target.y() + 1, 0);
    }

    /** Presses backspace (GLFW key 259) the given number of times. */
    static void backspace(int times) {
        for (int i = 0; i < times; i++) {
            // Only the focused widget gets keys, so a field must be clicked before backspacing or
            // typing into it.
            Minecraft.getInstance().screen.keyPressed(259, 0, 0);
        }
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.getInstance().screen.charTyped(c, 0);
        }
    }
}
