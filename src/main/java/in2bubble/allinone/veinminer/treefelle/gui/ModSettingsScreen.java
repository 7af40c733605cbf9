/*
 * Draws a settings panel with two views. The main view shows three feature toggles and a launcher.
 * The custom view manages per-block chain-break rules held in ModConfig.customEntries. All layout
 * is computed in a virtual coordinate space built around a 440x470 panel and mapped to screen
 * pixels through uiScale. Transparent vanilla Buttons placed in screen pixels catch the clicks,
 * while every visual is painted by hand in virtual units under a scaled pose. syncButtonStates
 * alone decides which buttons are live; every edit passes beginEditSettings, changes ModConfig,
 * then saves and syncs, and closing saves and syncs again before returning to the parent screen.
 */
package in2bubble.allinone.veinminer.treefelle.gui;

import in2bubble.allinone.veinminer.treefelle.VeinMinerClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ModSettingsScreen extends Screen {
    /* ====== GEOMETRY ====== */
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 470;
    /**
     * uiScale divides this by the window's GUI scale. At GUI scale 2 one virtual unit is one
     * scaled pixel, and at GUI scale 4 the panel is drawn at 2/4 = 0.5, so its physical size stays
     * about the same.
     */
    private static final double REFERENCE_GUI_SCALE = 2.0D;
    private static final int PAD = 16;
    /**
     * Width kept free on the right of the card list for the scrollbar; entryListW and deleteX both
     * subtract it so cards and their buttons never overlap the track.
     */
    private static final int SCROLLBAR_GUTTER = 18;

    /**
     * Used only while the panel is at least 360 tall; below that, featureH returns 32 and
     * drawFeatureRow switches to its compact layout.
     */
    private static final int FEATURE_H = 42;
    private static final int FEATURE_GAP = 8;

    /**
     * Number of suggestion rows drawn and of slot buttons created; longer lists are reached by
     * moving suggScroll.
     */
    private static final int MAX_SUGG = 5;
    private static final int SUGG_H = 19;

    /**
     * CARD_H + CARD_GAP = 34 is the vertical stride between saved-block cards, and
     * visibleCardSlots divides the list height by it.
     */
    private static final int CARD_H = 31;
    private static final int CARD_GAP = 3;

    /* ====== PALETTE ====== */
    private static final int OVERLAY = 0x9906090F;
    private static final int PANEL = 0xF0181B27;
    private static final int PANEL_DARK = 0xFF11141D;
    private static final int HEADER = 0xFF202437;
    private static final int SURFACE = 0xFF1B1F2D;
    private static final int SURFACE_2 = 0xFF222739;
    private static final int SURFACE_HOVER = 0xFF2A3045;
    private static final int BORDER = 0xFF343A52;
    private static final int BORDER_SOFT = 0xFF282E40;
    private static final int ACCENT = 0xFF8B7CF6;
    private static final int ACCENT_HOVER = 0xFFA394FF;
    private static final int ACCENT_DARK = 0xFF3D3866;
    private static final int TEXT = 0xFFE8EBF7;
    private static final int TEXT_MUTED = 0xFF9299AE;
    private static final int TEXT_DIM = 0xFF646C83;
    private static final int DANGER = 0xFFC95F70;

    /* ====== STATE / WIDGETS ====== */
    private final Screen parent;
    /**
     * Block ids that match the search, with supported ones (present in toolCache) ahead of
     * unsupported ones. While non-empty it replaces the card list and disables the card buttons.
     */
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Holds one entry per registered block id, and its key set is the whole search space; blocks
     * without an item form map to ItemStack.EMPTY and are skipped when icons are drawn.
     */
    private final Map<String, ItemStack> iconCache = new HashMap<>();
    /**
     * Holds only blocks tagged as mineable by pickaxe, shovel or axe; membership here is what the
     * screen treats as a supported block everywhere.
     */
    private final Map<String, String> toolCache = new HashMap<>();

    private EditBox searchField;
    private boolean customPanelOpen = false;
    /**
     * Index of the first suggestion shown; mouseScrolled keeps it within 0..size-MAX_SUGG, and it
     * resets to 0 whenever suggestions are rebuilt or cleared.
     */
    private int suggScroll    = 0;
    /**
     * clampCardScroll, scrollCards and updateCardScrollFromMouse keep it within 0..max(0, entries
     * - visibleCardSlots).
     */
    private int cardScroll    = 0; // custom chain card list scroll
    /**
     * Starts at -1, which no real limit matches, so the first refreshCustomEntryCounts always
     * counts as a change and syncs the buttons.
     */
    private int lastCustomBlockLimit = -1;
    /**
     * Set when a press lands on the scrollbar; while set, drags move cardScroll, and the next
     * release clears it and consumes that release.
     */
    private boolean draggingCardScrollbar = false;

    /* ====== LOGIC CHECKPOINTS ====== */
    private boolean lastCanEditSettings = true;
    private boolean lastServerControlled = false;

    /**
     * All of these are empty-labelled, fully transparent hit areas; their bounds must match the
     * rectangles the draw methods paint, or clicks land beside what the user sees.
     */
    private Button treeToggleBtn, oreToggleBtn, shovelToggleBtn, customOpenBtn;
    private Button backBtn, doneBtn, worldSyncBtn, manualDifficultyBtn;
    /**
     * Sized MAX_SUGG; slot i resolves to suggestion suggScroll + i when clicked.
     */
    private Button[] suggSlotBtns;
    /**
     * Sized by visibleCardSlots; slot i resolves to entry cardScroll + i when clicked, so
     * scrolling never needs new buttons.
     */
    private Button[] cardCountDownBtns, cardCountUpBtns, cardToggleBtns, cardDeleteBtns;

    /* ===================================================================== */
    /*  LIFECYCLE                                                             */
    /* ===================================================================== */

    public ModSettingsScreen(Screen parent) {
        super(Component.literal("VeinMiner Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Asks the server for its config each time the widgets are built, so permission flags can
        // catch up while the screen is open.
        VeinMinerClient.requestServerConfig();
        buildCaches();

        // On a server where this client may not edit, world sync is forced on so the local
        // difficulty cannot diverge from the server's; onClose repeats this.
        if (isServerDifficultyLocked()) ModConfig.allowWorldDifficultySync = true;
        // Counts and scroll are settled before the card buttons are built, because
        // createCardButtons and syncButtonStates read both.
        refreshCustomEntryCounts();
        clampCardScroll();
        // The search field is recreated empty below, so any leftover suggestions would no longer
        // match its text.
        suggestions.clear();
        suggScroll = 0;

        // The three feature toggles cover the rows drawFeatureRow paints at featureY(0..2); each
        // flips one flag and then saves and pushes the config.
        treeToggleBtn = invisibleButton(contentX(), featureY(0), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.isTreeEnabled = !ModConfig.isTreeEnabled;
            saveAndSyncSettings();
        });
        oreToggleBtn = invisibleButton(contentX(), featureY(1), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.isOreEnabled = !ModConfig.isOreEnabled;
            saveAndSyncSettings();
        });
        shovelToggleBtn = invisibleButton(contentX(), featureY(2), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.isShovelEnabled = !ModConfig.isShovelEnabled;
            saveAndSyncSettings();
        });
        // Entering the custom view asks the server for its config again and drops any old search
        // text.
        customOpenBtn = invisibleButton(contentX(), customOpenY(), contentW(), customOpenH(), () -> {
            VeinMinerClient.requestServerConfig();
            customPanelOpen = true;
            clearSearch();
            syncButtonStates();
        });
        // Same rectangle as drawBackButton. Removing focus from the field stops keyPressed and
        // charTyped from routing keys into a hidden field.
        backBtn = invisibleButton(panelX() + PAD, panelY() + 56, 74, 20, () -> {
            customPanelOpen = false;
            clearSearch();
            if (searchField != null) searchField.setFocused(false);
            syncButtonStates();
        });

        // panelX + panelW - PAD - 60 equals contentX + contentW - 60, the toggle that
        // drawWorldSyncRow paints. Counts are refreshed after the flip because the chain limit
        // follows whichever difficulty source is now active.
        worldSyncBtn = invisibleButton(panelX() + panelW() - PAD - 60, customWorldY() + 10, 48, 18, () -> {
            if (!beginEditSettings() || isServerDifficultyLocked()) return;
            ModConfig.allowWorldDifficultySync = !ModConfig.allowWorldDifficultySync;
            refreshCustomEntryCounts();
            saveAndSyncSettings();
            syncButtonStates();
        });
        // Sits over the difficulty pill drawn at x + w - 114. Clicks do nothing while world sync
        // is on or the difficulty is locked; otherwise next() advances the stored difficulty and
        // the counts are clamped to the new limit.
        manualDifficultyBtn = invisibleButton(panelX() + panelW() - PAD - 114, customDifficultyY() + 9, 102, 18, () -> {
            if (!beginEditSettings()) return;
            if (ModConfig.allowWorldDifficultySync || isServerDifficultyLocked()) return;
            ModConfig.modDifficulty = ModConfig.modDifficulty.next();
            refreshCustomEntryCounts();
            saveAndSyncSettings();
            syncButtonStates();
        });

        createSuggestionButtons();
        createCardButtons();

        // Placed in screen pixels because widgets are not drawn under the scaled pose. It is added
        // with addWidget, not addRenderableWidget, so it takes input but is never rendered;
        // drawSearchBox paints its text and caret.
        searchField = new EditBox(this.font, toScreenX(searchX()), toScreenY(searchY()), toScreenSize(searchW()), toScreenSize(18), Component.empty());
        searchField.setMaxLength(64);
        searchField.setTextColor(TEXT);
        searchField.setTextColorUneditable(TEXT_MUTED);
        // Runs on every text change, including clearSearch's setValue(""), which therefore also
        // empties the suggestions.
        searchField.setResponder(this::updateSuggestions);
        addWidget(searchField);

        // Done goes through onClose, so the final save and sync happen on that path too.
        doneBtn = invisibleButton(doneX(), doneY(), 116, 22, this::onClose);
        // Every button was created visible and active, so this applies the real state before the
        // first frame.
        syncButtonStates();
    }

    /**
     * One button per dropdown row. A click reads the suggestion at suggScroll + slot at that
     * moment and ignores unsupported ids; addEntry checks support again.
     */
    private void createSuggestionButtons() {
        suggSlotBtns = new Button[MAX_SUGG];
        for (int i = 0; i < MAX_SUGG; i++) {
            final int slot = i;
            suggSlotBtns[i] = invisibleButton(searchX(), suggestionY() + slot * SUGG_H, searchW(), SUGG_H, () -> {
                if (!beginEditSettings()) return;
                int idx = suggScroll + slot;
                if (idx < suggestions.size()) {
                    String id = suggestions.get(idx);
                    if (toolCache.containsKey(id)) addEntry(id);
                }
            });
        }
    }

    /**
     * Buttons exist per visible slot, not per entry. Each action re-reads the entry at cardScroll
     * + slot and bounds-checks it, because entries can be added or removed after the buttons were
     * made.
     */
    private void createCardButtons() {
        int visibleSlots = visibleCardSlots();
        cardCountDownBtns = new Button[visibleSlots];
        cardCountUpBtns   = new Button[visibleSlots];
        cardToggleBtns    = new Button[visibleSlots];
        cardDeleteBtns    = new Button[visibleSlots];
        for (int i = 0; i < visibleSlots; i++) {
            final int slot = i;
            int y = cardY(slot), btnY = y + 8;
            int x = entryListX();
            int w = entryListW();
            cardCountDownBtns[i] = invisibleButton(countDownX(x, w), btnY, 16, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                // Count never goes below 2, so pressing minus at 2 leaves it at 2 but still saves.
                if (idx < ModConfig.customEntries.size()) { ModConfig.CustomEntry e = ModConfig.customEntries.get(idx); e.count = Math.max(2, e.count - 1); saveAndSyncSettings(); syncButtonStates(); }
            });
            cardCountUpBtns[i] = invisibleButton(countUpX(x, w), btnY, 16, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                if (idx < ModConfig.customEntries.size()) {
                    ModConfig.CustomEntry e = ModConfig.customEntries.get(idx);
                    // Capped at the current chain limit: with a limit of 8, a count of 8 stays 8,
                    // and syncButtonStates then hides this button.
                    e.count = Math.min(currentCustomBlockLimit(), e.count + 1);
                    saveAndSyncSettings();
                    syncButtonStates();
                }
            });
            cardToggleBtns[i] = invisibleButton(toggleX(x, w), btnY, 44, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                if (idx < ModConfig.customEntries.size()) { ModConfig.CustomEntry e = ModConfig.customEntries.get(idx); e.enabled = !e.enabled; saveAndSyncSettings(); syncButtonStates(); }
            });
            cardDeleteBtns[i] = invisibleButton(deleteX(x, w), btnY, 28, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                // Removal shrinks the list, so scroll is clamped first. With 5 entries, 4 slots
                // and scroll 1, deleting leaves 4 entries, a maximum of 0, and scroll 0.
                if (idx < ModConfig.customEntries.size()) { ModConfig.customEntries.remove(idx); clampCardScroll(); saveAndSyncSettings(); syncButtonStates(); }
            });
        }
    }

    /**
     * Converts the virtual rectangle to screen pixels once, so the bounds are only right for the
     * scale in effect when init ran. Zero alpha hides the vanilla button while leaving it
     * clickable.
     */
    private Button invisibleButton(int x, int y, int w, int h, Runnable action) {
        Button button = Button.builder(Component.empty(), b -> action.run())
                .bounds(toScreenX(x), toScreenY(y), toScreenSize(w), toScreenSize(h))
                .build();
        button.setAlpha(0.0F);
        addRenderableWidget(button);
        return button;
    }

    /* ===================================================================== */
    /*  INPUT (mouse + keyboard)                                              */
    /* ===================================================================== */

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Layout rectangles are in virtual units, so the pointer is converted before any hit test.
        double virtualMouseX = toVirtualX(event.x());
        double virtualMouseY = toVirtualY(event.y());

        // Scrollbar presses count only when the card list is showing and actually scrolls; the
        // press immediately centres the thumb on the pointer.
        if (customPanelOpen && suggestions.isEmpty() && isOnCardScrollbar(virtualMouseX, virtualMouseY)) {
            draggingCardScrollbar = true;
            updateCardScrollFromMouse(virtualMouseY);
            return true;
        }

        // Route clicks into the EditBox explicitly so focus is handled consistently.
        if (customPanelOpen && searchField != null && searchField.visible && searchField.active) {
            // Both the EditBox's pixel bounds and the virtual rectangle are tested, since rounding
            // in toScreen* can shift them by a pixel; a hit on either counts.
            boolean inSearchScreen = contains((int) event.x(), (int) event.y(), searchField.getX(), searchField.getY(), searchField.getWidth(), searchField.getHeight());
            boolean inSearchVirtual = contains((int) virtualMouseX, (int) virtualMouseY, searchX(), searchY(), searchW(), 18);
            boolean inSearch = inSearchScreen || inSearchVirtual;
            // Any click elsewhere in the custom view removes focus from the field.
            searchField.setFocused(inSearch);
            if (inSearch) {
                setFocused(searchField);
                // Only clicks inside the real widget bounds are forwarded, so the EditBox places
                // its cursor from true pixel coordinates; the click is consumed either way.
                if (inSearchScreen && searchField.mouseClicked(event, doubleClick)) return true;
                return true;
            }
        }

        // Super dispatches to the invisible buttons, which is how every other click reaches its
        // action.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingCardScrollbar) {
            updateCardScrollFromMouse(toVirtualY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingCardScrollbar) {
            draggingCardScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the field has focus it sees keys first, so typing does not trigger screen
        // shortcuts; keys it does not consume still reach super.
        if (customPanelOpen && searchField != null && searchField.isFocused()) {
            if (searchField.keyPressed(event)) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters reach the field only while it is focused in the custom view; otherwise super
        // handles them.
        if (customPanelOpen && searchField != null && searchField.isFocused()) {
            if (searchField.charTyped(event)) return true;
        }
        return super.charTyped(event);
    }

    /* ===================================================================== */
    /*  DATA (cache + suggestions)                                            */
    /* ===================================================================== */

    private void buildCaches() {
        // Both maps are refilled from the block registry on each init.
        iconCache.clear();
        toolCache.clear();
        for (Identifier rl : BuiltInRegistries.BLOCK.keySet()) {
            String id = rl.toString();
            Block block = BuiltInRegistries.BLOCK.getOptional(rl).orElse(null);
            if (block == null) continue;
            BlockState state = block.defaultBlockState();
            Item item = block.asItem();
            // Blocks whose item is AIR get an empty stack, which every draw site checks before
            // rendering an icon.
            iconCache.put(id, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
            // The tag order sets the tool: a block tagged for both pickaxe and shovel is recorded
            // as PICKAXE.
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) toolCache.put(id, "PICKAXE");
            else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) toolCache.put(id, "SHOVEL");
            else if (state.is(BlockTags.MINEABLE_WITH_AXE)) toolCache.put(id, "AXE");
        }
    }

    /**
     * Rebuilds the match list from the trimmed, lower-cased query. A prefix match always counts; a
     * substring match counts only for queries of 2+ characters. So "o" matches oak_log but not
     * stone, while "on" matches stone. An empty query leaves the list empty, which brings the card
     * list back.
     */
    private void updateSuggestions(String raw) {
        suggestions.clear();
        suggScroll = 0;
        String q = raw == null ? "" : raw.trim().toLowerCase();
        if (!q.isEmpty()) {
            List<String> supported = new ArrayList<>();
            List<String> unsupported = new ArrayList<>();
            for (String id : iconCache.keySet()) {
                String path = shortBlockName(id).toLowerCase();
                if (!path.startsWith(q) && (q.length() < 2 || !path.contains(q))) continue;
                if (toolCache.containsKey(id)) supported.add(id);
                else unsupported.add(id);
            }
            // Supported ids sort prefix matches first, then alphabetically; unsupported ids are
            // only alphabetical and always come after every supported one.
            supported.sort((a, b) -> compareSuggestionNames(a, b, q));
            unsupported.sort((a, b) -> shortBlockName(a).compareTo(shortBlockName(b)));
            suggestions.addAll(supported);
            suggestions.addAll(unsupported);
        }
        // The slot buttons and card buttons depend on the new list, so they are re-synced here.
        syncButtonStates();
    }

    /**
     * Orders prefix matches before substring-only matches, then by short name. For "log",
     * "log_pile" sorts before "oak_log".
     */
    private int compareSuggestionNames(String a, String b, String q) {
        String ap = shortBlockName(a).toLowerCase();
        String bp = shortBlockName(b).toLowerCase();
        if (ap.startsWith(q) && !bp.startsWith(q)) return -1;
        if (!ap.startsWith(q) && bp.startsWith(q)) return 1;
        return ap.compareTo(bp);
    }

    /**
     * Repeats the permission and support checks because it can be reached from any slot. A block
     * that is already saved only clears the search; no duplicate entry is created.
     */
    private void addEntry(String id) {
        if (!beginEditSettings()) return;
        if (!toolCache.containsKey(id)) return;
        for (ModConfig.CustomEntry e : ModConfig.customEntries) if (e.blockId.equals(id)) { clearSearch(); return; }
        // New rules start enabled with the cached tool and a count of 5, or the limit if that is
        // lower.
        ModConfig.customEntries.add(new ModConfig.CustomEntry(id, Math.min(5, currentCustomBlockLimit()), toolCache.get(id), true));
        saveAndSyncSettings();
        // Jumps to the last page so the new card is visible: with 6 entries and 4 slots, scroll
        // becomes 2.
        cardScroll = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        // clearSearch ends with syncButtonStates, which picks up the new scroll and entry count.
        clearSearch();
    }

    private void clearSearch() {
        suggestions.clear();
        suggScroll = 0;
        if (searchField != null) searchField.setValue("");
        syncButtonStates();
    }

    /**
     * canInteract also holds for non-editors on a server-controlled setup. Their buttons stay
     * live, but each action passes beginEditSettings, which only re-requests config and changes
     * nothing.
     */
    private void syncButtonStates() {
        boolean custom   = customPanelOpen;
        boolean dropOpen = custom && !suggestions.isEmpty();
        boolean canEdit = canEditSettings();
        boolean canProbeServer = isServerControlled();
        boolean canInteract = canEdit || canProbeServer;
        setActive(treeToggleBtn,   !custom && canInteract);
        setActive(oreToggleBtn,    !custom && canInteract);
        setActive(shovelToggleBtn, !custom && canInteract);
        setActive(customOpenBtn,   !custom);
        setActive(backBtn,         custom);
        setActive(doneBtn,         true);

        setActive(worldSyncBtn,        custom && canInteract && !dropOpen && !isServerDifficultyLocked());
        // The manual difficulty button additionally needs world sync off, mirroring the early
        // return in its action.
        setActive(manualDifficultyBtn, custom && canInteract && !dropOpen && !ModConfig.allowWorldDifficultySync && !isServerDifficultyLocked());

        if (searchField != null) {
            searchField.visible = custom;
            // Hiding the field outside the custom view also keeps mouseClicked from routing clicks
            // to it, since that path needs visible and active.
            searchField.active  = custom && canInteract;
            if (!custom) searchField.setFocused(false);
        }

        if (suggSlotBtns != null) {
            for (int i = 0; i < suggSlotBtns.length; i++) {
                int idx = suggScroll + i;
                // Rows with unsupported ids get no live button; they are only drawn, in red.
                boolean active = custom && canInteract && idx < suggestions.size() && toolCache.containsKey(suggestions.get(idx));
                setActive(suggSlotBtns[i], active);
            }
        }

        int count = ModConfig.customEntries.size();
        if (cardCountDownBtns != null) {
            for (int i = 0; i < cardCountDownBtns.length; i++) {
                int idx = cardScroll + i;
                // A card slot is live only while the list is showing (no dropdown) and an entry
                // exists at that index.
                boolean visible = custom && !dropOpen && idx < count;
                setActive(cardCountDownBtns[i],  visible && canInteract);
                // Plus is hidden at the limit, matching the greyed plus that drawEntryCard paints.
                setActive(cardCountUpBtns[i],    visible && canInteract && ModConfig.customEntries.get(idx).count < currentCustomBlockLimit());
                setActive(cardToggleBtns[i],     visible && canInteract);
                setActive(cardDeleteBtns[i],     visible && canInteract);
            }
        }
        lastCanEditSettings = canEdit;
        lastServerControlled = canProbeServer;
    }

    /**
     * Visibility follows activity, so a disabled button neither catches clicks nor shows anything.
     */
    private void setActive(Button button, boolean active) {
        if (button != null) {
            button.active = active;
            button.visible = active;
        }
    }

    /* ===================================================================== */
    /*  RENDERING — MAIN DISPATCHER                                           */
    /* ===================================================================== */

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // Catches permission changes pushed by the server between user actions.
        if (canEditSettings() != lastCanEditSettings || isServerControlled() != lastServerControlled) {
            syncButtonStates();
        }
        // The chain limit can follow the world difficulty, which may change while the screen is
        // open, so counts are clamped every frame.
        refreshCustomEntryCounts();
        // Drawn before the pose is pushed, so the transparent widgets render at screen scale where
        // their bounds are.
        super.extractRenderState(ctx, mx, my, delta);
        int vmx = toVirtualX(mx);
        int vmy = toVirtualY(my);
        // Everything between push and pop is drawn in virtual units and scaled by uiScale,
        // matching the toVirtual conversion of the pointer.
        pushGuiPose(ctx);
        float scale = uiScale();
        scaleGuiPose(ctx, scale);
        drawShell(ctx);
        if (customPanelOpen) drawCustomView(ctx, vmx, vmy);
        else drawMainView(ctx, vmx, vmy);
        drawServerDifficultyTooltip(ctx, vmx, vmy);
        drawDoneButton(ctx, vmx, vmy);
        popGuiPose(ctx);
    }

    /**
     * Pose methods are looked up by name through reflection, trying pushPose and then pushMatrix;
     * if neither exists, or pose() fails, nothing is pushed.
     */
    private void pushGuiPose(GuiGraphicsExtractor ctx) {
        Object pose = currentPose(ctx);
        if (!invokeNoArg(pose, "pushPose")) invokeNoArg(pose, "pushMatrix");
    }

    /**
     * Mirrors pushGuiPose with popPose, then popMatrix.
     */
    private void popGuiPose(GuiGraphicsExtractor ctx) {
        Object pose = currentPose(ctx);
        if (!invokeNoArg(pose, "popPose")) invokeNoArg(pose, "popMatrix");
    }

    private void scaleGuiPose(GuiGraphicsExtractor ctx, float scale) {
        Object pose = currentPose(ctx);
        // Tries scale(x, y, z) with z = 1 first, then the two-argument form; if both fail, drawing
        // stays unscaled.
        if (!invokeScale(pose, scale, true)) invokeScale(pose, scale, false);
    }

    /**
     * Returns null when no public pose() method exists or the call fails; the invoke helpers treat
     * null as a no-op that reports false.
     */
    private Object currentPose(GuiGraphicsExtractor ctx) {
        try {
            return ctx.getClass().getMethod("pose").invoke(ctx);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private boolean invokeNoArg(Object target, String methodName) {
        if (target == null) return false;
        try {
            target.getClass().getMethod(methodName).invoke(target);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private boolean invokeScale(Object target, float scale, boolean threeDimensional) {
        if (target == null) return false;
        try {
            if (threeDimensional) {
                target.getClass().getMethod("scale", float.class, float.class, float.class).invoke(target, scale, scale, 1.0F);
            } else {
                target.getClass().getMethod("scale", float.class, float.class).invoke(target, scale, scale);
            }
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void drawShell(GuiGraphicsExtractor ctx) {
        int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();
        // layoutW and layoutH cover the whole window in virtual units, so this dims the entire
        // screen behind the panel.
        ctx.fill(0, 0, layoutW(), layoutH(), OVERLAY);
        // Drop shadow offset 5 right and 6 down, drawn before the panel so the panel covers all
        // but its edge.
        ctx.fill(px + 5, py + 6, px + pw + 5, py + ph + 6, 0x66000000);
        ctx.fill(px, py, px + pw, py + ph, BORDER);
        ctx.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, PANEL);
        // Header band 48 units tall, followed by a 1-unit divider at y + 48.
        ctx.fill(px + 1, py + 1, px + pw - 1, py + 48, HEADER);
        ctx.fill(px + 1, py + 48, px + pw - 1, py + 49, BORDER_SOFT);

        String title = "VeinMiner Settings";
        // The admin suffix appears only when the server controls settings and this client is an
        // operator.
        if (VeinMinerClient.serverControlled && VeinMinerClient.clientIsServerOperator) title += " - Admin Mode";
        ctx.text(this.font, Component.literal(title), px + PAD, py + 13, TEXT);
        ctx.text(this.font, Component.literal("Modern harvesting controls"), px + PAD, py + 27, TEXT_MUTED);

        String version = "v1.1.6";
        ctx.text(this.font, Component.literal(version), px + pw - PAD - this.font.width(version), py + 18, TEXT_DIM);

        if (VeinMinerClient.serverControlled) {
            String mode = VeinMinerClient.clientIsServerOperator ? "OP" : "SERVER";
            // Mode pill sits 50 units left of the right-aligned version text, and only in
            // server-controlled mode.
            drawPill(ctx, px + pw - PAD - this.font.width(version) - 50, py + 15, 42, 16,
                    mode, VeinMinerClient.clientIsServerOperator ? ACCENT_DARK : PANEL_DARK, TEXT_MUTED);
        }
    }

    /* ===================================================================== */
    /*  VIEW 1: MAIN                                                          */
    /* ===================================================================== */

    private void drawMainView(GuiGraphicsExtractor ctx, int mx, int my) {
        drawSectionLabel(ctx, "Core Features", contentX(), panelY() + 60);
        // Each row is drawn at the same featureY as its invisible toggle; editable follows
        // canEditSettings, so hover tint and bright text vanish for non-editors.
        drawFeatureRow(ctx, new ItemStack(Items.IRON_AXE), "Tree Feller", "Break an entire tree while crouching.",
                featureY(0), ModConfig.isTreeEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.IRON_PICKAXE), "Vein Miner", "Mine a connected ore vein in one action.",
                featureY(1), ModConfig.isOreEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.IRON_SHOVEL), "Shovel 1x3", "Dig three blocks forward with a shovel.",
                featureY(2), ModConfig.isShovelEnabled, canEditSettings(), mx, my);
        drawSectionLabel(ctx, "Advanced", contentX(), customOpenY() - 16);
        drawCustomLauncher(ctx, mx, my);
    }

    /* ===================================================================== */
    /*  VIEW 2: CUSTOM BLOCK CHAIN BREAKER                                    */
    /* ===================================================================== */

    private void drawCustomView(GuiGraphicsExtractor ctx, int mx, int my) {
        // Suggestions and the card list share the lower area; any suggestion replaces the whole
        // list.
        int x = contentX(), w = contentW();
        drawBackButton(ctx, mx, my);
        ctx.centeredText(this.font, Component.literal("Custom Chain Breaker"), panelX() + panelW() / 2, panelY() + 62, TEXT);
        drawWorldSyncRow(ctx, x, customWorldY(), w, mx, my);
        drawManualDifficultyRow(ctx, x, customDifficultyY(), w, mx, my);
        drawBalanceStats(ctx, x, customStatsY(), w);
        drawSearchBox(ctx, x, customSearchLabelY(), mx, my);
        if (!suggestions.isEmpty()) drawSuggestions(ctx, mx, my);
        else drawEntryList(ctx, mx, my);
    }

    /* ===================================================================== */
    /*  UI COMPONENTS                                                         */
    /* ===================================================================== */

    private void drawSectionLabel(GuiGraphicsExtractor ctx, String label, int x, int y) {
        ctx.text(this.font, Component.literal(label.toUpperCase()), x, y, TEXT_DIM);
    }

    private void drawFeatureRow(GuiGraphicsExtractor ctx, ItemStack icon, String title, String desc, int y, boolean enabled, boolean editable, int mx, int my) {
        int x = contentX();
        int w = contentW();
        int h = featureH();
        // Compact rows drop the description and move the icon and title up to fit the 32-unit
        // height.
        boolean compact = h < FEATURE_H;
        boolean hover = editable && contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.fakeItem(icon, x + 12, y + (compact ? 8 : 13));
        ctx.text(this.font, Component.literal(title), x + 36, y + (compact ? 6 : 8), editable ? TEXT : TEXT_MUTED);
        if (!compact) ctx.text(this.font, Component.literal(desc), x + 36, y + 22, editable ? TEXT_MUTED : TEXT_DIM);
        // Toggle is centred vertically: (42 - 18) / 2 = 12 below the row top.
        drawToggle(ctx, x + w - 58, y + (h - 18) / 2, 46, 18, enabled, hover, editable);
    }

    /* ====== MAIN VIEW HELPERS ====== */

    private void drawCustomLauncher(GuiGraphicsExtractor ctx, int mx, int my) {
        int x = contentX(), y = customOpenY(), w = contentW(), h = customOpenH();
        // Below 54 units the subtitle is dropped and the glyph and title move up.
        boolean compact = h < 54;
        boolean hover = contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, hover ? ACCENT_DARK : BORDER_SOFT);
        drawSettingsGlyph(ctx, x + 10, y + (compact ? 13 : 17), hover);
        ctx.text(this.font, Component.literal("Custom Block Manager"), x + 36, y + (compact ? 8 : 10), TEXT);
        if (!compact) ctx.text(this.font, Component.literal("Focused rules that override built-in modes."), x + 36, y + 25, TEXT_MUTED);
        // Shows the total count of saved rules, enabled or not.
        String count = ModConfig.customEntries.size() + " rules";
        drawPill(ctx, x + w - 116, y + (h - 18) / 2, 54, 18, count, SURFACE_2, TEXT_MUTED);
        drawPill(ctx, x + w - 56, y + (h - 18) / 2, 44, 18, "Open", hover ? ACCENT_HOVER : ACCENT, 0xFFFFFFFF);
    }

    private void drawBackButton(GuiGraphicsExtractor ctx, int mx, int my) {
        int x = panelX() + PAD, y = panelY() + 56;
        boolean hover = contains(mx, my, x, y, 74, 20);
        drawBox(ctx, x, y, 74, 20, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.centeredText(this.font, Component.literal("Back"), x + 37, y + 6, hover ? TEXT : TEXT_MUTED);
    }

    /* ====== CUSTOM VIEW ROWS ====== */

    private void drawWorldSyncRow(GuiGraphicsExtractor ctx, int x, int y, int w, int mx, int my) {
        boolean locked = isServerDifficultyLocked();
        // Editing needs both permission and no server lock; without it the row shows no hover
        // tint.
        boolean editable = canEditSettings() && !locked;
        boolean hover = editable && contains(mx, my, x, y, w, 38);
        drawBox(ctx, x, y, w, 38, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.text(this.font, Component.translatable("gui.all_in_one_veinminer.settings.world_sync"), x + 12, y + 7, editable ? TEXT : TEXT_MUTED);
        // Message priority: lack of permission first, then server lock, then the normal
        // description.
        ctx.text(this.font,
                !canEditSettings() ? Component.literal("Server controlled; only OP can change this.") :
                locked ? Component.translatable("gui.all_in_one_veinminer.settings.world_sync.server_locked") :
                        Component.translatable("gui.all_in_one_veinminer.settings.world_sync.desc"),
                x + 12, y + 21, TEXT_MUTED);
        // Drawn as ON whenever locked, which matches the forced flag that init and onClose set.
        drawToggle(ctx, x + w - 60, y + 10, 48, 18, locked || ModConfig.allowWorldDifficultySync, hover, editable);
    }

    private void drawManualDifficultyRow(GuiGraphicsExtractor ctx, int x, int y, int w, int mx, int my) {
        boolean locked = isServerDifficultyLocked();
        boolean syncOn = locked || ModConfig.allowWorldDifficultySync;
        // Manual difficulty is editable only when permitted, not locked, and world sync is off.
        boolean editable = canEditSettings() && !locked && !syncOn;
        boolean hover = editable && contains(mx, my, x, y, w, 34);
        drawBox(ctx, x, y, w, 34, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.text(this.font, Component.literal("Manual Difficulty"), x + 12, y + 6, editable ? TEXT : TEXT_MUTED);
        ctx.text(this.font,
                !canEditSettings() ? Component.literal("Server controlled; only OP can change this.") :
                locked ? Component.translatable("gui.all_in_one_veinminer.settings.difficulty.server_locked") :
                        Component.literal(syncOn ? "Disabled while world sync is ON." : "Click the value to cycle balance."),
                x + 12, y + 19, TEXT_DIM);
        // When locked inside a world, the pill shows the difficulty resolved from the level;
        // otherwise it shows the stored manual value, even while sync makes it inactive.
        String label = locked && minecraft != null && minecraft.level != null
                ? ModConfig.resolveDifficulty(minecraft.level).name()
                : ModConfig.modDifficulty.name();
        int bg = editable ? (hover ? ACCENT_HOVER : ACCENT) : PANEL_DARK;
        int fg = editable ? 0xFFFFFFFF : TEXT_DIM;
        drawPill(ctx, x + w - 114, y + 8, 102, 18, label, bg, fg);
    }

    private void drawBalanceStats(GuiGraphicsExtractor ctx, int x, int y, int w) {
        // Both figures are read through ModConfig with the current level, so they follow whichever
        // difficulty source is active.
        int drain = ModConfig.getCustomBlockDurabilityMultiplier(minecraft != null ? minecraft.level : null);
        int limit = ModConfig.getCustomBlockMaxChainBreakLimit(minecraft != null ? minecraft.level : null);
        // Source label mirrors the rule used elsewhere: world difficulty when locked or when sync
        // is on.
        String source = isServerDifficultyLocked() || ModConfig.allowWorldDifficultySync ? "World difficulty" : "Manual difficulty";
        drawBox(ctx, x, y, w, 46, PANEL_DARK, BORDER_SOFT);
        drawStatBlock(ctx, x + 12, y + 7, "Durability", drain + "x", "Tool wear per custom block.");
        drawStatBlock(ctx, x + 184, y + 7, "Max Blocks", String.valueOf(limit), "Chain cap for one action.");
        ctx.text(this.font, Component.literal(source), x + w - this.font.width(source) - 12, y + 32, TEXT_DIM);
    }

    private void drawStatBlock(GuiGraphicsExtractor ctx, int x, int y, String label, String value, String desc) {
        ctx.text(this.font, Component.literal(label), x, y, TEXT_DIM);
        ctx.text(this.font, Component.literal(value), x + this.font.width(label) + 8, y, TEXT);
        ctx.text(this.font, Component.literal(desc), x, y + 14, TEXT_MUTED);
    }

    /**
     * Paints the search field itself, since the EditBox is never rendered.
     */
    private void drawSearchBox(GuiGraphicsExtractor ctx, int x, int labelY, int mx, int my) {
        ctx.text(this.font, Component.literal("Add Block"), x, labelY, TEXT_DIM);
        int sx = searchX(), sy = searchY();
        boolean focused = searchField != null && searchField.isFocused();
        boolean editable = canEditSettings();
        boolean hover = editable && contains(mx, my, sx, sy, searchW(), 18);
        drawBox(ctx, sx, sy, searchW(), 18, PANEL_DARK, focused ? ACCENT : hover ? BORDER : BORDER_SOFT);
        String value = searchField != null ? searchField.getValue() : "";
        if (value.isEmpty()) {
            ctx.text(this.font, Component.literal(editable ? "Type a block name..." : "Server controlled"), sx + 6, sy + 5, TEXT_DIM);
        } else {
            ctx.text(this.font, Component.literal(value), sx + 6, sy + 5, editable ? TEXT : TEXT_DIM);
        }
        // Caret blinks in 500 ms phases and is placed after the full text width.
        if (editable && focused && (System.currentTimeMillis() / 500L % 2 == 0)) {
            int cursorX = sx + 6 + this.font.width(value);
            ctx.fill(cursorX, sy + 4, cursorX + 1, sy + 14, TEXT);
        }
    }

    private void drawSuggestions(GuiGraphicsExtractor ctx, int mx, int my) {
        int x = searchX(), y = suggestionY(), w = searchW();
        // Rows = min(5, size - suggScroll). Because scroll tops out at size - 5, a list of 5 or
        // more always shows 5 rows.
        int visible = Math.min(MAX_SUGG, suggestions.size() - suggScroll), h = visible * SUGG_H;
        drawBox(ctx, x, y, w, h, PANEL_DARK, ACCENT_DARK);
        for (int i = 0; i < visible; i++) {
            String id = suggestions.get(suggScroll + i);
            boolean supported = toolCache.containsKey(id);
            int rowY = y + i * SUGG_H;
            boolean hover = canEditSettings() && supported && contains(mx, my, x, rowY, w, SUGG_H);
            // Hover highlight only for supported rows when editing is allowed, matching which slot
            // buttons are live.
            if (hover) ctx.fill(x + 1, rowY + 1, x + w - 1, rowY + SUGG_H - 1, SURFACE_HOVER);
            ItemStack blockIcon = iconCache.getOrDefault(id, ItemStack.EMPTY);
            if (!blockIcon.isEmpty()) ctx.fakeItem(blockIcon, x + 4, rowY + 2);
            String name = trim(shortBlockName(id), 30);
            ctx.text(this.font, Component.literal(name), x + 25, rowY + 6, supported ? TEXT : DANGER);
            if (supported) {
                ItemStack toolIcon = toolIconFor(toolCache.get(id));
                if (!toolIcon.isEmpty()) ctx.fakeItem(toolIcon, x + w - 24, rowY + 2);
            } else {
                ctx.text(this.font, Component.literal("Unsupported"), x + w - 78, rowY + 6, DANGER);
            }
        }
        // The "more" count ignores scroll: 12 matches always read "+7 more".
        if (suggestions.size() > MAX_SUGG) ctx.centeredText(this.font, Component.literal("+" + (suggestions.size() - MAX_SUGG) + " more"), x + w / 2, y + h + 4, TEXT_DIM);
    }

    private void drawEntryList(GuiGraphicsExtractor ctx, int mx, int my) {
        int x = entryListX(), w = entryListW(), titleY = listTitleY();
        int count = ModConfig.customEntries.size();
        ctx.text(this.font, Component.literal("Saved Blocks"), x, titleY, TEXT_DIM);
        // Scroll hint appears only when there are more entries than card slots.
        if (count > visibleCardSlots()) {
            String hint = "Scroll";
            ctx.text(this.font, Component.literal(hint), x + w - this.font.width(hint) - 16, titleY, TEXT_DIM);
        }
        if (count == 0) {
            drawBox(ctx, x, entryListY(), w, emptyListH(), PANEL_DARK, BORDER_SOFT);
            // Empty-state text sits around the middle of the box, but never closer than 18 and 34
            // units to its top.
            ctx.centeredText(this.font, Component.literal("No custom blocks added yet"), x + w / 2, entryListY() + Math.max(18, emptyListH() / 2 - 8), TEXT_MUTED);
            ctx.centeredText(this.font, Component.literal("Search above and pick a supported block."), x + w / 2, entryListY() + Math.max(34, emptyListH() / 2 + 8), TEXT_DIM);
            return;
        }
        // The last page may hold fewer cards than slots, hence the count - cardScroll bound.
        int visible = Math.min(visibleCardSlots(), count - cardScroll);
        for (int i = 0; i < visible; i++) drawEntryCard(ctx, ModConfig.customEntries.get(cardScroll + i), i, mx, my);
        drawCardScrollbar(ctx, mx, my);
    }

    private void drawEntryCard(GuiGraphicsExtractor ctx, ModConfig.CustomEntry entry, int slot, int mx, int my) {
        int x = entryListX(), y = cardY(slot), w = entryListW();
        boolean editable = canEditSettings();
        boolean hover = editable && contains(mx, my, x, y, w, CARD_H);
        drawBox(ctx, x, y, w, CARD_H, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);

        ItemStack icon = iconCache.getOrDefault(entry.blockId, ItemStack.EMPTY);
        if (!icon.isEmpty()) ctx.fakeItem(icon, x + 9, y + 8);
        // Budget of about 6 units per character in the gap between the name and the minus button,
        // never under 8 characters.
        int maxNameChars = Math.max(8, (countDownX(x, w) - (x + 38)) / 6);
        ctx.text(this.font, Component.literal(trim(shortBlockName(entry.blockId), maxNameChars)), x + 32, y + 7, editable ? TEXT : TEXT_MUTED);
        ctx.text(this.font, Component.literal(toolLabel(entry.toolType)), x + 32, y + 19, TEXT_DIM);

        drawMiniButton(ctx, countDownX(x, w), y + 8, 16, 16, "-", editable, mx, my);
        // Count text is centred between the minus (countDownX) and plus (countUpX) buttons.
        ctx.centeredText(this.font, Component.literal(String.valueOf(entry.count)), countValueX(x, w), y + 12, TEXT);
        drawMiniButton(ctx, countUpX(x, w), y + 8, 16, 16, "+", editable && entry.count < currentCustomBlockLimit(), mx, my);

        ItemStack toolIcon = toolIconFor(entry.toolType);
        if (!toolIcon.isEmpty()) ctx.fakeItem(toolIcon, toolIconX(x, w), y + 8);

        // Enabled rules use the accent colour, darkened when this client cannot edit; disabled
        // rules use the dark panel colour.
        drawPill(ctx, toggleX(x, w), y + 8, 44, 16, entry.enabled ? "ON" : "OFF",
                entry.enabled ? (editable ? ACCENT : ACCENT_DARK) : PANEL_DARK, entry.enabled && editable ? 0xFFFFFFFF : TEXT_DIM);
        drawPill(ctx, deleteX(x, w), y + 8, 28, 16, "Del", PANEL_DARK, editable ? DANGER : TEXT_DIM);
    }

    private void drawCardScrollbar(GuiGraphicsExtractor ctx, int mx, int my) {
        int count = ModConfig.customEntries.size();
        int visible = visibleCardSlots();
        if (count <= visible) return;
        // Track spans the list area with a minimum height of 24.
        int trackX = scrollbarX(), trackY = entryListY(), trackH = Math.max(24, listBottomY() - entryListY());
        int thumbH = scrollbarThumbH(trackH, count, visible), thumbY = scrollbarThumbY(trackY, trackH, thumbH, count, visible);
        // Hover zones extend 3 units left of the 4-unit track, so the thumb is easier to hit.
        boolean hover = contains(mx, my, trackX - 3, trackY, 10, trackH), thumbHover = contains(mx, my, trackX - 3, thumbY, 10, thumbH);
        ctx.fill(trackX, trackY, trackX + 4, trackY + trackH, PANEL_DARK);
        ctx.fill(trackX + 1, trackY + 1, trackX + 3, trackY + trackH - 1, BORDER_SOFT);
        ctx.fill(trackX - 1, thumbY, trackX + 5, thumbY + thumbH, draggingCardScrollbar || thumbHover ? ACCENT_HOVER : (hover ? ACCENT : ACCENT_DARK));
        ctx.fill(trackX, thumbY + 1, trackX + 4, thumbY + thumbH - 1, draggingCardScrollbar || thumbHover ? ACCENT_HOVER : ACCENT);
    }

    /**
     * Each wheel event moves one card or one suggestion, whatever its size; a positive amount
     * moves toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double virtualMouseX = toVirtualX(mouseX);
        double virtualMouseY = toVirtualY(mouseY);
        // Card scrolling applies anywhere over the list rectangle, gutter included.
        if (customPanelOpen && suggestions.isEmpty() && isInEntryList(virtualMouseX, virtualMouseY)) {
            scrollCards(verticalAmount > 0 ? -1 : 1);
            return true;
        }
        if (customPanelOpen && !suggestions.isEmpty()
                && contains((int) virtualMouseX, (int) virtualMouseY, searchX(), suggestionY(), searchW(), Math.min(MAX_SUGG, suggestions.size()) * SUGG_H)) {
            int max = Math.max(0, suggestions.size() - MAX_SUGG);
            // Clamped to 0..size-5, so the dropdown never shows blank trailing rows.
            suggScroll = Math.max(0, Math.min(suggScroll + (verticalAmount > 0 ? -1 : 1), max));
            syncButtonStates();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void drawDoneButton(GuiGraphicsExtractor ctx, int mx, int my) {
        // doneX centres on the layout width, which matches the panel centre because the panel is
        // centred in that same width.
        int x = doneX(), y = doneY();
        boolean hover = contains(mx, my, x, y, 116, 22);
        drawBox(ctx, x, y, 116, 22, hover ? ACCENT_HOVER : ACCENT, hover ? ACCENT_HOVER : ACCENT);
        ctx.centeredText(this.font, Component.literal("Done"), x + 58, y + 7, 0xFFFFFFFF);
    }

    /* ====== GRAPHICS PRIMITIVES ====== */

    private void drawToggle(GuiGraphicsExtractor ctx, int x, int y, int w, int h, boolean on, boolean hover) {
        // Convenience form that draws the toggle as editable.
        drawToggle(ctx, x, y, w, h, on, hover, true);
    }

    private void drawToggle(GuiGraphicsExtractor ctx, int x, int y, int w, int h, boolean on, boolean hover, boolean editable) {
        // Editable and on uses the bright accent, which brightens on hover; not editable and on
        // uses the dark accent; off is always dark.
        int bg = editable ? (on ? (hover ? ACCENT_HOVER : ACCENT) : PANEL_DARK) : (on ? ACCENT_DARK : PANEL_DARK);
        drawBox(ctx, x, y, w, h, bg, on ? ACCENT_DARK : BORDER_SOFT);
        ctx.centeredText(this.font, Component.literal(on ? "ON" : "OFF"), x + w / 2, y + 5, editable && on ? 0xFFFFFFFF : TEXT_DIM);
    }

    /**
     * 18x18 gear drawn from filled rectangles: four teeth, a solid body, a hollow middle and a
     * centre dot.
     */
    private void drawSettingsGlyph(GuiGraphicsExtractor ctx, int x, int y, boolean hover) {
        int ring = hover ? ACCENT_HOVER : ACCENT;
        int inner = hover ? SURFACE_HOVER : SURFACE_2;
        ctx.fill(x + 6, y, x + 12, y + 3, ring);
        ctx.fill(x + 6, y + 15, x + 12, y + 18, ring);
        ctx.fill(x, y + 6, x + 3, y + 12, ring);
        ctx.fill(x + 15, y + 6, x + 18, y + 12, ring);
        ctx.fill(x + 3, y + 3, x + 15, y + 15, ring);
        ctx.fill(x + 6, y + 6, x + 12, y + 12, inner);
        ctx.fill(x + 8, y + 8, x + 10, y + 10, ring);
    }

    private void drawMiniButton(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label, boolean enabled, int mx, int my) {
        boolean hover = enabled && contains(mx, my, x, y, w, h);
        int bg = enabled ? (hover ? SURFACE_HOVER : SURFACE_2) : PANEL_DARK;
        drawBox(ctx, x, y, w, h, bg, BORDER_SOFT);
        // Label y = (h - 8) / 2 centres text that is about 8 units tall.
        ctx.centeredText(this.font, Component.literal(label), x + w / 2, y + (h - 8) / 2, enabled ? TEXT : TEXT_DIM);
    }

    private void drawPill(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label, int bg, int fg) {
        drawBox(ctx, x, y, w, h, bg, BORDER_SOFT);
        ctx.centeredText(this.font, Component.literal(label), x + w / 2, y + (h - 8) / 2, fg);
    }

    /**
     * Border fill first, then the inner fill inset by 1, leaving a 1-unit outline.
     */
    private void drawBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int fill, int border) {
        ctx.fill(x, y, x + w, y + h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /* ===================================================================== */
    /*  GEOMETRY HELPERS                                                      */
    /* ===================================================================== */

    private boolean contains(int mx, int my, int x, int y, int w, int h) {
        // Half-open test: x + w and y + h lie outside, so adjacent rectangles never share a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Aims for 2 / guiScale, caps it at what fits the panel plus a 16-unit margin, and floors it
     * at 0.25. For GUI scale 3 on a 640x360 screen, desired is 0.667 and the fit is min(640/456,
     * 360/486) = 0.74, so 0.667 is used.
     */
    private float uiScale() {
        double guiScale = minecraft != null ? minecraft.getWindow().getGuiScale() : REFERENCE_GUI_SCALE;
        double desired = REFERENCE_GUI_SCALE / Math.max(1.0D, guiScale);
        double maxFit = Math.min(width / (double) (PANEL_W + 16), height / (double) (PANEL_H + 16));
        return (float) Math.max(0.25D, Math.min(desired, maxFit));
    }

    private int layoutW() {
        // Window width in virtual units, never below the panel plus margin. At width 640 and scale
        // 0.667 this gives about 960.
        return Math.max(PANEL_W + 16, (int) Math.ceil(width / uiScale()));
    }

    private int layoutH() {
        return Math.max(PANEL_H + 16, (int) Math.ceil(height / uiScale()));
    }

    private int toScreenX(int virtualX) {
        return Math.round(virtualX * uiScale());
    }

    private int toScreenY(int virtualY) {
        return Math.round(virtualY * uiScale());
    }

    private int toScreenSize(int virtualSize) {
        // Sizes never round to zero, so every button keeps a clickable pixel even at tiny scales.
        return Math.max(1, Math.round(virtualSize * uiScale()));
    }

    private int toVirtualX(double screenX) {
        // Floor keeps the pointer inside the same virtual cell that a pixel range maps to.
        return (int) Math.floor(screenX / uiScale());
    }

    private int toVirtualY(double screenY) {
        return (int) Math.floor(screenY / uiScale());
    }

    private int panelX() {
        // Panel centred in the virtual layout; all other positions derive from panelX and panelY.
        return layoutW() / 2 - panelW() / 2;
    }

    private int panelY() {
        return layoutH() / 2 - panelH() / 2;
    }

    private int panelW() {
        return PANEL_W;
    }

    private int panelH() {
        return PANEL_H;
    }

    private int contentX() {
        return panelX() + PAD;
    }

    private int contentW() {
        return Math.max(1, panelW() - PAD * 2);
    }

    private int entryListX() {
        return contentX();
    }

    private int entryListW() {
        return Math.max(1, contentW() - SCROLLBAR_GUTTER);
    }

    private int featureY(int index) {
        // With the 470 panel, rows start 76 below the panel top with a stride of 50, so rows 0, 1
        // and 2 sit at +76, +126 and +176.
        return panelY() + (panelH() < 360 ? 64 : 76) + index * (featureH() + featureGap());
    }

    private int customOpenY() {
        // Uses panelY + 248 unless that would push the launcher within 12 of Done. With the
        // current sizes doneY - 54 - 12 is panelY + 368, so +248 wins.
        return Math.min(panelY() + 248, doneY() - customOpenH() - 12);
    }

    private int featureH() {
        return panelH() < 360 ? 32 : FEATURE_H;
    }

    private int featureGap() {
        return panelH() < 360 ? 4 : FEATURE_GAP;
    }

    private int customOpenH() {
        return panelH() < 360 ? 44 : 54;
    }

    private int customWorldY() {
        return panelY() + 86;
    }

    private int customDifficultyY() {
        return panelY() + 130;
    }

    private int customStatsY() {
        return panelY() + 170;
    }

    private int customSearchLabelY() {
        return panelY() + 224;
    }

    private int searchX() {
        // Field starts right after the "Add Block" label width on the same line.
        return contentX() + searchLabelW();
    }

    private int searchY() {
        return panelY() + 236;
    }

    private int searchW() {
        // Field spans the rest of the content width, never narrower than 80.
        return Math.max(80, contentW() - searchLabelW());
    }

    private int suggestionY() {
        return searchY() + 21;
    }

    private int listTitleY() {
        // With current sizes min(+264, +434 - 82 = +352) gives +264, so cards begin at +280.
        return Math.min(panelY() + 264, doneY() - 82);
    }

    private int entryListY() {
        return listTitleY() + 16;
    }

    private int cardY(int slot) {
        return entryListY() + slot * (CARD_H + CARD_GAP);
    }

    private void clampCardScroll() {
        int max = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        // Upper bound is entries minus slots, floored at 0, so a short list always sits at scroll
        // 0.
        cardScroll = Math.max(0, Math.min(cardScroll, max));
    }

    private int doneY() {
        // Done sits 36 units above the panel bottom, at panelY + 434.
        return panelY() + panelH() - 36;
    }

    private int doneX() {
        return layoutW() / 2 - 58;
    }

    private int listBottomY() {
        // Bottom of the card area is 12 above Done, at panelY + 422, and never less than one card
        // below the list top.
        return Math.max(entryListY() + CARD_H, doneY() - 12);
    }

    private int visibleCardSlots() {
        int available = Math.max(CARD_H, listBottomY() - entryListY());
        // With current sizes (422 - 280) / 34 = 142 / 34 gives 4 slots; at least 1 is always
        // returned.
        return Math.max(1, available / (CARD_H + CARD_GAP));
    }

    private int emptyListH() {
        return Math.max(58, listBottomY() - entryListY());
    }

    private int searchLabelW() {
        // Content width 408 / 4 = 102, clamped to the 56..78 range, so the label takes 78.
        return Math.min(78, Math.max(56, contentW() / 4));
    }

    private int countDownX(int x, int w) {
        // Card controls are laid out from this anchor. With w = 390 it is x + 228: value at +33,
        // plus at +40, tool icon at +60 and toggle at +80.
        return x + Math.max(96, w - 162);
    }

    private int countValueX(int x, int w) {
        return countDownX(x, w) + 33;
    }

    private int countUpX(int x, int w) {
        return countDownX(x, w) + 40;
    }

    private int toolIconX(int x, int w) {
        return countDownX(x, w) + 60;
    }

    private int toggleX(int x, int w) {
        return countDownX(x, w) + 80;
    }

    private int deleteX(int x, int w) {
        // Delete sits 30 units left of the card edge, x + 360 for w = 390, just past the toggle's
        // right edge at x + 352.
        return x + w - SCROLLBAR_GUTTER - 12;
    }

    private int scrollbarX() {
        // Track lies 7 units in from the right of the content area, inside the gutter.
        return contentX() + contentW() - 7;
    }

    private int scrollbarThumbH(int trackH, int count, int visible) {
        // Thumb is proportional to the visible share with a minimum of 24: track 142 with 6
        // entries and 4 slots gives 94.
        return Math.max(24, trackH * visible / count);
    }

    private int scrollbarThumbY(int trackY, int trackH, int thumbH, int count, int visible) {
        // Floors of 1 prevent division by zero; thumb travel is linear in cardScroll.
        int maxScroll = Math.max(1, count - visible);
        int travel = Math.max(1, trackH - thumbH);
        return trackY + travel * cardScroll / maxScroll;
    }

    private boolean isInEntryList(double mouseX, double mouseY) {
        // Covers the full content width, so wheel events over the gutter scroll too.
        return contains((int) mouseX, (int) mouseY, contentX(), entryListY(), contentW(), listBottomY() - entryListY());
    }

    private boolean isOnCardScrollbar(double mouseX, double mouseY) {
        int trackH = Math.max(24, listBottomY() - entryListY());
        // Hit zone is 14 wide starting 5 left of the 4-unit track, and it exists only when the
        // list overflows.
        return ModConfig.customEntries.size() > visibleCardSlots() && contains((int) mouseX, (int) mouseY, scrollbarX() - 5, entryListY(), 14, trackH);
    }

    private void scrollCards(int amount) {
        int max = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        int next = Math.max(0, Math.min(cardScroll + amount, max));
        // Buttons are re-synced only when the offset actually changes.
        if (next != cardScroll) {
            cardScroll = next;
            syncButtonStates();
        }
    }

    /**
     * Maps the pointer so the thumb's centre follows it. With track 142, thumb 94, travel 48 and
     * max scroll 2, a pointer 71 below the track top gives relative 24 and scroll round(24 / 48 *
     * 2) = 1.
     */
    private void updateCardScrollFromMouse(double mouseY) {
        int count = ModConfig.customEntries.size();
        int visible = visibleCardSlots();
        int trackY = entryListY();
        int trackH = Math.max(24, listBottomY() - entryListY());
        int thumbH = scrollbarThumbH(trackH, count, visible);
        int maxScroll = Math.max(0, count - visible);
        int travel = Math.max(1, trackH - thumbH);
        double relative = Math.max(0, Math.min(mouseY - trackY - thumbH / 2.0, travel));
        cardScroll = Math.max(0, Math.min((int) Math.round(relative / travel * maxScroll), maxScroll));
        syncButtonStates();
    }

    /* ===================================================================== */
    /*  UTILITY                                                               */
    /* ===================================================================== */

    private String shortBlockName(String id) {
        // Keeps the text after the first colon; an id without a colon is returned whole, and null
        // becomes "null".
        return id != null && id.contains(":") ? id.split(":", 2)[1] : String.valueOf(id);
    }

    private String trim(String text, int max) {
        if (text == null) return "";
        // Long text keeps max - 2 characters plus "..", so "deepslate_ore" at 8 becomes
        // "deepsl..".
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 2)) + "..";
    }

    /**
     * Any tool string other than the three cached values shows as "Tool".
     */
    private String toolLabel(String tool) {
        if ("PICKAXE".equals(tool)) return "Pickaxe";
        if ("SHOVEL".equals(tool))  return "Shovel";
        if ("AXE".equals(tool))     return "Axe";
        return "Tool";
    }

    private ItemStack toolIconFor(String tool) {
        if ("PICKAXE".equals(tool)) return new ItemStack(Items.IRON_PICKAXE);
        if ("SHOVEL".equals(tool))  return new ItemStack(Items.IRON_SHOVEL);
        if ("AXE".equals(tool))     return new ItemStack(Items.IRON_AXE);
        // Unknown tools yield EMPTY, which every caller checks before drawing.
        return ItemStack.EMPTY;
    }

    private int currentCustomBlockLimit() {
        // Level may be null outside a world, and it is passed through as null.
        return ModConfig.getCustomBlockMaxChainBreakLimit(minecraft != null ? minecraft.level : null);
    }

    /**
     * Clamps saved counts to the current limit and re-syncs buttons if the limit moved or any
     * count was changed, so the plus buttons track the new cap.
     */
    private void refreshCustomEntryCounts() {
        int currentLimit = currentCustomBlockLimit();
        boolean limitChanged = currentLimit != lastCustomBlockLimit;
        boolean countsChanged = ModConfig.clampCustomEntryCounts(minecraft != null ? minecraft.level : null);
        lastCustomBlockLimit = currentLimit;
        if (limitChanged || countsChanged) {
            syncButtonStates();
        }
    }

    private boolean isServerDifficultyLocked() {
        // Locked only inside a world that is not a local singleplayer server and where this client
        // cannot edit.
        return minecraft != null
                && minecraft.level != null
                && !minecraft.hasSingleplayerServer()
                && !canEditSettings();
    }

    private boolean canEditSettings() {
        return VeinMinerClient.canConfigureServerSettings();
    }

    private boolean isServerControlled() {
        return VeinMinerClient.serverControlled;
    }

    /**
     * A refusal also re-requests the server config, so a stale permission state can be corrected
     * by the server's reply.
     */
    private boolean beginEditSettings() {
        if (canEditSettings()) return true;
        VeinMinerClient.requestServerConfig();
        return false;
    }

    private void saveAndSyncSettings() {
        // Saves locally first, then pushes the settings to the server.
        ModConfig.save();
        VeinMinerClient.syncSettingsToServer();
    }

    private void drawServerDifficultyTooltip(GuiGraphicsExtractor ctx, int mx, int my) {
        // Shown only in the custom view while locked, over the 34-unit difficulty row.
        if (!customPanelOpen || !isServerDifficultyLocked()) return;
        if (contains(mx, my, contentX(), customDifficultyY(), contentW(), 34)) {
            drawTooltipBox(ctx, mx, my,
                    "You cannot change difficulty while connected to a server.",
                    "Custom balancing follows the server difficulty automatically.");
        }
    }

    private void drawTooltipBox(GuiGraphicsExtractor ctx, int mx, int my, String line1, String line2) {
        int w = Math.max(this.font.width(line1), this.font.width(line2)) + 12;
        int h = 28;
        // The tooltip sits 12 units below and right of the pointer, pushed back to stay at least 4
        // units inside the layout edges.
        int x = Math.min(mx + 12, layoutW() - w - 4);
        int y = Math.min(my + 12, layoutH() - h - 4);
        ctx.fill(x, y, x + w, y + h, BORDER);
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_DARK);
        ctx.text(this.font, Component.literal(line1), x + 6, y + 6, TEXT);
        ctx.text(this.font, Component.literal(line2), x + 6, y + 17, TEXT_MUTED);
    }

    @Override
    public void onClose() {
        // Repeats init's forced sync, clamps counts, then saves and pushes once more so no edit is
        // lost when leaving; control then returns to the screen that opened this one.
        if (isServerDifficultyLocked()) ModConfig.allowWorldDifficultySync = true;
        refreshCustomEntryCounts();
        ModConfig.save();
        VeinMinerClient.syncSettingsToServer();
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }
}
