/*
 * Builds the mod's options screen as one fixed-size panel, laid out in virtual units and scaled to
 * the window, with three views: main, settings and custom blocks, chosen by two flags. All clicks
 * and typing hit vanilla buttons and edit boxes that are invisible or not self-rendered, placed
 * exactly over art drawn by the draw methods, so hit boxes and drawing must share the same layout
 * helpers. syncButtonStates is the one place that shows, hides, enables and disables those widgets
 * for the current view, edit permission, dropdown state and value bounds, so it must run after
 * every state change. Each edit checks permission with beginEditSettings, changes static ModConfig
 * fields, then saves and syncs to the server. Block search reads icon and tool-category caches
 * built from the block registry in init, and render re-clamps entry counts and refreshes unfocused
 * number fields every frame before drawing.
 */
package in2bubble.allinone.veinminer.treefelle.client.gui;

import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Screen state is split between these instance fields (view flags, scroll offsets, widgets) and
 * static ModConfig fields, which hold every setting edited here; init recreates all widgets, so
 * widget references are only valid after it has run.
 */
public class ModSettingsScreen extends Screen {

    /**
     * Virtual panel size; every coordinate below is in these virtual units and is turned into
     * screen pixels only when widgets are placed or the pose is scaled.
     */
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 470;
    /**
     * uiScale divides this by the real GUI scale so the panel keeps the physical size it has at
     * GUI scale 2, e.g. GUI scale 4 gives a factor of 0.5.
     */
    private static final double REFERENCE_GUI_SCALE = 2.0D;
    /**
     * Inner margin of the panel; it is also added to the panel size when checking whether the
     * panel fits the window.
     */
    private static final int PAD = 16;
    /**
     * Width taken from the content area for entry cards, leaving a strip at the right for the card
     * scrollbar.
     */
    private static final int SCROLLBAR_GUTTER = 18;
    private static final int FEATURE_H = 42;
    private static final int FEATURE_GAP = 8;
    /**
     * Number of suggestion rows shown at once; one hit-box button exists per row, and a row maps
     * to suggestions index suggScroll plus its slot.
     */
    private static final int MAX_SUGG = 5;
    private static final int SUGG_H = 19;
    /**
     * Card height plus CARD_GAP gives a 34-unit pitch per saved-block card, which visibleCardSlots
     * divides the list height by.
     */
    private static final int CARD_H = 31;
    private static final int CARD_GAP = 3;

    /**
     * Colour constants are ARGB ints handed straight to fill and drawString.
     */
    private static final int OVERLAY = -1727657713;
    private static final int PANEL = -266855641;
    private static final int PANEL_DARK = -15657955;
    private static final int HEADER = -14670793;
    private static final int SURFACE = -14999763;
    private static final int SURFACE_2 = -14538951;
    private static final int SURFACE_HOVER = -14012347;
    private static final int BORDER = -13354414;
    private static final int BORDER_SOFT = -14143936;
    private static final int ACCENT = -7635722;
    private static final int ACCENT_HOVER = -6056705;
    private static final int ACCENT_DARK = -12765082;
    private static final int TEXT = -1512457;
    private static final int TEXT_MUTED = -7169618;
    private static final int TEXT_DIM = -10195837;
    private static final int DANGER = -3580048;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Matching block ids for the current search, supported ones first; while this list is
     * non-empty the dropdown is open and the card list and difficulty controls are hidden.
     */
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Keyed by full block id string; besides icons, its key set is the pool of ids the search
     * scans.
     */
    private final Map<String, ItemStack> iconCache = new HashMap<>();
    /**
     * Holds only blocks found in one of the three mineable tags, mapped to PICKAXE, SHOVEL or AXE;
     * being in this map is what makes a block addable.
     */
    private final Map<String, String> toolCache = new HashMap<>();

    private EditBox searchField;
    private EditBox durabilityField;
    private EditBox blockLimitField;
    /**
     * One field per visible card slot, not per entry; the entry a field edits is cardScroll plus
     * its slot, so it changes when the list scrolls.
     */
    private EditBox[] cardCountFields;
    /**
     * Re-entry guard: EditBox.setValue calls the responder, so without this flag a value written
     * by code would be parsed, clamped and saved again as if typed.
     */
    private boolean updatingNumericFields = false;
    /**
     * At most one of these two flags is set; both false means the main view.
     */
    private boolean customPanelOpen = false;
    private boolean settingsPanelOpen = false;
    /**
     * Index of the first suggestion shown in the dropdown.
     */
    private int suggScroll = 0;
    /**
     * Index of the entry shown in card slot 0, kept between 0 and entry count minus visible slots.
     */
    private int cardScroll = 0;
    /**
     * Starts at -1 so the first refreshCustomEntryCounts counts as a limit change and syncs the
     * buttons.
     */
    private int lastCustomBlockLimit = -1;
    private boolean draggingCardScrollbar = false;
    /**
     * Snapshots taken at the end of syncButtonStates; render compares them with live values to
     * notice permission or server-control changes that arrive while the screen is open.
     */
    private boolean lastCanEditSettings = true;
    private boolean lastServerControlled = false;

    private Button treeToggleBtn;
    private Button oreToggleBtn;
    private Button shovelToggleBtn;
    private Button toolProtectionToggleBtn;
    private Button focusedDropsToggleBtn;
    private Button modSoundsToggleBtn;
    private Button sakuraAnimationToggleBtn;
    private Button settingsOpenBtn;
    private Button customOpenBtn;
    private Button backBtn;
    private Button doneBtn;
    private Button difficultyModeBtn;
    private Button durabilityDownBtn;
    private Button durabilityUpBtn;
    private Button blockLimitDownBtn;
    private Button blockLimitUpBtn;
    private Button[] suggSlotBtns;
    private Button[] cardCountDownBtns;
    private Button[] cardCountUpBtns;
    private Button[] cardToggleBtns;
    private Button[] cardDeleteBtns;

