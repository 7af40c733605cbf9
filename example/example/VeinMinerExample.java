/*
 * Runs the mod end to end: the mod is built on a fresh event bus, an integrated server and the
 * client are joined, and a crouching player breaks three prepared sites, a tree, an ore vein and a
 * dirt patch. For each break, breakAs ticks the server until the site stops changing, then prints
 * the blocks removed, the drops, the experience and the tool wear. Two screens are then opened by
 * clicking their drawn text. The properties config file is read before and after the screens, so
 * the printout shows which settings they changed. settings() throws if that file does not exist by
 * the time it is first read.
 */
package example;

import in2bubble.allinone.veinminer.treefelle.AllInOneVeinMinerTreeFelle;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Does the host's part with the stand-in in stubs/: NeoForge starts the mod on a client with an integrated
 * server, a player logs in, breaks a tree, an ore vein and dirt while crouching, then opens the two screens.
 */
public final class VeinMinerExample {
    /**
     * Resolved once from the NeoForge config directory; the deletion at the start of main and
     * every settings() read use this one path.
     */
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("veinminer.properties");
    /**
     * A cube 2000 blocks wide around the origin that holds all three sites (x from -1 to 22), so
     * the entity queries in breakAs reach drops and orbs from any of them.
     */
    private static final AABB EVERYWHERE = new AABB(-1000, -1000, -1000, 1000, 1000, 1000);