    public ModSettingsScreen(Screen parent) {
        super(Component.literal("All-in-One Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Asks for the server's config each time the screen is built; replies that change
        // permission are caught by the snapshot check in render.
        AllInOneVeinMinerTreeFelleClient.requestServerConfig();
        // Caches come first because the suggestion and card buttons below read toolCache when
        // synced.
        buildCaches();
        // Counts are clamped to the current limit before the number fields are created, so the
        // fields start with clamped values.
        refreshCustomEntryCounts();
        // init also runs again when the window is resized, and the entry list or the visible slot
        // count may have changed since cardScroll was last set.
        clampCardScroll();
        // The search field is rebuilt empty below, so any old dropdown is dropped to match it.
        suggestions.clear();
        suggScroll = 0;

        // Main buttons are invisible hit targets over the drawn art below.
        toolProtectionToggleBtn = invisibleButton(contentX(), settingsFeatureY(0), contentW(), featureH(), () -> {
            // Each toggle has the same shape: stop if editing isn't allowed, flip one ModConfig
            // flag, then save and push to the server.
            if (!beginEditSettings()) return;
            ModConfig.toolProtectionEnabled = !ModConfig.toolProtectionEnabled;
            saveAndSyncSettings();
        });
        focusedDropsToggleBtn = invisibleButton(contentX(), settingsFeatureY(1), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.focusedDropsEnabled = !ModConfig.focusedDropsEnabled;
            saveAndSyncSettings();
        });
        modSoundsToggleBtn = invisibleButton(contentX(), settingsFeatureY(2), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.modBreakSoundsEnabled = !ModConfig.modBreakSoundsEnabled;
            saveAndSyncSettings();
        });
        sakuraAnimationToggleBtn = invisibleButton(contentX(), settingsFeatureY(3), contentW(), featureH(), () -> {
            if (!beginEditSettings()) return;
            ModConfig.sakuraFallAnimationEnabled = !ModConfig.sakuraFallAnimationEnabled;
            saveAndSyncSettings();
        });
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
            // The shovel counts as on only when the flag is set and the radius is above zero,
            // matching what drawMainView shows.
            boolean enabled = ModConfig.isShovelEnabled && ModConfig.shovelRadius > 0;
            ModConfig.isShovelEnabled = !enabled;
            // Turning on from radius 0 also sets the radius to 1; e.g. flag true and radius 0
            // reads as off, so a click sets the flag true and the radius to 1.
            if (!enabled && ModConfig.shovelRadius == 0) ModConfig.shovelRadius = 1;
            saveAndSyncSettings();
        });
        settingsOpenBtn = invisibleButton(settingsButtonX(), settingsButtonY(), settingsButtonW(), settingsButtonH(), () -> {
            // Opening either sub-view closes the other and clears the search so no dropdown
            // carries over.
            settingsPanelOpen = true; customPanelOpen = false; clearSearch(); syncButtonStates();
        });
        customOpenBtn = invisibleButton(contentX(), customOpenY(), contentW(), customOpenH(), () -> {
            // Opening the custom panel asks for fresh server values before showing the
            // server-owned custom data.
            AllInOneVeinMinerTreeFelleClient.requestServerConfig();
            customPanelOpen = true; settingsPanelOpen = false; clearSearch(); syncButtonStates();
        });
        backBtn = invisibleButton(panelX() + PAD, panelY() + 56, 74, 20, () -> {
            customPanelOpen = false;
            settingsPanelOpen = false;
            clearSearch();
            // Drops focus so typing after leaving the custom view no longer reaches the hidden
            // search field.
            if (searchField != null) searchField.setFocused(false);
            syncButtonStates();
        });
        difficultyModeBtn = invisibleButton(contentX(), customWorldY(), contentW(), 38, () -> {
            if (!beginEditSettings()) return;
            // Besides general edit permission, the mode stays fixed while the server locks
            // difficulty.
            if (isServerDifficultyLocked()) return;
            ModConfig.difficultyControlMode = ModConfig.difficultyControlMode.next();
            // The entry count limit is read from ModConfig after the mode changes, so counts are
            // re-clamped before saving.
            refreshCustomEntryCounts();
            saveAndSyncSettings();
            syncButtonStates();
        });
        // These offsets must match the minus and plus buttons drawn by
        // drawCustomDifficultyValueRow (w-110 and w-34), or clicks would miss the drawn art.
        durabilityDownBtn = invisibleButton(contentX() + contentW() - 110, customDifficultyY() + 8, 22, 18, () -> adjustDurability(-1));
        durabilityUpBtn = invisibleButton(contentX() + contentW() - 34, customDifficultyY() + 8, 22, 18, () -> adjustDurability(1));
        blockLimitDownBtn = invisibleButton(contentX() + contentW() - 110, customStatsY() + 8, 22, 18, () -> adjustBlockLimit(-1));
        blockLimitUpBtn = invisibleButton(contentX() + contentW() - 34, customStatsY() + 8, 22, 18, () -> adjustBlockLimit(1));
        createSuggestionButtons();
        createCardButtons();
        createNumericFields();
        // Registered with addWidget, not addRenderableWidget, so it takes input but is never drawn
        // itself; drawSearchBox draws its text and caret.
        searchField = new EditBox(font, toScreenX(searchX()), toScreenY(searchY()), toScreenSize(searchW()), toScreenSize(18), Component.empty());
        searchField.setMaxLength(64);
        searchField.setTextColor(TEXT);
        searchField.setTextColorUneditable(TEXT_MUTED);
        // Runs on every text change, including clearSearch's setValue(""), which empties the
        // suggestion list.
        searchField.setResponder(this::updateSuggestions);
        addWidget(searchField);
        // Created last, so the Done hit box is registered after all the others.
        doneBtn = invisibleButton(doneX(), doneY(), 116, 22, this::onClose);

        // Sets the starting visibility of every widget created above for the current view.
        syncButtonStates();
    }

    /**
     * Slot buttons sit at fixed rows; the suggestion a slot picks is resolved at click time from
     * suggScroll, so scrolling needs no new buttons.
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
                    // Rows for unsupported blocks are listed but never added, even if the click
                    // reaches this point.
                    if (toolCache.containsKey(id)) addEntry(id);
                }
            });
        }
    }

    /**
     * The number of card slots is fixed at init; adding or removing entries changes only which
     * entries the slots show.
     */
    private void createCardButtons() {
        int visibleSlots = visibleCardSlots();
        cardCountDownBtns = new Button[visibleSlots];
        cardCountUpBtns = new Button[visibleSlots];
        cardToggleBtns = new Button[visibleSlots];
        cardDeleteBtns = new Button[visibleSlots];
        for (int i = 0; i < visibleSlots; i++) {
            final int slot = i;
            int y = cardY(slot);
            int btnY = y + 8;
            int x = entryListX();
            int w = entryListW();
            // Positions come from the same countDownX/countUpX/toggleX/deleteX helpers that
            // drawEntryCard uses.
            cardCountDownBtns[i] = invisibleButton(countDownX(x, w), btnY, 14, 16, () -> adjustCardCount(slot, -1));
            cardCountUpBtns[i] = invisibleButton(countUpX(x, w), btnY, 14, 16, () -> adjustCardCount(slot, 1));
            cardToggleBtns[i] = invisibleButton(toggleX(x, w), btnY, 44, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                if (idx < ModConfig.customEntries.size()) {
                    ModConfig.CustomEntry entry = ModConfig.customEntries.get(idx);
                    // Flips the entry in place; the list order and cardScroll stay the same.
                    entry.enabled = !entry.enabled;
                    saveAndSyncSettings();
                    syncButtonStates();
                }
            });
            cardDeleteBtns[i] = invisibleButton(deleteX(x, w), btnY, 28, 16, () -> {
                if (!beginEditSettings()) return;
                int idx = cardScroll + slot;
                if (idx < ModConfig.customEntries.size()) {
                    // Removing near the end can leave cardScroll past its new maximum, so it is
                    // clamped before the buttons are synced.
                    ModConfig.customEntries.remove(idx);
                    clampCardScroll();
                    saveAndSyncSettings();
                    syncButtonStates();
                }
            });
        }
    }

    /**
     * Each number field sits between its minus (w-110) and plus (w-34) buttons at w-84, 46 units
     * wide.
     */
    private void createNumericFields() {
        durabilityField = numericField(contentX() + contentW() - 84, customDifficultyY() + 8, 46, 18,
                String.valueOf(ModConfig.customDurabilityMultiplier), this::updateDurabilityFromText);
        blockLimitField = numericField(contentX() + contentW() - 84, customStatsY() + 8, 46, 18,
                String.valueOf(ModConfig.customBlockLimit), this::updateBlockLimitFromText);
        cardCountFields = new EditBox[visibleCardSlots()];
        for (int slot = 0; slot < cardCountFields.length; slot++) {
            int fieldSlot = slot;
            // Starts with the count of the entry in this slot, or empty when the slot has no
            // entry.
            int initialIndex = cardScroll + slot;
            String initialValue = initialIndex < ModConfig.customEntries.size() ? String.valueOf(ModConfig.customEntries.get(initialIndex).count) : "";
            cardCountFields[slot] = numericField(countInputX(entryListX(), entryListW()), cardY(slot) + 8, countInputW(), 16,
                    initialValue, value -> updateCardCountFromText(fieldSlot, value));
        }
    }

    /**
     * Three characters allow values up to 999 and keep Integer.parseInt from overflowing on typed
     * digits; like the search box, the field is input-only and drawn by drawNumberInput.
     */
    private EditBox numericField(int x, int y, int w, int h, String initialValue, Consumer<String> responder) {
        EditBox field = new EditBox(font, toScreenX(x), toScreenY(y), toScreenSize(w), toScreenSize(h), Component.empty());
        field.setMaxLength(3);
        field.setTextColor(TEXT);
        field.setTextColorUneditable(TEXT_DIM);
        // The value is set before the responder is attached, so the starting text doesn't fire an
        // update and a save.
        field.setValue(initialValue);
        field.setResponder(responder);
        addWidget(field);
        return field;
    }

    /**
     * Bounds are turned from virtual units to screen pixels because vanilla widgets hit-test in
     * screen space, while the drawn art is scaled through the pose.
     */
    private Button invisibleButton(int x, int y, int w, int h, Runnable action) {
        Button button = Button.builder(Component.empty(), b -> action.run())
                .bounds(toScreenX(x), toScreenY(y), toScreenSize(w), toScreenSize(h))
                .build();
        // Zero alpha makes the vanilla button art transparent; setActive also flips visible, so a
        // disabled button neither draws nor takes clicks.
        button.setAlpha(0.0f);
        addRenderableWidget(button);
        return button;
    }

    /**
     * Walks every registered block; each gets an icon entry, and a tool category only if it is in
     * a mineable tag.
     */
    private void buildCaches() {
        iconCache.clear();
        toolCache.clear();
        for (ResourceLocation rl : BuiltInRegistries.BLOCK.keySet()) {
            String id = rl.toString();
            // Keys with no block are skipped and get no cache entries at all.
            Block block = BuiltInRegistries.BLOCK.getOptional(rl).orElse(null);
            if (block == null) continue;

            BlockState state = block.defaultBlockState();
            Item item = block.asItem();
            // Blocks whose item is air get ItemStack.EMPTY, which the draw code checks and skips.
            iconCache.put(id, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));

            // The first tag that matches wins, in the order pickaxe, shovel, axe; a block tagged
            // for both pickaxe and axe is recorded as PICKAXE.
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) toolCache.put(id, "PICKAXE");
            else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) toolCache.put(id, "SHOVEL");
            else if (state.is(BlockTags.MINEABLE_WITH_AXE)) toolCache.put(id, "AXE");
        }
    }

    /**
     * Matches the query against the part of the id after the namespace and rebuilds the list from
     * scratch, which also resets the dropdown scroll.
     */
    private void updateSuggestions(String raw) {
        suggestions.clear();
        suggScroll = 0;

        // A null or blank query leaves the list empty, which closes the dropdown.
        String q = raw == null ? "" : raw.trim().toLowerCase();
        if (!q.isEmpty()) {
            List<String> supported = new ArrayList<>();
            List<String> unsupported = new ArrayList<>();
            for (String id : iconCache.keySet()) {
                String path = shortBlockName(id).toLowerCase();
                // A one-character query must be a prefix, while two or more characters may match
                // anywhere; e.g. "s" matches "stone" but not "cobblestone", while "st" matches
                // both.
                if (path.startsWith(q) || (q.length() >= 2 && path.contains(q))) {
                    if (toolCache.containsKey(id)) supported.add(id);
                    else unsupported.add(id);
                }
            }
            // Supported blocks are ranked prefix matches first, then alphabetically; unsupported
            // blocks are only alphabetical and always come after every supported one.
            supported.sort((a, b) -> compareSuggestionNames(a, b, q));
            unsupported.sort((a, b) -> shortBlockName(a).compareTo(shortBlockName(b)));
            suggestions.addAll(supported);
            suggestions.addAll(unsupported);
        }

        // Opening or closing the dropdown changes which card, difficulty and slot widgets are
        // usable.
        syncButtonStates();
    }

    /**
     * Prefix matches sort before substring matches, then by plain string order; e.g. for "stone",
     * "stone_bricks" comes before "cobblestone" although 'c' sorts before 's'.
     */
    private int compareSuggestionNames(String a, String b, String q) {
        String ap = shortBlockName(a).toLowerCase();
        String bp = shortBlockName(b).toLowerCase();
        if (ap.startsWith(q) && !bp.startsWith(q)) return -1;
        if (!ap.startsWith(q) && bp.startsWith(q)) return 1;
        return ap.compareTo(bp);
    }

    private void addEntry(String id) {
        if (!beginEditSettings()) return;
        if (!toolCache.containsKey(id)) return;
        for (ModConfig.CustomEntry e : ModConfig.customEntries) {
            // A duplicate id adds nothing; it only closes the search.
            if (e.blockId.equals(id)) { clearSearch(); return; }
        }
        // New entries start with a count of 5, or the current limit if that is lower; e.g. a limit
        // of 3 gives 3. The tool type comes from the cache and the entry starts enabled.
        ModConfig.customEntries.add(new ModConfig.CustomEntry(id, Math.min(5, currentCustomBlockLimit()), toolCache.get(id), true));
        saveAndSyncSettings();
        // Scrolls to the last page so the new entry, added at the end, is on screen; e.g. 10
        // entries and 4 slots give cardScroll 6. clearSearch below also re-syncs the buttons.
        cardScroll = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        clearSearch();
    }

    /**
     * Applies typed durability text: strip non-digits, ignore an empty field, clamp, save; the
     * field is rewritten only when the stored value differs from what was typed.
     */
    private void updateDurabilityFromText(String value) {
        // Skips changes made by setFieldValueSilently.
        if (updatingNumericFields || value == null) return;

        value = sanitizeNumericText(durabilityField, value);
        // An empty field changes nothing, so the user can clear it while typing a new number.
        if (value.isEmpty()) return;

        Integer parsed = parsePositiveInt(value);
        if (parsed == null) return;

        // A typed value above MAX_CUSTOM_DURABILITY is stored as the maximum and written back into
        // the field; one below the minimum is raised the same way.
        int clamped = Math.max(ModConfig.MIN_CUSTOM_DURABILITY, Math.min(ModConfig.MAX_CUSTOM_DURABILITY, parsed));
        ModConfig.customDurabilityMultiplier = clamped;
        if (clamped != parsed) setFieldValueSilently(durabilityField, String.valueOf(clamped));
        saveAndSyncSettings();
    }

    /**
     * Steps by one within the min/max range; the field is updated silently so its responder
     * doesn't apply the same value twice.
     */
    private void adjustDurability(int amount) {
        if (!beginEditSettings()) return;
        if (!isCustomDifficultyEditable()) return;
        ModConfig.customDurabilityMultiplier = Math.max(ModConfig.MIN_CUSTOM_DURABILITY, Math.min(ModConfig.MAX_CUSTOM_DURABILITY, ModConfig.customDurabilityMultiplier + amount));
        setFieldValueSilently(durabilityField, String.valueOf(ModConfig.customDurabilityMultiplier));
        saveAndSyncSettings();
        syncButtonStates();
    }

    /**
     * Same flow as the durability field, plus a re-clamp of entry counts, because each entry's
     * count is capped by the block limit.
     */
    private void updateBlockLimitFromText(String value) {
        if (updatingNumericFields || value == null) return;

        value = sanitizeNumericText(blockLimitField, value);
        if (value.isEmpty()) return;

        Integer parsed = parsePositiveInt(value);
        if (parsed == null) return;

        int clamped = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(ModConfig.MAX_CUSTOM_BLOCK_LIMIT, parsed));
        ModConfig.customBlockLimit = clamped;
        // Only values above the maximum are written back here; a value below the minimum stays as
        // typed while the config holds the minimum, until syncNumericFieldValues rewrites it once
        // the field loses focus.
        if (parsed > clamped) setFieldValueSilently(blockLimitField, String.valueOf(clamped));
        // Lowering the limit can push existing entry counts over it, so counts are clamped before
        // saving.
        refreshCustomEntryCounts();
        saveAndSyncSettings();
        syncButtonStates();
    }

    private void adjustBlockLimit(int amount) {
        if (!beginEditSettings()) return;
        if (!isCustomDifficultyEditable()) return;
        ModConfig.customBlockLimit = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(ModConfig.MAX_CUSTOM_BLOCK_LIMIT, ModConfig.customBlockLimit + amount));
        setFieldValueSilently(blockLimitField, String.valueOf(ModConfig.customBlockLimit));
        refreshCustomEntryCounts();
        saveAndSyncSettings();
        syncButtonStates();
    }

    /**
     * Writes a typed count to the entry currently shown in this slot, clamped between
     * MIN_CUSTOM_BLOCK_LIMIT and the live chain limit.
     */
    private void updateCardCountFromText(int slot, String value) {
        if (updatingNumericFields || value == null) return;

        // The field may be missing if the slot is out of range; sanitizeNumericText then just
        // filters the text without rewriting it.
        EditBox field = cardCountFields != null && slot < cardCountFields.length ? cardCountFields[slot] : null;
        value = sanitizeNumericText(field, value);
        if (value.isEmpty()) return;

        // The entry index depends on the scroll position at the moment of typing, so a slot with
        // no entry (index at or past the size) is ignored.
        int index = cardScroll + slot;
        if (index < 0 || index >= ModConfig.customEntries.size()) return;

        Integer parsed = parsePositiveInt(value);
        if (parsed == null) return;

        // E.g. with a limit of 64, typing 100 stores 64 and writes "64" back into the field.
        int clamped = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(currentCustomBlockLimit(), parsed));
        ModConfig.customEntries.get(index).count = clamped;
        if (parsed > clamped && cardCountFields != null && slot < cardCountFields.length) {
            setFieldValueSilently(cardCountFields[slot], String.valueOf(clamped));
        }
        saveAndSyncSettings();
    }

    /**
     * Button form of the per-entry count edit; it uses the same bounds as typed input and
     * refreshes the +/- enabled state afterwards.
     */
    private void adjustCardCount(int slot, int amount) {
        if (!beginEditSettings()) return;
        int index = cardScroll + slot;
        if (index < 0 || index >= ModConfig.customEntries.size()) return;
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(index);
        entry.count = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(currentCustomBlockLimit(), entry.count + amount));
        if (cardCountFields != null && slot < cardCountFields.length) {
            setFieldValueSilently(cardCountFields[slot], String.valueOf(entry.count));
        }
        saveAndSyncSettings();
        syncButtonStates();
    }

    /**
     * Returns null only when parsing fails; the sign isn't checked here, but callers pass
     * digit-only text, so "0" parses to 0 and the clamps raise it to the minimum.
     */
    private Integer parsePositiveInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Keeps only digit characters and writes the cleaned text back when anything was dropped; e.g.
     * "1a2" becomes "12" both in the field and in the returned value.
     */
    private String sanitizeNumericText(EditBox field, String value) {
        String digits = value.chars()
                .filter(Character::isDigit)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        // The field is null-tolerant through setFieldValueSilently, which returns early on null.
        if (!digits.equals(value)) setFieldValueSilently(field, digits);
        return digits;
    }

    /**
     * Writes to a field without running its responder logic; unchanged values are skipped so the
     * field isn't reset needlessly.
     */
    private void setFieldValueSilently(EditBox field, String value) {
        if (field == null || value.equals(field.getValue())) return;

        // The finally block clears the guard even if setValue throws, so later typing is still
        // applied.
        updatingNumericFields = true;
        try {
            field.setValue(value);
        } finally {
            updatingNumericFields = false;
        }
    }

    /**
     * Runs every frame; focused fields are skipped so text being typed isn't overwritten by the
     * stored value.
     */
    private void syncNumericFieldValues() {
        if (durabilityField != null && !durabilityField.isFocused()) {
            setFieldValueSilently(durabilityField, String.valueOf(ModConfig.customDurabilityMultiplier));
        }
        if (blockLimitField != null && !blockLimitField.isFocused()) {
            setFieldValueSilently(blockLimitField, String.valueOf(ModConfig.customBlockLimit));
        }
        if (cardCountFields == null) return;

        // Card fields follow the scroll: each unfocused slot shows the count of entry cardScroll
        // plus slot, or empty past the end.
        for (int slot = 0; slot < cardCountFields.length; slot++) {
            EditBox field = cardCountFields[slot];
            if (!field.isFocused()) {
                int index = cardScroll + slot;
                String value = index < ModConfig.customEntries.size()
                        ? String.valueOf(ModConfig.customEntries.get(index).count)
                        : "";
                setFieldValueSilently(field, value);
            }
        }
    }

    /**
     * setValue("") already clears the list through the responder; the explicit clear covers the
     * case where the field doesn't exist yet.
     */
    private void clearSearch() {
        suggestions.clear();
        suggScroll = 0;
        if (searchField != null) searchField.setValue("");
        syncButtonStates();
    }

    /**
     * Sets visible and active for every widget from the current view, edit permission, open
     * dropdown and value bounds; draw methods assume the widgets' state matches what they draw.
     */
    private void syncButtonStates() {
        boolean custom = customPanelOpen;
        boolean settings = settingsPanelOpen;
        boolean main = !custom && !settings;
        // The dropdown counts as open only in the custom view.
        boolean dropOpen = custom && !suggestions.isEmpty();
        boolean canEdit = canEditSettings();

        // Settings toggles need the settings view and permission, while the main toggles need the
        // main view and permission.
        setActive(toolProtectionToggleBtn, settings && canEdit);
        setActive(focusedDropsToggleBtn, settings && canEdit);
        setActive(modSoundsToggleBtn, settings && canEdit);
        setActive(sakuraAnimationToggleBtn, settings && canEdit);
        setActive(treeToggleBtn, main && canEdit); setActive(oreToggleBtn, main && canEdit);
        setActive(shovelToggleBtn, main && canEdit);
        // Navigation buttons don't need edit permission, so players without it can still browse
        // the sub-views.
        setActive(settingsOpenBtn, main); setActive(customOpenBtn, main);
        setActive(backBtn, custom || settings); setActive(doneBtn, true);

        boolean customDifficulty = ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.CUSTOM;
        // The difficulty controls are off while the dropdown is open, when edits aren't allowed,
        // or while the server locks difficulty.
        boolean difficultyEditable = custom && canEdit && !dropOpen && !isServerDifficultyLocked();
        setActive(difficultyModeBtn, difficultyEditable);
        // The number fields stay visible in the custom view even when read-only, but only take
        // input in CUSTOM mode.
        setNumericFieldState(durabilityField, custom && !dropOpen, difficultyEditable && customDifficulty); setNumericFieldState(blockLimitField, custom && !dropOpen, difficultyEditable && customDifficulty);
        // The minus and plus buttons turn off at the range ends, so clicks there do nothing.
        setActive(durabilityDownBtn, difficultyEditable && customDifficulty && ModConfig.customDurabilityMultiplier > ModConfig.MIN_CUSTOM_DURABILITY); setActive(durabilityUpBtn, difficultyEditable && customDifficulty && ModConfig.customDurabilityMultiplier < ModConfig.MAX_CUSTOM_DURABILITY);
        setActive(blockLimitDownBtn, difficultyEditable && customDifficulty && ModConfig.customBlockLimit > ModConfig.MIN_CUSTOM_BLOCK_LIMIT); setActive(blockLimitUpBtn, difficultyEditable && customDifficulty && ModConfig.customBlockLimit < ModConfig.MAX_CUSTOM_BLOCK_LIMIT);

        if (searchField != null) {
            // The search field shows only in the custom view and takes typing only with edit
            // permission.
            searchField.visible = custom; searchField.active = custom && canEdit;
            if (!custom) searchField.setFocused(false);
        }

        if (suggSlotBtns != null) for (int i = 0; i < suggSlotBtns.length; i++) {
            int idx = suggScroll + i;
            // A slot is clickable only if it holds a suggestion and that block is supported.
            boolean active = custom && canEdit && idx < suggestions.size() && toolCache.containsKey(suggestions.get(idx));
            setActive(suggSlotBtns[i], active);
        }

        int count = ModConfig.customEntries.size();
        if (cardToggleBtns != null) for (int i = 0; i < cardToggleBtns.length; i++) {
            int idx = cardScroll + i;
            // A card slot is usable only when an entry exists for it and the dropdown is not
            // covering the list.
            boolean visible = custom && !dropOpen && idx < count;
            setActive(cardToggleBtns[i], visible && canEdit);
            setActive(cardDeleteBtns[i], visible && canEdit);
            // Because visible is checked first, get(idx) is reached only when idx is below the
            // entry count.
            setActive(cardCountDownBtns[i], visible && canEdit && ModConfig.customEntries.get(idx).count > ModConfig.MIN_CUSTOM_BLOCK_LIMIT);
            setActive(cardCountUpBtns[i], visible && canEdit && ModConfig.customEntries.get(idx).count < currentCustomBlockLimit());
            if (cardCountFields != null && i < cardCountFields.length) {
                setNumericFieldState(cardCountFields[i], visible, visible && canEdit);
            }
        }

        // These snapshots let render notice permission changes without re-syncing every frame.
        lastCanEditSettings = canEdit;
        lastServerControlled = isServerControlled();
    }

    /**
     * Sets visible along with active, so inactive buttons are also skipped by rendering and
     * hit-testing.
     */
    private void setActive(Button button, boolean active) {
        if (button != null) {
            button.active = active;
            button.visible = active;
        }
    }

    /**
     * Hidden or read-only fields also lose focus, so typed keys can't reach them.
     */
    private void setNumericFieldState(EditBox field, boolean visible, boolean active) {
        if (field == null) return;

        field.visible = visible;
        field.active = active;
        // Drops focus when the field is hidden or read-only.
        if (!visible || !active) field.setFocused(false);
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float delta) {
        // Server replies can grant or remove edit rights while the screen is open; this catches
        // that without syncing every frame.
        if (canEditSettings() != lastCanEditSettings || isServerControlled() != lastServerControlled) {
            syncButtonStates();
        }
        // Both run before drawing so the cards, button states and field text shown this frame
        // already reflect clamped values.
        refreshCustomEntryCounts(); syncNumericFieldValues();
        // Vanilla widgets are drawn here in screen space, before the pose is scaled; the buttons
        // are transparent, so the custom art below is what shows.
        super.render(ctx, mx, my, delta);
        // The mouse position is turned into virtual units for the hover checks that follow.
        int vmx = toVirtualX(mx);
        int vmy = toVirtualY(my);

        // All custom drawing below uses virtual coordinates, scaled by one pose push and undone by
        // the matching pop at the end.
        pushGuiPose(ctx);
        float scale = uiScale();
        scaleGuiPose(ctx, scale);

        // The shell is drawn first, then the active view, then the tooltip and Done button so they
        // sit on top.
        drawShell(ctx);
        if (customPanelOpen) drawCustomView(ctx, vmx, vmy);
        else if (settingsPanelOpen) drawSettingsView(ctx, vmx, vmy);
        else drawMainView(ctx, vmx, vmy);
        drawServerDifficultyTooltip(ctx, vmx, vmy);
        drawDoneButton(ctx, vmx, vmy);
        popGuiPose(ctx);
    }

    /**
     * These three wrappers pass pose handling to GuiPoseCompat; each push must be matched by a pop
     * within the same frame.
     */
    private void pushGuiPose(GuiGraphics ctx) {
        GuiPoseCompat.push(ctx);
    }

    private void popGuiPose(GuiGraphics ctx) {
        GuiPoseCompat.pop(ctx);
    }

    private void scaleGuiPose(GuiGraphics ctx, float scale) {
        GuiPoseCompat.scale(ctx, scale);
    }

    /**
     * Looks up and calls a public no-argument pose() method by reflection, returning null if that
     * fails.
     */
    private Object currentPose(GuiGraphics ctx) {
        try {
            return ctx.getClass().getMethod("pose").invoke(ctx);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns false for a null target or any reflective failure, including an exception thrown by
     * the invoked method, which arrives as a ReflectiveOperationException.
     */
    private boolean invokeNoArg(Object target, String methodName) {
        if (target == null) return false;
        try {
            target.getClass().getMethod(methodName).invoke(target);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Scales x and y by the same factor; the three-argument form passes 1.0 for z so depth stays
     * unchanged.
     */
    private boolean invokeScale(Object target, float scale, boolean threeDimensional) {
        if (target == null) return false;
        try {
            if (threeDimensional) {
                target.getClass().getMethod("scale", float.class, float.class, float.class)
                        .invoke(target, scale, scale, 1.0f);
            } else {
                target.getClass().getMethod("scale", float.class, float.class)
                        .invoke(target, scale, scale);
            }
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Draws the chrome shared by all views: a dim overlay over the whole layout area, the panel
     * with a drop shadow, the header band, the title and the server-access badge.
     */
    private void drawShell(GuiGraphics ctx) {
        int px = panelX();
        int py = panelY();
        int pw = panelW();
        int ph = panelH();

        // The overlay covers the full virtual layout, which is at least as large as the visible
        // screen once scaled.
        ctx.fill(0, 0, layoutW(), layoutH(), OVERLAY);
        // A semi-transparent black copy offset by 5 and 6 units acts as the drop shadow.
        ctx.fill(px + 5, py + 6, px + pw + 5, py + ph + 6, 0x66000000);
        drawBox(ctx, px, py, pw, ph, PANEL, BORDER);
        // Header band 48 units tall with a one-unit divider line under it.
        ctx.fill(px + 1, py + 1, px + pw - 1, py + 48, HEADER);
        ctx.fill(px + 1, py + 48, px + pw - 1, py + 49, BORDER_SOFT);

        String title = "All-in-One Options";
        // The admin suffix appears only when the server controls settings and this client is an
        // operator.
        if (AllInOneVeinMinerTreeFelleClient.serverControlled && AllInOneVeinMinerTreeFelleClient.clientIsServerOperator) {
            title += " - Admin Mode";
        }
        ctx.drawString(font, Component.literal(title), px + PAD, py + 13, TEXT);
        ctx.drawString(font, Component.literal("v1.1.7"), px + PAD, py + 27, TEXT_MUTED);

        boolean mainView = !customPanelOpen && !settingsPanelOpen;
        // On the main view the Settings button sits at the header's right, so the badge ends 8
        // units left of it; elsewhere the badge goes to the right edge.
        int badgeRight = mainView ? (settingsButtonX() - 8) : (px + pw - PAD);
        if (AllInOneVeinMinerTreeFelleClient.serverControlled) {
            String mode = AllInOneVeinMinerTreeFelleClient.clientIsServerOperator ? "OP ACCESS" : "OP REQUIRED";
            // The badge width is picked to fit each of the two labels.
            int modeWidth = "OP REQUIRED".equals(mode) ? 74 : 64;
            drawPill(ctx, badgeRight - modeWidth, py + 15, modeWidth, 16, mode,
                    AllInOneVeinMinerTreeFelleClient.clientIsServerOperator ? ACCENT_DARK : PANEL_DARK, TEXT_MUTED);
        }
    }

    /**
     * Main view: three core feature rows, then the launcher for the custom block manager.
     */
    private void drawMainView(GuiGraphics ctx, int mx, int my) {
        drawHeaderSettingsButton(ctx, mx, my);
        drawSectionLabel(ctx, "Core Features", contentX(), panelY() + 60);
        drawFeatureRow(ctx, new ItemStack(Items.IRON_AXE), "Tree Feller",
                "Break an entire tree while crouching.", featureY(0), ModConfig.isTreeEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.IRON_PICKAXE), "Vein Miner",
                "Mine a connected ore vein in one action.", featureY(1), ModConfig.isOreEnabled, canEditSettings(), mx, my);

        // Side length of the dig area is 2r+1, with radius 0 shown as 1; e.g. radius 2 gives "5x5"
        // and radius 0 gives "3x3".
        int shovelSize = Math.max(1, ModConfig.shovelRadius) * 2 + 1;
        // Uses the same on rule as the shovel toggle in init.
        boolean shovelEnabled = ModConfig.isShovelEnabled && ModConfig.shovelRadius > 0;
        drawFeatureRow(ctx, new ItemStack(Items.IRON_SHOVEL), "Shovel Dig " + shovelSize + "x" + shovelSize,
                "Dig a flat area; choose its size in Mod Menu.", featureY(2), shovelEnabled, canEditSettings(), mx, my);

        // The label goes 16 units above the launcher, inside the 28-unit gap that customOpenY
        // leaves after the last feature row.
        drawSectionLabel(ctx, "Advanced", contentX(), customOpenY() - 16);
        drawCustomLauncher(ctx, mx, my);
    }

    /**
     * Settings view: four toggle rows whose hit boxes are the settings buttons created in init at
     * the same settingsFeatureY rows.
     */
    private void drawSettingsView(GuiGraphics ctx, int mx, int my) {
        drawBackButton(ctx, mx, my);
        ctx.drawCenteredString(font, Component.literal("Settings"), panelX() + panelW() / 2, panelY() + 62, TEXT);

        drawSectionLabel(ctx, "General", contentX(), settingsFeatureY(0) - 16);
        // The description reflects the reserve setting only when it is above zero.
        String protectionText = ModConfig.toolDurabilityReserve > 0
                ? "Prevent breaking and keep " + ModConfig.toolDurabilityReserve + " durability in reserve."
                : "Prevent tools from breaking on their final use.";
        drawFeatureRow(ctx, new ItemStack(Items.DIAMOND_PICKAXE), "Tool Protection",
                protectionText, settingsFeatureY(0), ModConfig.toolProtectionEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.HOPPER), "Focused Drops",
                "Place drops 1.5 blocks in front of you.", settingsFeatureY(1), ModConfig.focusedDropsEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.NOTE_BLOCK), "Mod Break Sounds",
                "Use the mod's enhanced breaking sound effects.", settingsFeatureY(2), ModConfig.modBreakSoundsEnabled, canEditSettings(), mx, my);
        drawFeatureRow(ctx, new ItemStack(Items.CHERRY_LEAVES), "Sakura Fall Animation",
                "Show falling sakura leaves during tree breaking.", settingsFeatureY(3), ModConfig.sakuraFallAnimationEnabled, canEditSettings(), mx, my);
    }

    /**
     * Custom view: the difficulty mode row, two value rows, the search box, then either the
     * dropdown or the saved card list.
     */
    private void drawCustomView(GuiGraphics ctx, int mx, int my) {
        int x = contentX();
        int w = contentW();

        drawBackButton(ctx, mx, my);
        ctx.drawCenteredString(font, Component.literal("Custom Chain Breaker"), panelX() + panelW() / 2, panelY() + 62, TEXT);

        // The shown values come from the ModConfig getters with the current level, while the +/-
        // bounds in drawCustomDifficultyValueRow use the raw fields.
        drawDifficultyModeRow(ctx, x, customWorldY(), w, mx, my);
        drawCustomDifficultyValueRow(ctx, x, customDifficultyY(), w, mx, my,
                "Durability Cost", String.valueOf(ModConfig.getCustomBlockDurabilityMultiplier(minecraft != null ? minecraft.level : null)),
                "Tool wear per custom block.", durabilityField);
        drawCustomDifficultyValueRow(ctx, x, customStatsY(), w, mx, my,
                "Maximum Blocks", String.valueOf(ModConfig.getCustomBlockMaxChainBreakLimit(minecraft != null ? minecraft.level : null)),
                "Highest chain size; never above Easy (64).", blockLimitField);

        drawSearchBox(ctx, x, customSearchLabelY(), mx, my);

        // The dropdown and the card list share the same space, so only one is drawn at a time.
        if (!suggestions.isEmpty()) {
            drawSuggestions(ctx, mx, my);
        } else {
            drawEntryList(ctx, mx, my);
        }
    }

    private void drawSectionLabel(GuiGraphics ctx, String label, int x, int y) {
        ctx.drawString(font, Component.literal(label.toUpperCase()), x, y, TEXT_DIM);
    }

    /**
     * Draws a row with an icon, a title, an optional description and an ON/OFF pill; hover
     * highlight only appears when the row is editable.
     */
    private void drawFeatureRow(GuiGraphics ctx, ItemStack icon, String title, String desc, int y,
                                boolean enabled, boolean editable, int mx, int my) {
        int x = contentX(); int w = contentW(); int h = featureH();
        // Compact rows (shorter than FEATURE_H) drop the description and move the icon and title
        // up.
        boolean compact = h < FEATURE_H;
        boolean hover = editable && contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        // The icon is centred for the full height: y+13 for a 42-unit row.
        ctx.renderFakeItem(icon, x + 12, y + (compact ? 8 : 13));
        ctx.drawString(font, Component.literal(title), x + 36, y + (compact ? 6 : 8), editable ? TEXT : TEXT_MUTED);
        if (!compact) ctx.drawString(font, Component.literal(desc), x + 36, y + 22, editable ? TEXT_MUTED : TEXT_DIM);
        // The toggle is centred vertically; e.g. a 42-unit row gives (42-18)/2 = 12.
        drawToggle(ctx, x + w - 58, y + (h - 18) / 2, 46, 18, enabled, hover, editable);
    }

    /**
     * Draws the launcher card over customOpenBtn, with a count pill for the saved rules and an
     * Open pill.
     */
    private void drawCustomLauncher(GuiGraphics ctx, int mx, int my) {
        int x = contentX();
        int y = customOpenY();
        int w = contentW();
        int h = customOpenH();
        // Under 54 units the launcher drops its description line, as feature rows do under
        // FEATURE_H.
        boolean compact = h < 54;
        boolean hover = contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, hover ? ACCENT_DARK : BORDER_SOFT);
        drawSettingsGlyph(ctx, x + 10, y + (compact ? 13 : 17), hover);
        ctx.drawString(font, Component.literal("Custom Block Manager"), x + 36, y + (compact ? 8 : 10), TEXT);
        if (!compact) ctx.drawString(font, Component.literal("Focused rules that override built-in modes."), x + 36, y + 25, TEXT_MUTED);
        String count = ModConfig.customEntries.size() + " rules";
        drawPill(ctx, x + w - 116, y + (h - 18) / 2, 54, 18, count, SURFACE_2, TEXT_MUTED);
        drawPill(ctx, x + w - 56, y + (h - 18) / 2, 44, 18, "Open", hover ? ACCENT_HOVER : ACCENT, 0xFFFFFFFF);
    }

    /**
     * Draws the header Settings button with a 2-unit accent strip on its left edge, over
     * settingsOpenBtn.
     */
    private void drawHeaderSettingsButton(GuiGraphics ctx, int mx, int my) {
        int x = settingsButtonX();
        int y = settingsButtonY();
        int w = settingsButtonW();
        int h = settingsButtonH();
        boolean hover = contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE_2, hover ? ACCENT : ACCENT_DARK);
        ctx.fill(x + 1, y + 1, x + 3, y + h - 1, hover ? ACCENT_HOVER : ACCENT);
        drawSlidersGlyph(ctx, x + 9, y + 4, hover);
        ctx.drawString(font, Component.literal("Settings"), x + 29, y + 6, hover ? TEXT : TEXT_MUTED);
    }

    /**
     * Three 14-unit horizontal lines, each with a 3x3 knob at a different offset, drawn from
     * fills.
     */
    private void drawSlidersGlyph(GuiGraphics ctx, int x, int y, boolean hover) {
        int line = hover ? ACCENT_HOVER : ACCENT;
        int knob = hover ? 0xFFFFFFFF : TEXT_MUTED;
        ctx.fill(x, y + 1, x + 14, y + 2, line);
        ctx.fill(x + 3, y, x + 6, y + 3, knob);
        ctx.fill(x, y + 5, x + 14, y + 6, line);
        ctx.fill(x + 9, y + 4, x + 12, y + 7, knob);
        ctx.fill(x, y + 9, x + 14, y + 10, line);
        ctx.fill(x + 5, y + 8, x + 8, y + 11, knob);
    }

    /**
     * Back button art; its box of 74 by 20 at panelY+56 must match backBtn in init.
     */
    private void drawBackButton(GuiGraphics ctx, int mx, int my) {
        int x = panelX() + PAD;
        int y = panelY() + 56;
        boolean hover = contains(mx, my, x, y, 74, 20);
        drawBox(ctx, x, y, 74, 20, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.drawCenteredString(font, Component.literal("Back"), x + 37, y + 6, hover ? TEXT : TEXT_MUTED);
    }

    /**
     * Difficulty mode row drawn over difficultyModeBtn; it looks editable only with permission and
     * no server lock.
     */
    private void drawDifficultyModeRow(GuiGraphics ctx, int x, int y, int w, int mx, int my) {
        boolean locked = isServerDifficultyLocked();
        boolean editable = canEditSettings() && !locked;
        boolean hover = editable && contains(mx, my, x, y, w, 38);
        drawBox(ctx, x, y, w, 38, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.drawString(font, Component.literal("Difficulty Mode"), x + 12, y + 7, editable ? TEXT : TEXT_MUTED);
        // The description picks the first that holds: no permission, server lock, then a text for
        // the current mode.
        ctx.drawString(font, !canEditSettings() ? Component.literal("Server controlled; only OP can change this.")
                        : locked ? Component.literal("Controlled by the server.")
                        : Component.literal(ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.DYNAMIC
                        ? "Automatically follows the Minecraft world difficulty."
                        : "Uses the durability and block limits below."), x + 12, y + 21, TEXT_MUTED);
        // Any mode other than DYNAMIC is labelled CUSTOM.
        String label = ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.DYNAMIC ? "DYNAMIC" : "CUSTOM";
        drawPill(ctx, x + w - 90, y + 10, 78, 18, label, editable ? (hover ? ACCENT_HOVER : ACCENT) : PANEL_DARK,
                editable ? 0xFFFFFFFF : TEXT_DIM);
    }

    /**
     * Draws one value row with minus, number field and plus; it is editable only with permission,
     * no server lock and CUSTOM mode.
     */
    private void drawCustomDifficultyValueRow(GuiGraphics ctx, int x, int y, int w, int mx, int my,
                                              String title, String value, String description, EditBox field) {
        boolean customMode = ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.CUSTOM;
        boolean editable = canEditSettings() && !isServerDifficultyLocked() && customMode;
        boolean hover = editable && contains(mx, my, x, y, w, 34);
        drawBox(ctx, x, y, w, 34, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);
        ctx.drawString(font, Component.literal(title), x + 12, y + 6, editable ? TEXT : TEXT_MUTED);
        ctx.drawString(font, Component.literal(customMode ? description : "Set mode to CUSTOM to edit this value."), x + 12, y + 19, editable ? TEXT_MUTED : TEXT_DIM);
        // Which config value sets the button bounds depends on the title text, so a caller
        // changing the title "Durability Cost" would switch this row to block-limit bounds.
        boolean durability = "Durability Cost".equals(title);
        int currentValue = durability ? ModConfig.customDurabilityMultiplier : ModConfig.customBlockLimit;
        int minimum = durability ? ModConfig.MIN_CUSTOM_DURABILITY : ModConfig.MIN_CUSTOM_BLOCK_LIMIT;
        int maximum = durability ? ModConfig.MAX_CUSTOM_DURABILITY : ModConfig.MAX_CUSTOM_BLOCK_LIMIT;
        // The art enables the buttons using the same conditions syncButtonStates uses for the real
        // hit boxes.
        drawMiniButton(ctx, x + w - 110, y + 8, 22, 18, "-", editable && currentValue > minimum, mx, my);
        drawNumberInput(ctx, field, x + w - 84, y + 8, 46, 18, value, editable, durability ? "x" : "", mx, my);
        drawMiniButton(ctx, x + w - 34, y + 8, 22, 18, "+", editable && currentValue < maximum, mx, my);
    }

    /**
     * Draws the search box by hand; the EditBox only holds the text and focus.
     */
    private void drawSearchBox(GuiGraphics ctx, int x, int labelY, int mx, int my) {
        ctx.drawString(font, Component.literal("Add Block"), x, labelY, TEXT_DIM);
        int sx = searchX(); int sy = searchY();
        boolean focused = searchField != null && searchField.isFocused();
        boolean editable = canEditSettings();
        boolean hover = editable && contains(mx, my, sx, sy, searchW(), 18);
        drawBox(ctx, sx, sy, searchW(), 18, PANEL_DARK, focused ? ACCENT : (hover ? BORDER : BORDER_SOFT));
        String value = searchField != null ? searchField.getValue() : "";
        if (value.isEmpty()) ctx.drawString(font, Component.literal(editable ? "Type a block name..." : "Server controlled"), sx + 6, sy + 5, TEXT_DIM);
        else ctx.drawString(font, Component.literal(value), sx + 6, sy + 5, editable ? TEXT : TEXT_DIM);
        // The caret blinks on a 500 ms cycle and is always drawn after the last character,
        // wherever the real cursor sits.
        if (editable && focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = sx + 6 + font.width(value);
            ctx.fill(cursorX, sy + 4, cursorX + 1, sy + 14, TEXT);
        }
    }

    /**
     * Draws up to MAX_SUGG rows starting at suggScroll; unsupported rows show a red name and an
     * "Unsupported" label instead of a tool icon.
     */
    private void drawSuggestions(GuiGraphics ctx, int mx, int my) {
        int x = searchX();
        int y = suggestionY();
        int w = searchW();
        // E.g. 7 results scrolled by 2 show min(5, 5) = 5 rows, and 3 results show 3.
        int visible = Math.min(MAX_SUGG, suggestions.size() - suggScroll);
        int h = visible * SUGG_H;
        drawBox(ctx, x, y, w, h, PANEL_DARK, ACCENT_DARK);
        for (int i = 0; i < visible; i++) {
            String id = suggestions.get(suggScroll + i);
            boolean supported = toolCache.containsKey(id);
            int rowY = y + i * SUGG_H;
            // Hover only highlights rows that can actually be added.
            boolean hover = canEditSettings() && supported && contains(mx, my, x, rowY, w, SUGG_H);
            if (hover) ctx.fill(x + 1, rowY + 1, x + w - 1, rowY + SUGG_H - 1, SURFACE_HOVER);

            ItemStack blockIcon = iconCache.getOrDefault(id, ItemStack.EMPTY);
            if (!blockIcon.isEmpty()) ctx.renderFakeItem(blockIcon, x + 4, rowY + 2);
            String name = trim(shortBlockName(id), 30);
            ctx.drawString(font, Component.literal(name), x + 25, rowY + 6, supported ? TEXT : DANGER);

            if (supported) {
                ItemStack toolIcon = toolIconFor(toolCache.get(id));
                if (!toolIcon.isEmpty()) ctx.renderFakeItem(toolIcon, x + w - 24, rowY + 2);
            } else {
                ctx.drawString(font, Component.literal("Unsupported"), x + w - 78, rowY + 6, DANGER);
            }
        }

        if (suggestions.size() > MAX_SUGG) {
            // The count is of all results beyond the first five, not of those left after
            // scrolling; e.g. 12 results always show "+7 more".
            String more = "+" + (suggestions.size() - MAX_SUGG) + " more";
            ctx.drawCenteredString(font, Component.literal(more), x + w / 2, y + h + 4, TEXT_DIM);
        }
    }

    /**
     * Draws the saved card list for the current scroll window, or a placeholder box when there are
     * no entries.
     */
    private void drawEntryList(GuiGraphics ctx, int mx, int my) {
        int x = entryListX();
        int w = entryListW();
        int titleY = listTitleY();
        int count = ModConfig.customEntries.size();

        ctx.drawString(font, Component.literal("Saved Blocks"), x, titleY, TEXT_DIM);
        // A "Scroll" hint appears only when entries outnumber the card slots.
        if (count > visibleCardSlots()) {
            String hint = "Scroll";
            ctx.drawString(font, Component.literal(hint), x + w - font.width(hint) - PAD, titleY, TEXT_DIM);
        }

        if (count == 0) {
            drawBox(ctx, x, entryListY(), w, emptyListH(), PANEL_DARK, BORDER_SOFT);
            // Text is placed from the box middle, with floors of 18 and 34 units so short boxes
            // still fit both lines.
            ctx.drawCenteredString(font, Component.literal("No custom blocks added yet"), x + w / 2, entryListY() + Math.max(18, emptyListH() / 2 - 8), TEXT_MUTED);
            ctx.drawCenteredString(font, Component.literal("Search above and pick a supported block."), x + w / 2, entryListY() + Math.max(34, emptyListH() / 2 + 8), TEXT_DIM);
            return;
        }

        // Near the end fewer cards than slots may be drawn; e.g. 6 entries, 4 slots and cardScroll
        // 4 draw 2 cards.
        int visible = Math.min(visibleCardSlots(), count - cardScroll);
        for (int i = 0; i < visible; i++) {
            drawEntryCard(ctx, ModConfig.customEntries.get(cardScroll + i), i, mx, my);
        }
        drawCardScrollbar(ctx, mx, my);
    }

    /**
     * Draws one card; every control's x comes from the same helpers used for the card buttons in
     * createCardButtons.
     */
    private void drawEntryCard(GuiGraphics ctx, ModConfig.CustomEntry entry, int slot, int mx, int my) {
        int x = entryListX(); int y = cardY(slot); int w = entryListW();
        boolean editable = canEditSettings();
        boolean hover = editable && contains(mx, my, x, y, w, CARD_H);
        drawBox(ctx, x, y, w, CARD_H, hover ? SURFACE_HOVER : SURFACE, BORDER_SOFT);

        ItemStack icon = iconCache.getOrDefault(entry.blockId, ItemStack.EMPTY);
        if (!icon.isEmpty()) ctx.renderFakeItem(icon, x + 9, y + 8);

        // Names get about 6 units per character up to the count controls; e.g. a 390-wide card
        // puts the input at x+244, giving (244-38)/6 = 34 characters.
        int maxNameChars = Math.max(8, (countInputX(x, w) - (x + 38)) / 6);
        ctx.drawString(font, Component.literal(trim(shortBlockName(entry.blockId), maxNameChars)), x + 32, y + 7, editable ? TEXT : TEXT_MUTED);
        ctx.drawString(font, Component.literal(toolLabel(entry.toolType)), x + 32, y + 19, TEXT_DIM);

        // The card's field can be missing if slot is past the field array, in which case
        // drawNumberInput shows the entry's own count.
        EditBox countField = cardCountFields != null && slot < cardCountFields.length ? cardCountFields[slot] : null;
        drawMiniButton(ctx, countDownX(x, w), y + 8, 14, 16, "-", editable && entry.count > ModConfig.MIN_CUSTOM_BLOCK_LIMIT, mx, my);
        drawNumberInput(ctx, countField, countInputX(x, w), y + 8, countInputW(), 16, String.valueOf(entry.count), editable, "", mx, my);
        drawMiniButton(ctx, countUpX(x, w), y + 8, 14, 16, "+", editable && entry.count < currentCustomBlockLimit(), mx, my);

        // Unknown tool types give an empty icon, which is skipped.
        ItemStack toolIcon = toolIconFor(entry.toolType);
        if (!toolIcon.isEmpty()) ctx.renderFakeItem(toolIcon, toolIconX(x, w), y + 8);

        // An enabled entry shows a bright ON pill only when editable; read-only shows it dimmed.
        drawPill(ctx, toggleX(x, w), y + 8, 44, 16, entry.enabled ? "ON" : "OFF",
                entry.enabled ? (editable ? ACCENT : ACCENT_DARK) : PANEL_DARK, entry.enabled && editable ? 0xFFFFFFFF : TEXT_DIM);
        drawPill(ctx, deleteX(x, w), y + 8, 28, 16, "Del", PANEL_DARK, editable ? DANGER : TEXT_DIM);
    }

    /**
     * Drawn only when the entries overflow the visible slots; the thumb brightens when hovered or
     * while draggingCardScrollbar is set.
     */
    private void drawCardScrollbar(GuiGraphics ctx, int mx, int my) {
        int count = ModConfig.customEntries.size();
        int visible = visibleCardSlots();
        // No scrollbar when every entry already fits.
        if (count <= visible) return;

        int trackX = scrollbarX();
        int trackY = entryListY();
        // With the default panel the track is from panelY+280 to panelY+422, i.e. 142 units.
        int trackH = Math.max(24, listBottomY() - entryListY());
        int thumbH = scrollbarThumbH(trackH, count, visible);
        int thumbY = scrollbarThumbY(trackY, trackH, thumbH, count, visible);
        boolean hover = contains(mx, my, trackX - 3, trackY, 10, trackH);
        boolean thumbHover = contains(mx, my, trackX - 3, thumbY, 10, thumbH);

        ctx.fill(trackX, trackY, trackX + 4, trackY + trackH, PANEL_DARK);
        ctx.fill(trackX + 1, trackY + 1, trackX + 3, trackY + trackH - 1, BORDER_SOFT);
        ctx.fill(trackX - 1, thumbY, trackX + 5, thumbY + thumbH, draggingCardScrollbar || thumbHover ? ACCENT_HOVER : (hover ? ACCENT : ACCENT_DARK));
        ctx.fill(trackX, thumbY + 1, trackX + 4, thumbY + thumbH - 1, draggingCardScrollbar || thumbHover ? ACCENT_HOVER : ACCENT);
    }

    /**
     * Wheel over the card list moves one card per notch; over an open dropdown it moves one
     * suggestion; positive amounts (scrolling up) move toward the start.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        int virtualMouseX = toVirtualX(mouseX);
        int virtualMouseY = toVirtualY(mouseY);
        // Card scrolling applies only when no dropdown covers the list.
        if (customPanelOpen && suggestions.isEmpty() && isInEntryList(virtualMouseX, virtualMouseY)) {
            scrollCards(verticalAmount > 0.0 ? -1 : 1);
            return true;
        }

        // The dropdown hit area is as tall as the rows it can show, min(5, result count) times 19
        // units.
        if (customPanelOpen && !suggestions.isEmpty() && contains(virtualMouseX, virtualMouseY, searchX(), suggestionY(), searchW(),
                Math.min(MAX_SUGG, suggestions.size()) * SUGG_H)) {
            // E.g. 12 results allow suggScroll from 0 to 7.
            int max = Math.max(0, suggestions.size() - MAX_SUGG);
            suggScroll = Math.max(0, Math.min(suggScroll + (verticalAmount > 0.0 ? -1 : 1), max));
            syncButtonStates();
            return true;
        }
        // Returns false elsewhere so the event isn't marked as handled.
        return false;
    }

    /**
     * Form with a horizontal amount; it ignores that amount and forwards the vertical one.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return mouseScrolled(mouseX, mouseY, verticalAmount);
    }

    /**
     * Done button art; its 116 by 22 box must match doneBtn in init.
     */
    private void drawDoneButton(GuiGraphics ctx, int mx, int my) {
        int x = doneX();
        int y = doneY();
        boolean hover = contains(mx, my, x, y, 116, 22);
        drawBox(ctx, x, y, 116, 22, hover ? ACCENT_HOVER : ACCENT, hover ? ACCENT_HOVER : ACCENT);
        ctx.drawCenteredString(font, Component.literal("Done"), x + 58, y + 7, 0xFFFFFFFF);
    }

    /**
     * Shorthand for an editable toggle.
     */
    private void drawToggle(GuiGraphics ctx, int x, int y, int w, int h, boolean on, boolean hover) {
        drawToggle(ctx, x, y, w, h, on, hover, true);
    }

    /**
     * Editable toggles use bright accents when on; read-only ones show a dark accent when on and a
     * plain panel when off.
     */
    private void drawToggle(GuiGraphics ctx, int x, int y, int w, int h, boolean on, boolean hover, boolean editable) {
        int bg = editable ? (on ? (hover ? ACCENT_HOVER : ACCENT) : PANEL_DARK) : (on ? ACCENT_DARK : PANEL_DARK);
        drawBox(ctx, x, y, w, h, bg, on ? ACCENT_DARK : BORDER_SOFT);
        ctx.drawCenteredString(font, Component.literal(on ? "ON" : "OFF"), x + w / 2, y + 5, editable && on ? 0xFFFFFFFF : TEXT_DIM);
    }

    /**
     * A gear built from fills: four 3-unit teeth around a square ring with a hollow centre and a
     * dot.
     */
    private void drawSettingsGlyph(GuiGraphics ctx, int x, int y, boolean hover) {
        int ring = hover ? ACCENT_HOVER : ACCENT;
        int inner = hover ? SURFACE_HOVER : SURFACE_2;
        ctx.fill(x + 6, y, x + 12, y + 3, ring); ctx.fill(x + 6, y + 15, x + 12, y + 18, ring);
        ctx.fill(x, y + 6, x + 3, y + 12, ring); ctx.fill(x + 15, y + 6, x + 18, y + 12, ring);
        ctx.fill(x + 3, y + 3, x + 15, y + 15, ring); ctx.fill(x + 6, y + 6, x + 12, y + 12, inner);
        ctx.fill(x + 8, y + 8, x + 10, y + 10, ring);
    }

    /**
     * Art for small +/- buttons; hover only shows when the button is enabled.
     */
    private void drawMiniButton(GuiGraphics ctx, int x, int y, int w, int h, String label, boolean enabled, int mx, int my) {
        boolean hover = enabled && contains(mx, my, x, y, w, h);
        int bg = enabled ? (hover ? SURFACE_HOVER : SURFACE_2) : PANEL_DARK;
        drawBox(ctx, x, y, w, h, bg, BORDER_SOFT);
        // Labels are centred using 8 as the text height.
        ctx.drawCenteredString(font, Component.literal(label), x + w / 2, y + (h - 8) / 2, enabled ? TEXT : TEXT_DIM);
    }

    /**
     * Draws a number box; when editable it shows the live field text so typing is seen at once,
     * otherwise the fallback value from the config getter.
     */
    private void drawNumberInput(GuiGraphics ctx, EditBox field, int x, int y, int w, int h, String fallbackValue,
                                 boolean editable, String suffix, int mx, int my) {
        boolean focused = editable && field != null && field.isFocused();
        boolean hover = editable && contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, editable ? PANEL_DARK : SURFACE,
                focused ? ACCENT : (hover ? BORDER : BORDER_SOFT));

        // Read-only boxes show the fallback rather than the field text.
        String value = editable && field != null ? field.getValue() : fallbackValue;
        String displayValue = value + suffix;
        // The value with suffix is centred, with at least 4 units of left padding; the suffix is
        // drawn in a muted colour right after the value.
        int textX = x + Math.max(4, (w - font.width(displayValue)) / 2);
        int textY = y + Math.max(4, (h - 8) / 2);

        ctx.drawString(font, Component.literal(value), textX, textY, editable ? TEXT : TEXT_DIM);
        if (!suffix.isEmpty()) {
            ctx.drawString(font, Component.literal(suffix), textX + font.width(value), textY, TEXT_MUTED);
        }

        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            // The caret goes one unit after the text but is kept 3 units inside the box's right
            // edge.
            int cursorX = Math.min(x + w - 3, textX + font.width(value) + 1);
            ctx.fill(cursorX, y + 3, cursorX + 1, y + h - 3, TEXT);
        }
    }

    /**
     * Box with centred label, used for badges, status pills and labelled buttons.
     */
    private void drawPill(GuiGraphics ctx, int x, int y, int w, int h, String label, int bg, int fg) {
        drawBox(ctx, x, y, w, h, bg, BORDER_SOFT);
        ctx.drawCenteredString(font, Component.literal(label), x + w / 2, y + (h - 8) / 2, fg);
    }

    /**
     * Fills the whole rectangle with the border colour, then the inner one inset by one unit,
     * leaving a one-unit border.
     */
    private void drawBox(GuiGraphics ctx, int x, int y, int w, int h, int fill, int border) {
        ctx.fill(x, y, x + w, y + h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges don't.
     */
    private boolean contains(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Picks the pose scale from virtual units to screen pixels: aim for REFERENCE_GUI_SCALE over
     * the GUI scale, but no larger than fits the panel plus padding, and never below 0.25.
     */
    private float uiScale() {
        double guiScale = minecraft != null ? minecraft.getWindow().getGuiScale() : REFERENCE_GUI_SCALE;
        // E.g. GUI scale 3 gives 2/3 ≈ 0.667; a GUI scale below 1 is treated as 1.
        double desired = REFERENCE_GUI_SCALE / Math.max(1.0, guiScale);
        // E.g. a 640 by 360 scaled screen gives min(640/456, 360/486) ≈ 0.74, so the result at GUI
        // scale 3 stays 0.667.
        double maxFit = Math.min(width / (double) (PANEL_W + PAD), height / (double) (PANEL_H + PAD));
        return (float) Math.max(0.25, Math.min(desired, maxFit));
    }

    /**
     * Screen size in virtual units, never smaller than the panel plus padding, so centring math
     * can't place the panel off the left or top edge.
     */
    private int layoutW() {
        return Math.max(PANEL_W + PAD, (int) Math.ceil(width / uiScale()));
    }

    private int layoutH() {
        return Math.max(PANEL_H + PAD, (int) Math.ceil(height / uiScale()));
    }

    /**
     * Rounded to whole pixels; toScreenSize also keeps sizes at least one pixel so tiny widgets
     * still exist.
     */
    private int toScreenX(int virtualX) {
        return Math.round(virtualX * uiScale());
    }

    private int toScreenY(int virtualY) {
        return Math.round(virtualY * uiScale());
    }

    private int toScreenSize(int virtualSize) {
        return Math.max(1, Math.round(virtualSize * uiScale()));
    }

    /**
     * Floors, so a pixel maps to the virtual unit that contains it, matching the half-open
     * contains test.
     */
    private int toVirtualX(double screenX) {
        return (int) Math.floor(screenX / uiScale());
    }

    private int toVirtualY(double screenY) {
        return (int) Math.floor(screenY / uiScale());
    }

    /**
     * The panel is centred in the virtual layout area.
     */
    private int panelX() { return layoutW() / 2 - panelW() / 2; }
    private int panelY() { return layoutH() / 2 - panelH() / 2; }
    private int panelW() { return PANEL_W; }
    private int panelH() { return PANEL_H; }
    private int contentX() { return panelX() + PAD; }
    /**
     * Content spans the panel width minus padding on both sides: 440 - 32 = 408 units.
     */
    private int contentW() { return Math.max(1, panelW() - PAD * 2); }
    private int entryListX() { return contentX(); }
    /**
     * Entry cards leave SCROLLBAR_GUTTER at the right: 408 - 18 = 390 units.
     */
    private int entryListW() { return Math.max(1, contentW() - SCROLLBAR_GUTTER); }

    /**
     * Main view rows start 76 units below the panel top, and each row takes featureH plus
     * featureGap, e.g. 42 + 8 = 50.
     */
    private int featureY(int index) { return panelY() + (panelH() < 360 ? 64 : 76) + index * (featureH() + featureGap()); }
    /**
     * The launcher starts 28 units below the third feature row, leaving room for the "Advanced"
     * label.
     */
    private int customOpenY() { return featureY(2) + featureH() + 28; }
    private int settingsButtonX() { return panelX() + panelW() - PAD - settingsButtonW(); }
    private int settingsButtonY() { return panelY() + 14; }
    private int settingsButtonW() { return 88; }
    private int settingsButtonH() { return 20; }
    /**
     * Settings rows start lower (108) to leave room for the Back button, the view title and the
     * section label.
     */
    private int settingsFeatureY(int index) { return panelY() + 108 + index * (featureH() + featureGap()); }
    /**
     * Below 360 units of panel height, rows, gaps and the launcher use smaller sizes.
     */
    private int featureH() { return panelH() < 360 ? 32 : FEATURE_H; }
    private int featureGap() { return panelH() < 360 ? 4 : FEATURE_GAP; }
    private int customOpenH() { return panelH() < 360 ? 44 : 54; }
    private int customWorldY() { return panelY() + 86; }
    private int customDifficultyY() { return panelY() + 130; }
    private int customStatsY() { return panelY() + 170; }
    private int customSearchLabelY() { return panelY() + 224; }
    /**
     * The search box starts right of its label column.
     */
    private int searchX() { return contentX() + searchLabelW(); }
    private int searchY() { return panelY() + 236; }
    private int searchW() { return Math.max(80, contentW() - searchLabelW()); }
    /**
     * The dropdown begins 3 units below the 18-unit search box.
     */
    private int suggestionY() { return searchY() + 21; }
    /**
     * The list title is at panelY+264 unless the Done button forces it higher; with the default
     * panel doneY-82 is panelY+352, so 264 is used.
     */
    private int listTitleY() { return Math.min(panelY() + 264, doneY() - (84 - 2)); }
    private int entryListY() { return listTitleY() + 16; }
    private int cardY(int slot) { return entryListY() + slot * (CARD_H + CARD_GAP); }
    /**
     * Keeps cardScroll within 0 to entry count minus visible slots, e.g. 10 entries and 4 slots
     * allow 0 to 6.
     */
    private void clampCardScroll() {
        int max = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        cardScroll = Math.max(0, Math.min(cardScroll, max));
    }
    private int doneY() { return panelY() + panelH() - 36; }
    private int doneX() { return layoutW() / 2 - 58; }
    /**
     * The list stops 12 units above Done, but is never shorter than one card.
     */
    private int listBottomY() { return Math.max(entryListY() + CARD_H, doneY() - 12); }
    /**
     * E.g. a 142-unit list over a 34-unit pitch gives 4 slots, with at least one slot.
     */
    private int visibleCardSlots() {
        int available = Math.max(CARD_H, listBottomY() - entryListY());
        return Math.max(1, available / (CARD_H + CARD_GAP));
    }
    /**
     * The empty-list placeholder is at least 58 units tall.
     */
    private int emptyListH() { return Math.max(58, listBottomY() - entryListY()); }
    /**
     * The label column is a quarter of the content width, kept between 56 and 78; the default
     * 408/4 = 102 gives 78, so the search box is 330 wide.
     */
    private int searchLabelW() { return Math.min(78, Math.max(56, contentW() / 4)); }
    /**
     * Count controls are anchored 162 units from the card's right edge, but at least 96 from its
     * left; e.g. width 390 gives x+228. The other controls follow at fixed offsets: input +16,
     * plus +46, tool icon +64, toggle +84.
     */
    private int countControlsX(int x, int w) { return x + Math.max(96, w - 162); }
    private int countDownX(int x, int w) { return countControlsX(x, w); }
    private int countInputX(int x, int w) { return countControlsX(x, w) + 16; }
    private int countInputW() { return 28; }
    private int countUpX(int x, int w) { return countControlsX(x, w) + 46; }
    private int toolIconX(int x, int w) { return countControlsX(x, w) + 64; }
    private int toggleX(int x, int w) { return countControlsX(x, w) + 84; }
    /**
     * Delete sits 30 units from the card's right edge, after the toggle ends at +128 from the
     * controls anchor.
     */
    private int deleteX(int x, int w) { return x + w - 30; }
    /**
     * The scrollbar lies 7 units inside the content's right edge, inside the gutter left by
     * entryListW.
     */
    private int scrollbarX() { return contentX() + contentW() - 7; }
    /**
     * Thumb length follows the visible share of entries, with a floor of 24; e.g. track 142, 4 of
     * 10 visible gives 142*4/10 = 56.
     */
    private int scrollbarThumbH(int trackH, int count, int visible) {
        return Math.max(24, trackH * visible / count);
    }
    /**
     * Thumb offset is the travel scaled by cardScroll over the max scroll; the max(1) guards avoid
     * division by zero. E.g. travel 86 and cardScroll 3 of 6 give 43.
     */
    private int scrollbarThumbY(int trackY, int trackH, int thumbH, int count, int visible) {
        int maxScroll = Math.max(1, count - visible);
        int travel = Math.max(1, trackH - thumbH);
        return trackY + travel * cardScroll / maxScroll;
    }
    /**
     * The hit area includes the scrollbar gutter, so wheel scrolling also works over the
     * scrollbar.
     */
    private boolean isInEntryList(double mouseX, double mouseY) {
        return contains((int) mouseX, (int) mouseY, contentX(), entryListY(), contentW(), listBottomY() - entryListY());
    }
    /**
     * The scrollbar hit area is 14 units wide, wider than the drawn 4-unit track, and exists only
     * when entries overflow.
     */
    private boolean isOnCardScrollbar(double mouseX, double mouseY) {
        int trackH = Math.max(24, listBottomY() - entryListY());
        return ModConfig.customEntries.size() > visibleCardSlots()
                && contains((int) mouseX, (int) mouseY, scrollbarX() - 5, entryListY(), 14, trackH);
    }
    /**
     * Buttons are re-synced only when the scroll actually moves, since slot buttons depend on
     * which entry each slot shows.
     */
    private void scrollCards(int amount) {
        int max = Math.max(0, ModConfig.customEntries.size() - visibleCardSlots());
        int next = Math.max(0, Math.min(cardScroll + amount, max));
        if (next != cardScroll) { cardScroll = next; syncButtonStates(); }
    }

    /**
     * Maps a mouse y on the track to a scroll position with the thumb centred on the mouse;
     * positions outside the track clamp to the ends.
     */
    private void updateCardScrollFromMouse(double mouseY) {
        int count = ModConfig.customEntries.size();
        int visible = visibleCardSlots();
        int trackY = entryListY();
        int trackH = Math.max(24, listBottomY() - entryListY());
        int thumbH = scrollbarThumbH(trackH, count, visible);
        int maxScroll = Math.max(0, count - visible);
        int travel = Math.max(1, trackH - thumbH);
        // E.g. thumb 56, travel 86: a mouse 71 units below the track top gives 71 - 28 = 43, half
        // the travel.
        double relative = Math.max(0.0, Math.min(mouseY - trackY - thumbH / 2.0, travel));
        // Continuing that case with 6 possible scroll steps, 43/86*6 = 3 gives cardScroll 3.
        cardScroll = Math.max(0, Math.min((int) Math.round(relative / travel * maxScroll), maxScroll));
        syncButtonStates();
    }
    /**
     * Drops everything up to the first colon, e.g. "minecraft:oak_log" gives "oak_log"; ids
     * without a colon come back unchanged and null gives "null".
     */
    private String shortBlockName(String id) { return id != null && id.contains(":") ? id.split(":", 2)[1] : String.valueOf(id); }
    /**
     * Cuts text longer than max to max-2 characters plus "..", so the result is max long; e.g.
     * "deepslate_diamond_ore" with max 10 gives "deepslat..".
     */
    private String trim(String text, int max) { if (text == null) return ""; return text.length() <= max ? text : text.substring(0, Math.max(0, max - 2)) + ".."; }
    /**
     * Any tool type other than the three cache values shows as "Tool".
     */
    private String toolLabel(String tool) { if ("PICKAXE".equals(tool)) return "Pickaxe"; if ("SHOVEL".equals(tool)) return "Shovel"; if ("AXE".equals(tool)) return "Axe"; return "Tool"; }
    /**
     * Unknown tool types give ItemStack.EMPTY so callers skip drawing an icon.
     */
    private ItemStack toolIconFor(String tool) { if ("PICKAXE".equals(tool)) return new ItemStack(Items.IRON_PICKAXE); if ("SHOVEL".equals(tool)) return new ItemStack(Items.IRON_SHOVEL); if ("AXE".equals(tool)) return new ItemStack(Items.IRON_AXE); return ItemStack.EMPTY; }
    /**
     * Live cap on chain size and on each entry's count, read from ModConfig for the current level,
     * or null when there is no client.
     */
    private int currentCustomBlockLimit() {
        return ModConfig.getCustomBlockMaxChainBreakLimit(minecraft != null ? minecraft.level : null);
    }

    /**
     * Called from every render, so it re-syncs buttons only when the limit changed since last time
     * or the clamp reports that counts changed.
     */
    private void refreshCustomEntryCounts() {
        int currentLimit = currentCustomBlockLimit();
        boolean limitChanged = currentLimit != lastCustomBlockLimit;
        // The boolean from clampCustomEntryCounts is treated as whether any count changed.
        boolean countsChanged = ModConfig.clampCustomEntryCounts(minecraft != null ? minecraft.level : null);
        lastCustomBlockLimit = currentLimit;

        if (limitChanged || countsChanged) {
            syncButtonStates();
        }
    }

    /**
     * Difficulty counts as server-locked only inside a world that is not hosted by this client and
     * only when this client lacks edit permission.
     */
    private boolean isServerDifficultyLocked() {
        return minecraft != null && minecraft.level != null && !minecraft.hasSingleplayerServer() && !canEditSettings();
    }

    /**
     * Guards the step buttons: CUSTOM mode and no server lock.
     */
    private boolean isCustomDifficultyEditable() {
        return ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.CUSTOM && !isServerDifficultyLocked();
    }

    /**
     * Every edit path and every enabled state depends on this single permission check.
     */
    private boolean canEditSettings() {
        return AllInOneVeinMinerTreeFelleClient.canConfigureServerSettings();
    }

    private boolean isServerControlled() {
        return AllInOneVeinMinerTreeFelleClient.serverControlled;
    }

    /**
     * A refused edit also asks the server for its config, so the client's view of permission and
     * values can catch up.
     */
    private boolean beginEditSettings() {
        if (canEditSettings()) return true;
        AllInOneVeinMinerTreeFelleClient.requestServerConfig();
        return false;
    }

    /**
     * Saves locally first, then sends the settings to the server.
     */
    private void saveAndSyncSettings() {
        ModConfig.save();
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();
    }

    /**
     * Only in the custom view under a server lock; the hover area runs from the mode row to the
     * bottom of the 34-unit Maximum Blocks row.
     */
    private void drawServerDifficultyTooltip(GuiGraphics ctx, int mx, int my) {
        if (customPanelOpen && isServerDifficultyLocked()) {
            if (contains(mx, my, contentX(), customWorldY(), contentW(), customStatsY() + 34 - customWorldY())) {
                drawTooltipBox(ctx, mx, my,
                        "You cannot change difficulty while connected to a server.",
                        "Custom balancing uses the server's selected values.");
            }
            return;
        }
    }

    /**
     * The box is sized to the wider line plus 12 units and moved left or up so it stays 4 units
     * inside the layout edges.
     */
    private void drawTooltipBox(GuiGraphics ctx, int mx, int my, String line1, String line2) {
        int w = Math.max(font.width(line1), font.width(line2)) + 12;
        int h = 28;
        // The box is placed 12 units right and below the mouse unless that would pass the layout's
        // right or bottom edge.
        int x = Math.min(mx + 12, layoutW() - w - 4);
        int y = Math.min(my + 12, layoutH() - h - 4);
        ctx.fill(x, y, x + w, y + h, BORDER);
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_DARK);
        ctx.drawString(font, Component.literal(line1), x + 6, y + 6, TEXT);
        ctx.drawString(font, Component.literal(line2), x + 6, y + 17, TEXT_MUTED);
    }

    /**
     * Closing always clamps counts, saves and syncs, even when nothing changed, then returns to
     * the parent screen if a client exists.
     */
    @Override
    public void onClose() {
        refreshCustomEntryCounts();
        ModConfig.save();
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