    public static void main(String[] args) throws IOException {
        Files.deleteIfExists(CONFIG_FILE); // a new game directory for every run

        // The mod constructor registers its listeners on this bus. RegisterPayloadHandlersEvent is
        // posted only afterwards, so any handler the constructor added for it runs.
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(AllInOneVeinMinerTreeFelle.MOD_ID);
        new AllInOneVeinMinerTreeFelle(modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());

        GameProfile profile = new GameProfile(UUID.randomUUID(), "Alex");
        // false makes this an integrated server, and giving it the player's profile makes that
        // player its single-player owner, which joinServer checks before recording the server.
        MinecraftServer server = new MinecraftServer(false, profile);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        Minecraft minecraft = Minecraft.getInstance();
        // joinServer sets the client's connection and level before placeNewPlayer posts
        // PlayerLoggedInEvent.
        minecraft.joinServer(server, player);
        server.getPlayerList().placeNewPlayer(player);
        // Set once and never cleared, so all three breaks happen while crouching; isCrouching
        // reads this flag.
        player.setShiftKeyDown(true);

        // A tree: a trunk with a branch, leaves on top, and one log in the trunk that the player placed.
        List<BlockPos> tree = new ArrayList<>();
        // Six trunk logs at x=0, z=0 for y from 1 to 6, a branch log beside y=3 and a 3×3 leaf
        // layer at y=7 make 6 + 1 + 9 = 16 positions in tree.
        for (int y = 1; y <= 6; y++) {
            tree.add(put(level, new BlockPos(0, y, 0), Blocks.OAK_LOG));
        }
        tree.add(put(level, new BlockPos(1, 3, 0), Blocks.OAK_LOG));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                tree.add(put(level, new BlockPos(x, 7, z), Blocks.OAK_LEAVES));
            }
        }
        // The log at y=3 is placed again through placeBlock, which posts EntityPlaceEvent for this
        // player. The print after the tree is broken reports whether that log is still there.
        BlockPos placedLog = new BlockPos(0, 3, 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.OAK_LEAVES));
        player.gameMode.placeBlock(placedLog, Blocks.OAK_LOG.defaultBlockState());

        // An iron ore vein (deepslate iron too) with a coal ore touching it, and a patch of dirt.
        List<BlockPos> vein = List.of(put(level, new BlockPos(10, 1, 0), Blocks.IRON_ORE), put(level, new BlockPos(11, 1, 0), Blocks.IRON_ORE),
                put(level, new BlockPos(11, 2, 1), Blocks.IRON_ORE), put(level, new BlockPos(12, 1, 0), Blocks.DEEPSLATE_IRON_ORE),
                put(level, new BlockPos(12, 2, 0), Blocks.COAL_ORE));
        // A 5×5 patch at y=0, x from 18 to 22 and z from -2 to 2: 25 positions.
        List<BlockPos> dirt = new ArrayList<>();
        for (int x = 18; x <= 22; x++) {
            for (int z = -2; z <= 2; z++) {
                dirt.add(put(level, new BlockPos(x, 0, z), Blocks.DIRT));
            }
        }

        player.setPos(0.5D, 1.0D, -2.5D);
        breakAs(server, player, new ItemStack(Items.IRON_AXE), new BlockPos(0, 1, 0), "log with an iron axe", tree);
        System.out.println("  player-placed log at " + placedLog + " still there: " + level.getBlockState(placedLog).is(Blocks.OAK_LOG));
        player.setPos(10.5D, 1.0D, -2.5D);
        breakAs(server, player, new ItemStack(Items.IRON_PICKAXE), new BlockPos(10, 1, 0), "iron ore with an iron pickaxe", vein);
        player.setPos(20.5D, 1.0D, -1.5D);
        // A pitch of 80 degrees looks almost straight down: getLookAngle gives y = -sin(80°) ≈
        // -0.98.
        player.setXRot(80.0F);
        breakAs(server, player, new ItemStack(Items.IRON_SHOVEL), new BlockPos(20, 0, 0), "dirt with an iron shovel, looking down", dirt);

        // Taken after all breaks and before any screen opens, so the comparison at the end covers
        // only what happens while the screens are open.
        Map<String, String> before = settings();
        minecraft.setScreen(new PauseScreen(true));
        // The first click must replace the pause screen with the options screen, because the next
        // click looks for "Tree Feller" on whatever screen is then current.
        click(minecraft, "All-in-One Options");
        System.out.println("Pause menu button opened: " + minecraft.screen.getClass().getSimpleName());
        click(minecraft, "Tree Feller");
        // onClose runs the screen's own closing; setScreen(null) then calls removed() on the
        // current screen and leaves no screen shown.
        minecraft.screen.onClose();
        minecraft.setScreen(null);

        // orElseThrow fails if no config-screen factory was registered on the container; null is
        // passed as the parent screen.
        Screen configScreen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
        minecraft.setScreen(configScreen);
        System.out.println("Mods list config screen opened: " + minecraft.screen.getClass().getSimpleName());
        minecraft.screen.onClose();
        printChanges(before, settings());
    }

    /**
     * Returns the position it set, so the site lists are built while the blocks are placed.
     */
    private static BlockPos put(ServerLevel level, BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    /**
     * Puts tool in the main hand, breaks pos, and ticks until the count of non-air site positions
     * has not changed for five ticks in a row. It then counts every item and orb entity in
     * EVERYWHERE and discards each one after counting it.
     */
    private static void breakAs(MinecraftServer server, ServerPlayer player, ItemStack tool, BlockPos pos, String what, List<BlockPos> site) {
        ServerLevel level = player.level();
        player.setItemSlot(EquipmentSlot.MAINHAND, tool);
        // Experience can come as orbs or as points added straight to the player; the printed total
        // is the orb values plus the rise in totalExperience.
        int experienceBefore = player.totalExperience;
        player.gameMode.destroyBlock(pos);
        int ticks = 0;
        int standing = standing(level, site);
        // quiet counts ticks in a row with no change, and any change resets it. Example: counts 16
        // → 10 → 4 over ticks 1 and 2, then 4 for ticks 3 to 7, ends with ticks = 7.
        for (int quiet = 0; quiet < 5; ticks++) {
            server.tickServer(() -> true);
            int now = standing(level, site);
            quiet = now == standing ? quiet + 1 : 0;
            standing = now;
        }

        Map<String, Integer> drops = new TreeMap<>();
        // The TreeMap sorts the printed drops by item id, and merge adds up the counts of separate
        // stacks of the same item.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, EVERYWHERE)) {
            drops.merge(item.getItem().getItem().toString(), item.getItem().getCount(), Integer::sum);
            item.discard();
        }
        int orbs = 0;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, EVERYWHERE)) {
            orbs += orb.getValue();
            orb.discard();
        }
        System.out.println("Broke " + what + " at " + pos + " (crouching, " + ticks + " server ticks):");
        // site.size() - standing is the number of site positions that are now air.
        System.out.println("  removed " + (site.size() - standing) + " of " + site.size() + " blocks; dropped " + drops
                + "; experience " + (orbs + player.totalExperience - experienceBefore));
        System.out.println("  tool " + tool.getItem() + " damage " + tool.getDamageValue() + "/" + tool.getMaxDamage());
    }

    /**
     * Any non-air block counts as standing, including one that differs from the block originally
     * put there.
     */
    private static int standing(ServerLevel level, List<BlockPos> site) {
        return (int) site.stream().filter(pos -> !level.getBlockState(pos).isAir()).count();
    }

    /** Clicks where the screen drew the text, as a player would. */
    private static void click(Minecraft minecraft, String text) {
        GuiGraphics graphics = new GuiGraphics();
        // Rendering with the mouse at (0, 0) fills drawnText with each string at its scaled screen
        // position. The click lands one pixel right of and below the text's top-left corner, which
        // must fall inside the widget that drew it.
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        for (GuiGraphics.DrawnText drawn : graphics.drawnText) {
            if (drawn.text().equals(text)) {
                minecraft.screen.mouseClicked(drawn.x() + 1, drawn.y() + 1, 0);
                return;
            }
        }
        throw new IllegalStateException("Nothing on " + minecraft.screen.getClass().getSimpleName() + " shows " + text);
    }

    /**
     * Loads the file into a TreeMap so keys print in sorted order. A missing file makes
     * newBufferedReader throw NoSuchFileException.
     */
    private static Map<String, String> settings() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            properties.load(reader);
        }
        Map<String, String> sorted = new TreeMap<>();
        properties.forEach((key, value) -> sorted.put(key.toString(), value.toString()));
        return sorted;
    }

    private static void printChanges(Map<String, String> before, Map<String, String> after) {
        System.out.println("Settings before: " + before);
        System.out.println("Settings after:  " + after);
        // Only keys in after are checked: a key found only in before is never reported, and a new
        // key prints null as its old value.
        after.forEach((key, value) -> {
            if (!value.equals(before.get(key))) {
                System.out.println("  changed " + key + ": " + before.get(key) + " -> " + value);
            }
        });
    }
}
