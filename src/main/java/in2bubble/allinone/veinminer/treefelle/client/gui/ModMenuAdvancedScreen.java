/*
 * Builds a full-window options screen that edits the static settings in ModConfig, saving them and
 * sending them to the server after every change. All geometry is computed in a virtual coordinate
 * space by small layout methods. init places invisible vanilla Buttons and EditBoxes at those
 * positions, converted to screen pixels. render draws every visual by hand, so the widgets serve
 * only for input. syncControls recomputes which widgets are visible and active from the current
 * page, edit permission, drawer state and config values; it runs every frame, after each change
 * and after scrolling. Hovered elements fill a help message that the bottom bar shows in the same
 * frame.
 */
package in2bubble.allinone.veinminer.treefelle.client.gui;

import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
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
 * The screen has three pages. Feature cards, effect cards and the custom-block editor each get
 * their own button group, and only the selected page's group is shown.
 */
public final class ModMenuAdvancedScreen extends Screen {
    /**
     * The virtual layout is never narrower or shorter than these sizes. When the window is
     * smaller, uiScale shrinks below the reference scale so that the whole minimum layout still
     * fits.
     */
    private static final int MIN_LAYOUT_WIDTH = 854;
    private static final int MIN_LAYOUT_HEIGHT = 480;
    /**
     * At this GUI scale one virtual unit equals one GUI unit. At other scales, virtual sizes are
     * converted so that controls keep the same pixel size.
     */
    private static final double REFERENCE_GUI_SCALE = 2.0D;

    /**
     * Colours are packed ARGB ints, the format that GuiGraphics.fill and drawString accept.
     */
    private static final int OVERLAY = -1509553905;
    private static final int PANEL = -333964505;
    private static final int PANEL_DARK = -267316195;
    private static final int HEADER = -266329033;
    private static final int SURFACE = -434430163;
    private static final int SURFACE_2 = -266197191;
    private static final int SURFACE_HOVER = -265670587;
    private static final int BORDER = -13354414;
    private static final int BORDER_SOFT = -14143936;
    private static final int ACCENT = -7635722;
    private static final int ACCENT_HOVER = -6056705;
    private static final int ACCENT_DARK = -12765082;
    private static final int TEXT = -1512457;
    private static final int TEXT_MUTED = -7169618;
    private static final int TEXT_DIM = -10195837;
    private static final int GOOD = -8464474;
    private static final int DANGER = -3580048;
    /**
     * Serves as the gap between the two card columns, as the row gap on taller layouts, and as the
     * spacing between the three custom option boxes.
     */
    private static final int CARD_GAP = 7;

    /**
     * This screen is shown again by onClose.
     */
    private final Screen parent;
    /**
     * init does not reset this field, so a resize keeps the current page. A newly constructed
     * screen always starts on FEATURES.
     */
    private Page page = Page.FEATURES;
    /**
     * Tab buttons are not stored in pageButtons, so syncControls never hides or disables them.
     * Switching pages stays possible without edit permission.
     */
    private Button[] tabButtons;
    private Button doneButton;

    /**
     * Holds one list per Page, rebuilt from empty on every init. syncControls walks these lists to
     * show the current page's buttons and hide the rest.
     */
    private final Map<Page, List<Button>> pageButtons = new EnumMap<>(Page.class);
    /**
     * Holds block ids as "namespace:path" strings. Supported ids come first and unsupported ids
     * after, each group sorted by the part after the colon.
     */
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Has one entry per registered block id. It also supplies the id set that updateSuggestions
     * searches. Blocks whose item is air map to ItemStack.EMPTY, and the draw code skips empty
     * stacks.
     */
    private final Map<String, ItemStack> iconCache = new HashMap<>();
    /**
     * Holds only blocks in the pickaxe, shovel or axe mineable tags. A block's presence here
     * decides whether its suggestion can be clicked to create a rule.
     */
    private final Map<String, String> toolCache = new HashMap<>();

    /**
     * These are kept as fields so that syncControls and layoutFeatureWidgets can address them
     * individually. The four durability and limit arrow buttons stay null in the compact custom
     * layout, and every helper that touches them accepts null.
     */
    private Button difficultyButton;
    private Button durabilityDownButton;
    private Button durabilityUpButton;
    private Button limitDownButton;
    private Button limitUpButton;
    private Button treeButton;
    private Button oreButton;
    private Button startModeButton;
    private Button mixedOresButton;
    private Button shovelToggleButton;
    private Button shovelMenuButton;
    private Button shovelSizeThreeButton;
    private Button shovelSizeFiveButton;
    private Button protectionToggleButton;
    private Button protectionMenuButton;
    private Button warningSoundButton;
    private Button reserveDownButton;
    private Button reserveUpButton;
    /**
     * These arrays are indexed by visible slot, not by list position. The list index is always the
     * current scroll offset plus the slot.
     */
    private Button[] suggestionButtons;
    private Button[] ruleDownButtons;
    private Button[] ruleUpButtons;
    private Button[] ruleToggleButtons;
    private Button[] ruleDeleteButtons;

    private EditBox searchField;
    private EditBox reserveField;
    private EditBox durabilityField;
    private EditBox limitField;
    private EditBox[] ruleCountFields;
    /**
     * This is true only while setFieldValue is writing into a field. Responders check it so that a
     * programmatic setValue does not feed back into the config.
     */
    private boolean updatingFields;
    /**
     * Each drawer's menu button closes the other drawer, and tab switches and outside clicks close
     * both, so at most one drawer is open at a time.
     */
    private boolean shovelMenuOpen;
    private boolean protectionMenuOpen;
    /**
     * These flags are set when button 0 goes down on a scrollbar track. Both are cleared together
     * on release, and while either is set, drags scroll that list.
     */
    private boolean draggingSuggestionScrollbar;
    private boolean draggingRuleScrollbar;
    /**
     * Holds the index of the first visible suggestion. It is reset to 0 whenever the suggestion
     * list is rebuilt or cleared.
     */
    private int suggestionScroll;
    private int ruleScroll;
    /**
     * These three fields are reset at the start of each render. Any hovered element drawn during
     * the frame can overwrite them, so the last one drawn wins, and drawHelpBar shows the result
     * at the end of the frame.
     */
    private ItemStack helpIcon = ItemStack.EMPTY;
    private String helpTitle = "Move over a setting";
    private String helpText = "A short help message will appear here.";

    public ModMenuAdvancedScreen(Screen parent) {
        super(Component.literal("All-in-One Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Every widget is recreated here, so the per-page lists are emptied and refilled rather
        // than appended to.
        this.pageButtons.clear();
        for (Page value : Page.values()) {
            this.pageButtons.put(value, new ArrayList<>());
        }

        // Walks the whole block registry on each init, so the caches match the registry at the
        // time the screen is built.
        buildCaches();
        // Must run before the rule slots are created. createFields reads ruleScroll for the
        // initial field values, and a smaller window can mean fewer visible slots than before.
        clampRuleScroll();
        this.tabButtons = new Button[Page.values().length];
        for (int i = 0; i < this.tabButtons.length; i++) {
            Page target = Page.values()[i];
            // A tab click switches page, closes both drawers and clears the search. It then
            // resyncs so that the new page's buttons appear and the old page's disappear.
            this.tabButtons[i] = invisibleButton(tabX(i), tabsY(), tabWidth(), tabsHeight(), () -> {
                this.page = target;
                this.shovelMenuOpen = false;
                this.protectionMenuOpen = false;
                clearSearch();
                syncControls();
            });
        }

        // The page buttons are created before the fields, and everything exists before the closing
        // syncControls. That call hides the buttons of the non-selected pages.
        createFeatureButtons();
        createEffectButtons();
        createCustomButtons();
        createFields();

        // Its geometry matches drawDoneButton at the top-right of the header. It is not in
        // pageButtons, so it stays usable on every page.
        this.doneButton = invisibleButton(panelRight() - 84, panelY() + 13, 68, 20, this::onClose);
        syncControls();
    }

    private void createFeatureButtons() {
        // Features cards are numbered 0 to 5 in a two-column grid (column = card % 2, row = card /
        // 2). Cards 2 and 5 get separate menu and toggle buttons instead of a whole-card button.
        this.treeButton = addCardButton(Page.FEATURES, 0, () -> {
            ModConfig.isTreeEnabled = !ModConfig.isTreeEnabled;
            changed();
        });
        this.oreButton = addCardButton(Page.FEATURES, 1, () -> {
            ModConfig.isOreEnabled = !ModConfig.isOreEnabled;
            changed();
        });
        // Only opens or closes the drawer. No config value changes, so it calls syncControls
        // directly instead of changed.
        this.shovelMenuButton = addPageButton(Page.FEATURES, combinedMenuX(2), combinedControlY(2), combinedMenuWidth(), 20, () -> {
            this.shovelMenuOpen = !this.shovelMenuOpen;
            this.protectionMenuOpen = false;
            syncControls();
        });
        this.shovelToggleButton = addPageButton(Page.FEATURES, combinedToggleX(2), combinedControlY(2), 46, 20, this::toggleShovel);
        // Radius 1 and 2 give the 3x3 and 5x5 areas, since the side length is 2 * radius + 1.
        this.shovelSizeThreeButton = addPageButton(Page.FEATURES, shovelChoiceX(0), shovelChoiceY(), shovelChoiceWidth(), 22, () -> selectShovelSize(1));
        this.shovelSizeFiveButton = addPageButton(Page.FEATURES, shovelChoiceX(1), shovelChoiceY(), shovelChoiceWidth(), 22, () -> selectShovelSize(2));
        this.startModeButton = addCardButton(Page.FEATURES, 3, () -> {
            // next() steps to the following value of the start-mode enum, so repeated clicks cycle
            // through its values.
            ModConfig.activationTriggerMode = ModConfig.activationTriggerMode.next();
            changed();
        });
        this.mixedOresButton = addCardButton(Page.FEATURES, 4, () -> {
            ModConfig.mixedOreMiningEnabled = !ModConfig.mixedOreMiningEnabled;
            changed();
        });
        this.protectionMenuButton = addPageButton(Page.FEATURES, combinedMenuX(5), combinedControlY(5), combinedMenuWidth(), 20, () -> {
            this.protectionMenuOpen = !this.protectionMenuOpen;
            this.shovelMenuOpen = false;
            syncControls();
        });
        // Turning protection off closes its drawer before changed runs, so that syncControls hides
        // the drawer's controls in the same step.
        this.protectionToggleButton = addPageButton(Page.FEATURES, combinedToggleX(5), combinedControlY(5), 46, 20, () -> {
            ModConfig.toolProtectionEnabled = !ModConfig.toolProtectionEnabled;
            if (!ModConfig.toolProtectionEnabled) {
                this.protectionMenuOpen = false;
            }
            changed();
        });
        // The minus and plus buttons are 22 units wide and sit at the two ends of the 92-unit
        // reserve control. The reserve field fills the 48 units between them.
        this.reserveDownButton = addPageButton(Page.FEATURES, protectionReserveControlX(), protectionReserveY(), 22, 20, () -> adjustReserve(-1));
        this.reserveUpButton = addPageButton(Page.FEATURES, protectionReserveControlX() + protectionReserveControlWidth() - 22, protectionReserveY(), 22, 20, () -> adjustReserve(1));
        // Covers the whole right half of the protection drawer, so a click anywhere in the warning
        // section toggles the sound.
        this.warningSoundButton = addPageButton(Page.FEATURES, warningSectionX(), protectionPopupY() + 4, drawerSectionWidth(), featureDrawerHeight() - 8, () -> {
            ModConfig.lowDurabilityWarningSound = !ModConfig.lowDurabilityWarningSound;
            changed();
        });
    }

    private void createEffectButtons() {
        // The Effects buttons are not stored in fields. They are reached only through pageButtons,
        // which is enough because they never need individual state.
        addCardButton(Page.EFFECTS, 0, () -> {
            ModConfig.focusedDropsEnabled = !ModConfig.focusedDropsEnabled;
            changed();
        });
        addCardButton(Page.EFFECTS, 1, () -> {
            ModConfig.modBreakSoundsEnabled = !ModConfig.modBreakSoundsEnabled;
            changed();
        });
        addCardButton(Page.EFFECTS, 2, () -> {
            ModConfig.sakuraFallAnimationEnabled = !ModConfig.sakuraFallAnimationEnabled;
            changed();
        });
        addCardButton(Page.EFFECTS, 3, () -> {
            ModConfig.breakLeavesWithTrees = !ModConfig.breakLeavesWithTrees;
            changed();
        });
    }

    private void createCustomButtons() {
        // Changing the difficulty mode can lower the per-rule maximum, so existing rule counts are
        // clamped right away. The level is null when no client instance is present.
        this.difficultyButton = addPageButton(Page.CUSTOM, customOptionX(0), customOptionsY(), customOptionWidth(), customOptionHeight(), () -> {
            ModConfig.difficultyControlMode = ModConfig.difficultyControlMode.next();
            ModConfig.clampCustomEntryCounts(this.minecraft != null ? this.minecraft.level : null);
            changed();
        });

        // In compact mode no arrow buttons are created. The number fields then take the whole
        // control width (see customFieldX and customFieldWidth).
        if (!compactCustomOptions()) {
            // Centres the 20-unit-high arrow buttons vertically inside the option box.
            int customControlY = customOptionsY() + (customOptionHeight() - 20) / 2;
            this.durabilityDownButton = addPageButton(Page.CUSTOM, customNumberControlX(1), customControlY, 22, 20, () -> adjustRuleDurability(-1));
            this.durabilityUpButton = addPageButton(Page.CUSTOM, customNumberControlX(1) + customNumberControlWidth() - 22, customControlY, 22, 20, () -> adjustRuleDurability(1));
            this.limitDownButton = addPageButton(Page.CUSTOM, customNumberControlX(2), customControlY, 22, 20, () -> adjustRuleLimit(-1));
            this.limitUpButton = addPageButton(Page.CUSTOM, customNumberControlX(2) + customNumberControlWidth() - 22, customControlY, 22, 20, () -> adjustRuleLimit(1));
        }

        // The slot count comes from the layout at init time and stays fixed until the next init.
        this.suggestionButtons = new Button[visibleSuggestionSlots()];
        for (int i = 0; i < this.suggestionButtons.length; i++) {
            int slot = i;
            this.suggestionButtons[i] = addPageButton(Page.CUSTOM, suggestionsX(), suggestionY(slot), suggestionsWidth(), suggestionRowHeight(), () -> addSuggestion(slot));
        }

        int slots = visibleRuleSlots();
        this.ruleDownButtons = new Button[slots];
        this.ruleUpButtons = new Button[slots];
        this.ruleToggleButtons = new Button[slots];
        this.ruleDeleteButtons = new Button[slots];
        for (int i = 0; i < slots; i++) {
            int slot = i;
            // Centres the 18-unit-high rule controls in the rule card.
            int y = ruleCardY(slot) + (ruleCardHeight() - 18) / 2;
            // The count column spans 64 units: minus at +0 (16 wide), the field at +17 (30 wide)
            // and plus at +48 (16 wide). Since ruleCountX is ruleToolX - 67, the plus button ends
            // 3 units before the tool icon.
            this.ruleDownButtons[i] = addPageButton(Page.CUSTOM, ruleCountX(), y, 16, 18, () -> adjustRuleCount(slot, -1));
            this.ruleUpButtons[i] = addPageButton(Page.CUSTOM, ruleCountX() + 48, y, 16, 18, () -> adjustRuleCount(slot, 1));
            this.ruleToggleButtons[i] = addPageButton(Page.CUSTOM, ruleToggleX(), y, 42, 18, () -> toggleRule(slot));
            this.ruleDeleteButtons[i] = addPageButton(Page.CUSTOM, ruleDeleteX(), y, 28, 18, () -> deleteRule(slot));
        }
    }

    private void createFields() {
        // Uses the same rectangle as the reserve field's entry in layoutFeatureWidgets, which
        // moves it again when the drawer's position changes.
        this.reserveField = numericField(protectionReserveControlX() + 24, protectionReserveY() + 1, protectionReserveControlWidth() - 48, 18,
                String.valueOf(ModConfig.toolDurabilityReserve), this::updateReserve);
        this.durabilityField = numericField(customFieldX(1), customOptionsY() + (customOptionHeight() - 18) / 2, customFieldWidth(), 18,
                String.valueOf(ModConfig.customDurabilityMultiplier), this::updateRuleDurability);
        this.limitField = numericField(customFieldX(2), customOptionsY() + (customOptionHeight() - 18) / 2, customFieldWidth(), 18,
                String.valueOf(ModConfig.customBlockLimit), this::updateRuleLimit);

        // Unlike the numeric fields, the search box accepts any characters up to 64. Its responder
        // rebuilds the suggestion list on every edit.
        this.searchField = new EditBox(this.font, toScreenX(searchX()), toScreenY(searchY()), toScreenSize(searchWidth()), toScreenSize(20), Component.empty());
        this.searchField.setMaxLength(64);
        this.searchField.setTextColor(TEXT);
        this.searchField.setTextColorUneditable(TEXT_DIM);
        this.searchField.setResponder(this::updateSuggestions);
        // addWidget registers the box for input only. The vanilla box is never rendered;
        // drawSearchField paints its look.
        this.addWidget(this.searchField);

        // There is one count field per visible rule slot. Slots beyond the end of the rule list
        // start empty.
        this.ruleCountFields = new EditBox[visibleRuleSlots()];
        for (int i = 0; i < this.ruleCountFields.length; i++) {
            int slot = i;
            int index = this.ruleScroll + i;
            String value = index < ModConfig.customEntries.size() ? String.valueOf(ModConfig.customEntries.get(index).count) : "";
            this.ruleCountFields[i] = numericField(ruleCountX() + 17, ruleCardY(i) + (ruleCardHeight() - 16) / 2, 30, 16, value, text -> updateRuleCount(slot, text));
        }
    }

    /**
     * A card button covers the card's full rectangle.
     */
    private Button addCardButton(Page target, int card, Runnable action) {
        return addPageButton(target, cardX(card), cardY(card), cardWidth(), cardHeight(), action);
    }

    /**
     * Each button is registered twice: with the screen for input, and in the page's list so that
     * syncControls can show or hide it with its page.
     */
    private Button addPageButton(Page target, int x, int y, int w, int h, Runnable action) {
        Button button = invisibleButton(x, y, w, h, action);
        this.pageButtons.get(target).add(button);
        return button;
    }

    /**
     * Bounds are converted to screen pixels because the game delivers clicks in screen
     * coordinates. Alpha 0 keeps the vanilla button transparent beneath the hand-drawn visuals.
     */
    private Button invisibleButton(int x, int y, int w, int h, Runnable action) {
        Button button = Button.builder(Component.empty(), ignored -> action.run())
                .bounds(toScreenX(x), toScreenY(y), toScreenSize(w), toScreenSize(h))
                .build();
        button.setAlpha(0.0F);
        return addRenderableWidget(button);
    }

    /**
     * A maximum length of 3 keeps typed numbers at 999 or below. numericValue strips any non-digit
     * input.
     */
    private EditBox numericField(int x, int y, int w, int h, String value, Consumer<String> responder) {
        EditBox field = new EditBox(this.font, toScreenX(x), toScreenY(y), toScreenSize(w), toScreenSize(h), Component.empty());
        field.setMaxLength(3);
        field.setTextColor(TEXT);
        field.setTextColorUneditable(TEXT_DIM);
        // The value is set before the responder is attached, so filling in the initial text does
        // not trigger a config update.
        field.setValue(value);
        field.setResponder(responder);
        this.addWidget(field);
        return field;
    }

    /**
     * Clears both maps first, so a rebuild never keeps entries from an earlier registry state.
     */
    private void buildCaches() {
        this.iconCache.clear();
        this.toolCache.clear();

        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            // getOptional guards against an id that has no block. Such ids are skipped entirely
            // and appear in neither map.
            Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                continue;
            }

            String key = id.toString();
            Item item = block.asItem();
            // Blocks without an item form (air item) get an empty stack. drawSuggestions and
            // drawRules then simply draw no icon for them.
            this.iconCache.put(key, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));

            BlockState state = block.defaultBlockState();
            // The checks run in order: a block in several mineable tags is recorded as PICKAXE
            // first, then SHOVEL, then AXE.
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                this.toolCache.put(key, "PICKAXE");
            } else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                this.toolCache.put(key, "SHOVEL");
            } else if (state.is(BlockTags.MINEABLE_WITH_AXE)) {
                this.toolCache.put(key, "AXE");
            }
        }
    }

    /**
     * Runs after every config edit. It saves to disk, pushes the settings to the server, then
     * refreshes widgets so that enabled states and bounds reflect the new values.
     */
    private void changed() {
        ModConfig.save();
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();
        syncControls();
    }

    /**
     * Computes every widget's visibility and active state from scratch. It must stay idempotent
     * because render calls it each frame.
     */
    private void syncControls() {
        boolean editable = canEdit();
        // Shovel digging counts as on only when the flag is set and the radius is positive. Radius
        // 0 reads as off even with the flag true.
        boolean shovelEnabled = ModConfig.isShovelEnabled && ModConfig.shovelRadius > 0;
        if (!shovelEnabled) {
            this.shovelMenuOpen = false;
        }
        if (!ModConfig.toolProtectionEnabled) {
            this.protectionMenuOpen = false;
        }
        // Runs first because opening or closing a drawer changes card heights and row positions.
        // Buttons must move before their states are set.
        layoutFeatureWidgets();

        // This pass shows every button of the current page and activates it only when editing is
        // allowed. The specific setButtonState calls below then override individual buttons.
        for (Map.Entry<Page, List<Button>> entry : this.pageButtons.entrySet()) {
            boolean visible = this.page == entry.getKey();
            for (Button button : entry.getValue()) {
                button.visible = visible;
                button.active = visible && editable;
            }
        }

        boolean customMode = ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.CUSTOM;

        // Each arrow disappears at its bound. For example, the minus button hides once the
        // multiplier equals MIN_CUSTOM_DURABILITY. All four arrows require CUSTOM mode.
        setButtonState(this.durabilityDownButton, this.page == Page.CUSTOM && editable && customMode && ModConfig.customDurabilityMultiplier > ModConfig.MIN_CUSTOM_DURABILITY);
        setButtonState(this.durabilityUpButton, this.page == Page.CUSTOM && editable && customMode && ModConfig.customDurabilityMultiplier < ModConfig.MAX_CUSTOM_DURABILITY);
        setButtonState(this.limitDownButton, this.page == Page.CUSTOM && editable && customMode && ModConfig.customBlockLimit > ModConfig.MIN_CUSTOM_BLOCK_LIMIT);
        setButtonState(this.limitUpButton, this.page == Page.CUSTOM && editable && customMode && ModConfig.customBlockLimit < ModConfig.MAX_CUSTOM_BLOCK_LIMIT);

        boolean featureMenu = this.page == Page.FEATURES && editable;
        // The menu buttons stay visible on the Features page even when their feature is off. They
        // just become inactive, and drawCombinedMenuButton shows "--" instead of a value.
        setButtonAvailability(this.shovelMenuButton, this.page == Page.FEATURES, featureMenu && shovelEnabled);
        setButtonAvailability(this.protectionMenuButton, this.page == Page.FEATURES, featureMenu && ModConfig.toolProtectionEnabled);
        // The size choices exist only while the shovel drawer is open.
        setButtonState(this.shovelSizeThreeButton, featureMenu && shovelEnabled && this.shovelMenuOpen);
        setButtonState(this.shovelSizeFiveButton, featureMenu && shovelEnabled && this.shovelMenuOpen);
        setButtonState(this.reserveDownButton, featureMenu && ModConfig.toolProtectionEnabled && this.protectionMenuOpen && ModConfig.toolDurabilityReserve > ModConfig.MIN_TOOL_DURABILITY_RESERVE);
        setButtonState(this.reserveUpButton, featureMenu && ModConfig.toolProtectionEnabled && this.protectionMenuOpen && ModConfig.toolDurabilityReserve < ModConfig.MAX_TOOL_DURABILITY_RESERVE);
        setButtonState(this.warningSoundButton, featureMenu && ModConfig.toolProtectionEnabled && this.protectionMenuOpen);
        // The reserve field is visible only while the protection drawer is open. Its editability
        // depends only on edit permission.
        setFieldState(this.reserveField, this.page == Page.FEATURES && ModConfig.toolProtectionEnabled && this.protectionMenuOpen, editable);
        // The durability and limit fields are always shown on the Custom page, but only CUSTOM
        // mode makes them editable.
        setFieldState(this.durabilityField, this.page == Page.CUSTOM, editable && customMode);
        setFieldState(this.limitField, this.page == Page.CUSTOM, editable && customMode);
        setFieldState(this.searchField, this.page == Page.CUSTOM, editable);

        if (this.suggestionButtons != null) {
            for (int i = 0; i < this.suggestionButtons.length; i++) {
                int index = this.suggestionScroll + i;
                // A suggestion slot is clickable only if it maps to an existing list entry whose
                // block has a tool type. Unsupported rows are drawn in red but cannot be clicked.
                boolean active = this.page == Page.CUSTOM && editable && index < this.suggestions.size() && this.toolCache.containsKey(this.suggestions.get(index));
                setButtonState(this.suggestionButtons[i], active);
            }
        }

        int ruleCount = ModConfig.customEntries.size();
        if (this.ruleDownButtons != null) {
            for (int i = 0; i < this.ruleDownButtons.length; i++) {
                int index = this.ruleScroll + i;
                // Slots past the end of the rule list are hidden along with their field, so a
                // short list leaves no clickable blank rows.
                boolean visible = this.page == Page.CUSTOM && index < ruleCount;
                int count = visible ? ModConfig.customEntries.get(index).count : 0;
                setButtonState(this.ruleDownButtons[i], visible && editable && count > ModConfig.MIN_CUSTOM_BLOCK_LIMIT);
                // The plus button uses the live per-rule maximum, which depends on the current
                // level and mode. It is not simply MAX_CUSTOM_BLOCK_LIMIT.
                setButtonState(this.ruleUpButtons[i], visible && editable && count < currentRuleLimit());
                setButtonState(this.ruleToggleButtons[i], visible && editable);
                setButtonState(this.ruleDeleteButtons[i], visible && editable);
                if (this.ruleCountFields != null && i < this.ruleCountFields.length) {
                    setFieldState(this.ruleCountFields[i], visible, visible && editable);
                }
            }
        }
    }

    /**
     * Ties visibility to activity, so a disabled button vanishes completely and cannot be clicked.
     */
    private void setButtonState(Button button, boolean active) {
        if (button != null) {
            button.visible = active;
            button.active = active;
        }
    }

    /**
     * Keeps a button visible but possibly inactive. Activity also requires visibility, so a hidden
     * button is never active.
     */
    private void setButtonAvailability(Button button, boolean visible, boolean active) {
        if (button != null) {
            button.visible = visible;
            button.active = visible && active;
        }
    }

    /**
     * Card rows move when a drawer opens, so the Features widgets are repositioned on every sync
     * to stay under the hand-drawn controls.
     */
    private void layoutFeatureWidgets() {
        moveWidget(this.treeButton, cardX(0), cardY(0), cardWidth(), cardHeight());
        moveWidget(this.oreButton, cardX(1), cardY(1), cardWidth(), cardHeight());
        moveWidget(this.startModeButton, cardX(3), cardY(3), cardWidth(), cardHeight());
        moveWidget(this.mixedOresButton, cardX(4), cardY(4), cardWidth(), cardHeight());
        moveWidget(this.shovelMenuButton, combinedMenuX(2), combinedControlY(2), combinedMenuWidth(), 20);
        moveWidget(this.shovelToggleButton, combinedToggleX(2), combinedControlY(2), 46, 20);
        moveWidget(this.shovelSizeThreeButton, shovelChoiceX(0), shovelChoiceY(), shovelChoiceWidth(), 22);
        moveWidget(this.shovelSizeFiveButton, shovelChoiceX(1), shovelChoiceY(), shovelChoiceWidth(), 22);
        moveWidget(this.protectionMenuButton, combinedMenuX(5), combinedControlY(5), combinedMenuWidth(), 20);
        moveWidget(this.protectionToggleButton, combinedToggleX(5), combinedControlY(5), 46, 20);
        moveWidget(this.reserveDownButton, protectionReserveControlX(), protectionReserveY(), 22, 20);
        moveWidget(this.reserveUpButton, protectionReserveControlX() + protectionReserveControlWidth() - 22, protectionReserveY(), 22, 20);
        moveWidget(this.warningSoundButton, warningSectionX(), protectionPopupY() + 4, drawerSectionWidth(), featureDrawerHeight() - 8);
        if (this.reserveField != null) {
            moveWidget(this.reserveField, protectionReserveControlX() + 24, protectionReserveY() + 1, protectionReserveControlWidth() - 48, 18);
        }
    }

    /**
     * Takes virtual coordinates and applies the same conversion as creation, so moved widgets
     * match freshly built ones.
     */
    private void moveWidget(AbstractWidget widget, int x, int y, int width, int height) {
        if (widget == null) {
            return;
        }

        widget.setX(toScreenX(x));
        widget.setY(toScreenY(y));
        widget.setWidth(toScreenSize(width));
        widget.setHeight(toScreenSize(height));
    }

    /**
     * Focus is dropped when a field is hidden or read-only. Otherwise the focused field would go
     * on taking keystrokes while it is invisible or not editable.
     */
    private void setFieldState(EditBox field, boolean visible, boolean active) {
        if (field != null) {
            field.visible = visible;
            field.active = active;
            if (!visible || !active) {
                field.setFocused(false);
            }
        }
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float delta) {
        syncControls();
        syncFieldValues();
        // super.render draws the transparent widgets in screen coordinates before the pose is
        // scaled, so the custom drawing paints over them.
        super.render(ctx, mx, my, delta);
        // Hover tests use virtual coordinates because the layout methods and the drawing below
        // both work in virtual units.
        int vmx = toVirtualX(mx);
        int vmy = toVirtualY(my);
        this.helpIcon = ItemStack.EMPTY;
        this.helpTitle = "Move over a setting";
        this.helpText = "A short help message will appear here.";

        // Scales the pose so that everything until the pop can be drawn in virtual units. The push
        // and pop must stay paired.
        pushGuiPose(ctx);
        scaleGuiPose(ctx, uiScale());
        drawShell(ctx);
        drawTabs(ctx, vmx, vmy);

        switch (this.page) {
            case FEATURES -> drawFeatures(ctx, vmx, vmy);
            case EFFECTS -> drawEffects(ctx, vmx, vmy);
            case CUSTOM -> drawCustom(ctx, vmx, vmy);
            default -> {
            }
        }

        // Drawn after the page content, so it shows whatever help the page set while it was
        // drawing in this frame.
        drawHelpBar(ctx);
        drawDoneButton(ctx, vmx, vmy);
        popGuiPose(ctx);
    }

    /**
     * These wrappers delegate pose handling to GuiPoseCompat.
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

    private Object currentPose(GuiGraphics ctx) {
        try {
            return ctx.getClass().getMethod("pose").invoke(ctx);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private boolean invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return false;
        }

        try {
            target.getClass().getMethod(methodName).invoke(target);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private boolean invokeScale(Object target, float scale, boolean threeDimensional) {
        if (target == null) {
            return false;
        }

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

    /**
     * Fills the full virtual layout, which always covers the window. The header is 46 units tall,
     * with a 1-unit accent line under it.
     */
    private void drawShell(GuiGraphics ctx) {
        ctx.fill(0, 0, layoutW(), layoutH(), OVERLAY);
        ctx.fill(0, 0, layoutW(), layoutH(), PANEL);
        ctx.fill(0, 0, layoutW(), 46, HEADER);
        ctx.fill(0, 46, layoutW(), 47, ACCENT_DARK);
        ctx.drawString(this.font, Component.literal("All-in-One Options"), panelX() + 16, panelY() + 12, TEXT);
        ctx.drawString(this.font, Component.literal("v1.1.7  \u2022  Mod Menu"), panelX() + 16, panelY() + 27, TEXT_MUTED);

        // The badge appears only when the server controls the settings. It shows whether this
        // player is allowed to edit them.
        if (AllInOneVeinMinerTreeFelleClient.serverControlled) {
            String badge = canEdit() ? "OP ACCESS" : "OP REQUIRED";
            int badgeW = this.font.width(badge) + 16;
            // The badge sits right-aligned 94 units from the panel's right edge. The Done button
            // starts 84 units from that edge, which leaves a 10-unit gap between them.
            drawPill(ctx, panelRight() - badgeW - 94, panelY() + 15, badgeW, 16, badge, canEdit() ? ACCENT_DARK : PANEL_DARK, canEdit() ? TEXT_MUTED : DANGER);
        }
    }

    /**
     * Tabs share the content width equally, in Page order. For example, with an 854-unit layout
     * the content is 822 wide, so each of the three tabs is 274.
     */
    private void drawTabs(GuiGraphics ctx, int mx, int my) {
        for (int i = 0; i < Page.values().length; i++) {
            Page value = Page.values()[i];
            int x = tabX(i);
            boolean selected = this.page == value;
            boolean hover = contains(mx, my, x, tabsY(), tabWidth(), tabsHeight());

            drawBox(ctx, x, tabsY(), tabWidth(), tabsHeight(), selected ? SURFACE_2 : hover ? SURFACE_HOVER : PANEL_DARK,
                    selected ? ACCENT_DARK : BORDER_SOFT);
            if (selected) {
                // The selected tab gets a 2-unit accent underline just inside its bottom border.
                ctx.fill(x + 1, tabsY() + tabsHeight() - 3, x + tabWidth() - 1, tabsY() + tabsHeight() - 1, ACCENT);
            }

            ctx.renderFakeItem(new ItemStack(value.icon), x + 9, tabsY() + (tabsHeight() - 16) / 2);
            // 34 units are reserved for the icon and padding, and fit trims the label with "..."
            // when it is too long.
            String label = fit(value.label, tabWidth() - 34);
            ctx.drawString(this.font, Component.literal(label), x + 30, tabsY() + (tabsHeight() - 8) / 2,
                    selected ? TEXT : TEXT_MUTED);
        }
    }

    /**
     * The card numbers match createFeatureButtons, so each drawing lines up with its invisible
     * button. Drawers are drawn last, so they paint over any card they overlap.
     */
    private void drawFeatures(GuiGraphics ctx, int mx, int my) {
        drawToggleCard(ctx, 0, new ItemStack(Items.IRON_AXE), "Tree Feller", "Break a whole tree.",
                ModConfig.isTreeEnabled, mx, my, "With Start Mode active, one axe hit breaks connected natural logs.");
        drawToggleCard(ctx, 1, new ItemStack(Items.IRON_PICKAXE), "Vein Miner", "Break connected ore.",
                ModConfig.isOreEnabled, mx, my, "Breaks touching ore blocks. Mixed Ores decides if types may be different.");
        drawShovelCard(ctx, mx, my);
        // SNEAK_KEY shows as SNEAK; every other mode shows as ALWAYS.
        drawValueCard(ctx, 3, new ItemStack(Items.LEVER), "Start Mode",
                ModConfig.activationTriggerMode == ModConfig.ActivationMode.SNEAK_KEY ? "SNEAK" : "ALWAYS", mx, my,
                "SNEAK only works while crouching. ALWAYS works on every valid block hit.");
        drawToggleCard(ctx, 4, new ItemStack(Items.DIAMOND_ORE), "Mixed Ores", "Join different ores.",
                ModConfig.mixedOreMiningEnabled, mx, my, "ON treats touching coal, iron, diamond, and other ores as one vein.");
        drawProtectionCard(ctx, mx, my);
        drawFeatureMenus(ctx, mx, my);
    }

    /**
     * Reserves 126 units on the right. The menu button and toggle together span 118 units from the
     * card's right edge.
     */
    private void drawShovelCard(GuiGraphics ctx, int mx, int my) {
        ItemStack icon = new ItemStack(Items.IRON_SHOVEL);
        drawCardBase(ctx, 2, icon, "Shovel Dig", "Dig a flat area.", mx, my,
                "Turn flat-area digging on or off. Open Size to choose 3x3 or 5x5.", 126);

        // The side length is 2 * radius + 1, with radius 1 giving 3 and radius 2 giving 5. A
        // radius of 0 still shows 3 because of the max(1, ...).
        int size = Math.max(1, ModConfig.shovelRadius) * 2 + 1;
        boolean enabled = ModConfig.isShovelEnabled && ModConfig.shovelRadius > 0;
        drawCombinedMenuButton(ctx, 2, size + "x" + size, this.shovelMenuOpen, enabled, mx, my);
        drawToggle(ctx, combinedToggleX(2), combinedControlY(2), 46, 20, enabled,
                contains(mx, my, combinedToggleX(2), combinedControlY(2), 46, 20));
    }

    private void drawProtectionCard(GuiGraphics ctx, int mx, int my) {
        ItemStack icon = new ItemStack(Items.SHIELD);
        drawCardBase(ctx, 5, icon, "Tool Protection", "Keep tools from breaking.", mx, my,
                "Stops mod features before your tool breaks. Open Reserve for its extra settings.", 126);
        // The protection menu button's label is the current durability reserve number.
        drawCombinedMenuButton(ctx, 5, String.valueOf(ModConfig.toolDurabilityReserve), this.protectionMenuOpen,
                ModConfig.toolProtectionEnabled, mx, my);
        drawToggle(ctx, combinedToggleX(5), combinedControlY(5), 46, 20, ModConfig.toolProtectionEnabled,
                contains(mx, my, combinedToggleX(5), combinedControlY(5), 46, 20));
    }

    /**
     * A disabled feature shows "--" and never shows hover. An enabled one shows its value followed
     * by "^" when the drawer is open or "v" when closed.
     */
    private void drawCombinedMenuButton(GuiGraphics ctx, int card, String value, boolean open, boolean enabled, int mx, int my) {
        int x = combinedMenuX(card);
        int y = combinedControlY(card);
        boolean hover = enabled && contains(mx, my, x, y, combinedMenuWidth(), 20);
        drawBox(ctx, x, y, combinedMenuWidth(), 20, (hover || open) ? SURFACE_HOVER : PANEL_DARK, open ? ACCENT : enabled ? BORDER_SOFT : PANEL_DARK);
        String shown = enabled ? value + (open ? " ^" : " v") : "--";
        ctx.drawCenteredString(this.font, Component.literal(fit(shown, combinedMenuWidth() - 4)), x + combinedMenuWidth() / 2,
                y + 6, enabled ? TEXT : TEXT_DIM);
    }

    /**
     * Each drawer spans the full content width below its card's row. Card positions already leave
     * room for it, because cardHeight and cardY account for an open drawer.
     */
    private void drawFeatureMenus(GuiGraphics ctx, int mx, int my) {
        if (this.shovelMenuOpen) {
            int x = shovelPopupX();
            int y = shovelPopupY();
            int w = shovelPopupWidth();
            int h = featureDrawerHeight();
            drawDrawer(ctx, x, y, w, h, cardX(2), cardWidth());
            ctx.renderFakeItem(new ItemStack(Items.IRON_SHOVEL), x + 12, y + (h - 16) / 2);
            // Only the taller drawer (46 units) gets the second description line. A 32-unit drawer
            // centres the single title line instead.
            ctx.drawString(this.font, Component.literal("Dig Area Size"), x + 36, y + (h >= 42 ? 11 : (h - 8) / 2), TEXT);
            if (h >= 42) {
                ctx.drawString(this.font, Component.literal("Choose the flat area."), x + 36, y + 26, TEXT_MUTED);
            }
            drawDropdownChoice(ctx, shovelChoiceX(0), shovelChoiceY(), shovelChoiceWidth(), 22, "3 x 3",
                    ModConfig.shovelRadius == 1, mx, my);
            drawDropdownChoice(ctx, shovelChoiceX(1), shovelChoiceY(), shovelChoiceWidth(), 22, "5 x 5",
                    ModConfig.shovelRadius == 2, mx, my);
            // Hovering anywhere over the drawer shows the size help, even between the two choices.
            if (contains(mx, my, x, y, w, h)) {
                setHelp(new ItemStack(Items.IRON_SHOVEL), "Shovel Size", "Choose how large the flat digging area should be.");
            }
        }

        if (this.protectionMenuOpen) {
            int x = protectionPopupX();
            int y = protectionPopupY();
            int w = protectionPopupWidth();
            int h = featureDrawerHeight();
            drawDrawer(ctx, x, y, w, h, cardX(5), cardWidth());
            // The drawer is split into two equal sections: the reserve control on the left and the
            // warning toggle on the right.
            drawBox(ctx, reserveSectionX(), y + 4, drawerSectionWidth(), h - 8, PANEL_DARK, BORDER_SOFT);
            drawBox(ctx, warningSectionX(), y + 4, drawerSectionWidth(), h - 8, PANEL_DARK, BORDER_SOFT);

            ctx.renderFakeItem(new ItemStack(Items.DIAMOND_PICKAXE), reserveSectionX() + 8, y + (h - 16) / 2);
            // The title width is limited to the space between the icon and the reserve control, so
            // long text never runs under the minus button.
            ctx.drawString(this.font, Component.literal(fit("Tool Reserve", protectionReserveControlX() - reserveSectionX() - 36)),
                    reserveSectionX() + 30, y + (h - 8) / 2, TEXT);
            drawMiniButton(ctx, protectionReserveControlX(), protectionReserveY(), 22, 20, "-",
                    canEdit() && ModConfig.toolDurabilityReserve > ModConfig.MIN_TOOL_DURABILITY_RESERVE, mx, my);
            drawNumberField(ctx, this.reserveField, protectionReserveControlX() + 24, protectionReserveY() + 1,
                    protectionReserveControlWidth() - 48, 18, String.valueOf(ModConfig.toolDurabilityReserve), "", canEdit());
            drawMiniButton(ctx, protectionReserveControlX() + protectionReserveControlWidth() - 22, protectionReserveY(), 22, 20,
                    "+", canEdit() && ModConfig.toolDurabilityReserve < ModConfig.MAX_TOOL_DURABILITY_RESERVE, mx, my);

            ctx.renderFakeItem(new ItemStack(Items.BELL), warningSectionX() + 8, y + (h - 16) / 2);
            ctx.drawString(this.font, Component.literal(fit("Warning Sound", drawerSectionWidth() - 92)),
                    warningSectionX() + 30, y + (h - 8) / 2, TEXT);
            // The toggle highlights when any part of the warning section is hovered, because the
            // whole section acts as one button.
            drawToggle(ctx, warningSectionX() + drawerSectionWidth() - 54, y + (h - 20) / 2, 46, 20,
                    ModConfig.lowDurabilityWarningSound, contains(mx, my, warningSectionX(), y + 4, drawerSectionWidth(), h - 8));

            if (contains(mx, my, reserveSectionX(), y + 4, drawerSectionWidth(), h - 8)) {
                setHelp(new ItemStack(Items.DIAMOND_PICKAXE), "Tool Reserve", "0 uses standard protection. A higher number keeps extra durability unused.");
            } else if (contains(mx, my, warningSectionX(), y + 4, drawerSectionWidth(), h - 8)) {
                setHelp(new ItemStack(Items.BELL), "Warning Sound", "Plays one alert when protection stops a mod action.");
            }
        }
    }

    /**
     * Draws the drawer box, plus a 2-unit accent strip along its top edge aligned with the card it
     * belongs to.
     */
    private void drawDrawer(GuiGraphics ctx, int x, int y, int w, int h, int sourceX, int sourceWidth) {
        drawBox(ctx, x, y, w, h, SURFACE_2, ACCENT_DARK);
        ctx.fill(sourceX + 1, y, sourceX + sourceWidth - 1, y + 2, ACCENT);
        // A 2-unit-wide connector bridges the row gap from the card's horizontal centre down to
        // the drawer, with a 10-unit notch at the drawer's top edge.
        ctx.fill(sourceX + sourceWidth / 2 - 1, y - featureRowGap(), sourceX + sourceWidth / 2 + 1, y, ACCENT_DARK);
        ctx.fill(sourceX + sourceWidth / 2 - 5, y - 3, sourceX + sourceWidth / 2 + 5, y, ACCENT_DARK);
    }

    /**
     * The selected choice gets an accent border. Hover changes only the fill, so a selected choice
     * can also show hover.
     */
    private void drawDropdownChoice(GuiGraphics ctx, int x, int y, int w, int h, String label, boolean selected, int mx, int my) {
        boolean hover = contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : PANEL_DARK, selected ? ACCENT : BORDER_SOFT);
        ctx.drawCenteredString(this.font, Component.literal(label), x + w / 2, y + (h - 8) / 2, selected ? -1 : TEXT_MUTED);
    }

    /**
     * The card numbers match the order of the buttons in createEffectButtons.
     */
    private void drawEffects(GuiGraphics ctx, int mx, int my) {
        drawToggleCard(ctx, 0, new ItemStack(Items.HOPPER), "Focused Drops", "Move drops near you.",
                ModConfig.focusedDropsEnabled, mx, my, "Places broken items at one safe point near you instead of every block.");
        drawToggleCard(ctx, 1, new ItemStack(Items.NOTE_BLOCK), "Break Sounds", "Use mod sounds.",
                ModConfig.modBreakSoundsEnabled, mx, my, "ON uses layered mod sounds. OFF uses normal Minecraft break sounds.");
        drawToggleCard(ctx, 2, new ItemStack(Items.CHERRY_LEAVES), "Sakura Particles", "Show falling pink petals.",
                ModConfig.sakuraFallAnimationEnabled, mx, my, "Shows falling pink sakura particles while Tree Feller removes leaves.");
        drawToggleCard(ctx, 3, new ItemStack(Items.OAK_LEAVES), "Break Tree Leaves", "Remove leaves too.",
                ModConfig.breakLeavesWithTrees, mx, my, "ON breaks nearby leaves with the logs. OFF leaves them to decay normally.");
    }

    /**
     * The toggle is 46 units wide and sits 58 units from the card's right edge, inside the 64
     * units reserved for it on the right.
     */
    private void drawToggleCard(GuiGraphics ctx, int card, ItemStack icon, String title, String shortText, boolean enabled,
                                int mx, int my, String help) {
        drawCardBase(ctx, card, icon, title, shortText, mx, my, help, 64);
        int x = cardX(card) + cardWidth() - 58;
        int y = cardY(card) + (cardHeight() - 18) / 2;
        drawToggle(ctx, x, y, 46, 18, enabled, cardHovered(card, mx, my));
    }

    /**
     * The pill width follows the text plus 18 units of padding, clamped to between 58 and 92
     * units.
     */
    private void drawValueCard(GuiGraphics ctx, int card, ItemStack icon, String title, String value, int mx, int my, String help) {
        drawCardBase(ctx, card, icon, title, "", mx, my, help, 104);
        int w = Math.max(58, Math.min(92, this.font.width(value) + 18));
        drawPill(ctx, cardX(card) + cardWidth() - w - 12, cardY(card) + (cardHeight() - 20) / 2, w, 20, value,
                cardHovered(card, mx, my) ? ACCENT_HOVER : ACCENT, -1);
    }

    private void drawNumberCard(GuiGraphics ctx, int card, ItemStack icon, String title, EditBox field, int value, String suffix,
                                boolean editable, int mx, int my, String help) {
        drawCardBase(ctx, card, icon, title, "", mx, my, help, numberControlWidth() + 12);
        int x = numberControlX(card);
        int y = cardY(card) + (cardHeight() - 20) / 2;
        drawBox(ctx, x, y, numberControlWidth(), 20, editable ? PANEL_DARK : SURFACE, editable ? BORDER : BORDER_SOFT);
        drawMiniButton(ctx, x, y, 22, 20, "\u2212", editable, mx, my);
        drawNumberField(ctx, field, x + 24, y + 1, numberControlWidth() - 48, 18, String.valueOf(value), suffix, editable);
        drawMiniButton(ctx, x + numberControlWidth() - 22, y, 22, 20, "+", editable, mx, my);
    }

    /**
     * Draws the shared card frame, icon and text. reservedRight is the space the caller's own
     * control needs at the right edge, and the text area shrinks by that amount.
     */
    private void drawCardBase(GuiGraphics ctx, int card, ItemStack icon, String title, String shortText, int mx, int my, String help,
                              int reservedRight) {
        int x = cardX(card);
        int y = cardY(card);
        int w = cardWidth();
        int h = cardHeight();
        boolean hover = cardHovered(card, mx, my);
        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, hover ? ACCENT_DARK : BORDER_SOFT);
        ctx.renderFakeItem(icon, x + 8, y + (h - 16) / 2);

        // The second line shows only on cards at least 42 units tall and 210 wide. Otherwise the
        // title is centred vertically alone.
        int textY = y + (showCardDescriptions() ? 9 : (h - 8) / 2);
        // Text width = card width - 30 (icon) - reservedRight - 6, with a minimum of 24. For
        // example, a 407-unit toggle card leaves 407 - 30 - 64 - 6 = 307.
        int textWidth = Math.max(24, w - 30 - reservedRight - 6);
        ctx.drawString(this.font, Component.literal(fit(title, textWidth)), x + 30, textY,
                canEdit() ? TEXT : TEXT_MUTED);
        if (showCardDescriptions() && !shortText.isEmpty()) {
            ctx.drawString(this.font, Component.literal(fit(shortText, textWidth)), x + 30, y + 25, TEXT_MUTED);
        }

        if (hover) {
            setHelp(icon, title, help);
        }
    }

    /**
     * Returns false when an open drawer covers the pointer. The card under a drawer then neither
     * highlights nor sets help.
     */
    private boolean cardHovered(int card, int mx, int my) {
        if (!contains(mx, my, cardX(card), cardY(card), cardWidth(), cardHeight())) {
            return false;
        }

        return !featureMenuCovers(mx, my);
    }

    /**
     * Only Features drawers count, and only while open. A closed drawer's rectangle never blocks
     * hover.
     */
    private boolean featureMenuCovers(int mx, int my) {
        return this.page == Page.FEATURES && ((this.shovelMenuOpen
                && contains(mx, my, shovelPopupX(), shovelPopupY(), shovelPopupWidth(), featureDrawerHeight()))
                || (this.protectionMenuOpen
                && contains(mx, my, protectionPopupX(), protectionPopupY(), protectionPopupWidth(), featureDrawerHeight())));
    }

    /**
     * The options row comes first. Below it, the left panel holds search and suggestions and the
     * right panel holds the saved rules.
     */
    private void drawCustom(GuiGraphics ctx, int mx, int my) {
        drawCustomOptions(ctx, mx, my);
        drawBox(ctx, customLeftX(), customTop(), customLeftWidth(), customHeight(), SURFACE, BORDER_SOFT);
        drawBox(ctx, rulesX(), customTop(), rulesWidth(), customHeight(), SURFACE, BORDER_SOFT);

        ctx.drawString(this.font, Component.literal("ADD A BLOCK"), customLeftX() + 12, customTop() + 10, TEXT_DIM);
        drawSearchField(ctx, mx, my);
        drawSuggestions(ctx, mx, my);

        ctx.drawString(this.font, Component.literal("SAVED BLOCKS"), rulesX() + 12, customTop() + 10, TEXT_DIM);
        // The counter is right-aligned by measuring its own width.
        String count = ModConfig.customEntries.size() + " rules";
        ctx.drawString(this.font, Component.literal(count), rulesX() + rulesWidth() - this.font.width(count) - 12, customTop() + 10, TEXT_MUTED);
        drawRules(ctx, mx, my);
    }

    private void drawCustomOptions(GuiGraphics ctx, int mx, int my) {
        // DYNAMIC shows as WORLD; every other mode shows as CUSTOM.
        drawCustomValueOption(ctx, 0, new ItemStack(Items.COMPARATOR), "Mode",
                ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.DYNAMIC ? "WORLD" : "CUSTOM", mx, my,
                "WORLD follows game difficulty. CUSTOM lets you type the two limits here.");

        boolean custom = ModConfig.difficultyControlMode == ModConfig.DifficultyControlMode.CUSTOM;
        // Compact mode uses shorter titles so they fit beside the fixed 56-unit field.
        drawCustomNumberOption(ctx, 1, new ItemStack(Items.ANVIL), compactCustomOptions() ? "Cost" : "Tool Cost",
                this.durabilityField, ModConfig.customDurabilityMultiplier, "x", custom, mx, my,
                custom ? "Tool durability used for each block broken by a custom rule. Type 1 to 10." : "Set Rule Mode to CUSTOM before changing this number.");
        drawCustomNumberOption(ctx, 2, new ItemStack(Items.CHEST), compactCustomOptions() ? "Limit" : "Max Blocks",
                this.limitField, ModConfig.customBlockLimit, "", custom, mx, my,
                custom ? "Largest chain allowed for a custom rule. Type 2 to 64." : "Set Rule Mode to CUSTOM before changing this number.");
    }

    private void drawCustomValueOption(GuiGraphics ctx, int option, ItemStack icon, String title, String value, int mx, int my, String help) {
        int x = customOptionX(option);
        int y = customOptionsY();
        int w = customOptionWidth();
        int h = customOptionHeight();
        boolean hover = contains(mx, my, x, y, w, h);

        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, hover ? ACCENT_DARK : BORDER_SOFT);
        ctx.renderFakeItem(icon, x + 8, y + (h - 16) / 2);
        // In compact mode the value pill has a fixed width of 56. Otherwise it follows the text
        // plus 16 units, clamped to between 58 and 82.
        int valueW = compactCustomOptions() ? 56 : Math.max(58, Math.min(82, this.font.width(value) + 16));
        ctx.drawString(this.font, Component.literal(fit(title, w - valueW - 46)), x + 30, y + (h - 8) / 2, TEXT);
        drawPill(ctx, x + w - valueW - 8, y + (h - 20) / 2, valueW, 20, value, hover ? ACCENT_HOVER : ACCENT, -1);
        if (hover) {
            setHelp(icon, title, help);
        }
    }

    private void drawCustomNumberOption(GuiGraphics ctx, int option, ItemStack icon, String title, EditBox field, int value, String suffix,
                                        boolean editable, int mx, int my, String help) {
        int x = customOptionX(option);
        int y = customOptionsY();
        int w = customOptionWidth();
        int h = customOptionHeight();
        boolean hover = contains(mx, my, x, y, w, h);

        drawBox(ctx, x, y, w, h, hover ? SURFACE_HOVER : SURFACE, hover ? ACCENT_DARK : BORDER_SOFT);
        ctx.renderFakeItem(icon, x + 8, y + (h - 16) / 2);
        ctx.drawString(this.font, Component.literal(fit(title, w - customNumberControlWidth() - 44)), x + 30, y + (h - 8) / 2,
                editable ? TEXT : TEXT_DIM);

        int cx = customNumberControlX(option);
        int cy = y + (h - 20) / 2;
        // The compact branch draws only the field across the whole control, matching
        // createCustomButtons, which creates no arrow buttons in that mode.
        if (compactCustomOptions()) {
            drawNumberField(ctx, field, cx, cy + 1, customNumberControlWidth(), 18, String.valueOf(value), suffix, editable);
        } else {
            drawMiniButton(ctx, cx, cy, 22, 20, "\u2212", editable, mx, my);
            drawNumberField(ctx, field, cx + 24, cy + 1, customNumberControlWidth() - 48, 18, String.valueOf(value), suffix, editable);
            drawMiniButton(ctx, cx + customNumberControlWidth() - 22, cy, 22, 20, "+", editable, mx, my);
        }

        if (hover) {
            setHelp(icon, title, help);
        }
    }

    /**
     * The box border is the accent colour while focused, brighter on hover, and soft otherwise.
     */
    private void drawSearchField(GuiGraphics ctx, int mx, int my) {
        int x = searchX();
        int y = searchY();
        boolean hover = contains(mx, my, x, y, searchWidth(), 20);
        boolean focused = this.searchField != null && this.searchField.isFocused();
        drawBox(ctx, x, y, searchWidth(), 20, PANEL_DARK, focused ? ACCENT : hover ? BORDER : BORDER_SOFT);

        String value = this.searchField == null ? "" : this.searchField.getValue();
        if (value.isEmpty()) {
            // An empty box shows a placeholder, and the placeholder tells players without
            // permission that operator access is needed.
            ctx.drawString(this.font, Component.literal(canEdit() ? "Type a block name..." : "OP required"), x + 7, y + 6, TEXT_DIM);
        } else {
            ctx.drawString(this.font, Component.literal(fit(value, searchWidth() - 14)), x + 7, y + 6, TEXT);
        }

        if (hover) {
            setHelp(new ItemStack(Items.SPYGLASS), "Find a Block", "Type a block name, then click it to add a rule.");
        }
    }

    /**
     * With no suggestions, two hint lines are drawn instead of rows. The scrollbar is still drawn,
     * as a full-height thumb.
     */
    private void drawSuggestions(GuiGraphics ctx, int mx, int my) {
        if (this.suggestions.isEmpty()) {
            int y = searchY() + 35;
            ctx.drawCenteredString(this.font, Component.literal("Search for a block"), customLeftX() + customLeftWidth() / 2, y, TEXT_MUTED);
            ctx.drawCenteredString(this.font, Component.literal("Pickaxe, axe, and shovel blocks work."), customLeftX() + customLeftWidth() / 2, y + 16, TEXT_DIM);
            drawSuggestionScrollbar(ctx);
            return;
        }

        // Draws at most one row per slot and never past the end of the list. For example, 3
        // results with 6 slots draws 3 rows.
        int visible = Math.min(visibleSuggestionSlots(), this.suggestions.size() - this.suggestionScroll);
        for (int i = 0; i < visible; i++) {
            String id = this.suggestions.get(this.suggestionScroll + i);
            int y = suggestionY(i);
            // Blocks without a tool type are listed but never highlight. Their names are drawn in
            // the danger colour.
            boolean supported = this.toolCache.containsKey(id);
            boolean hover = supported && contains(mx, my, suggestionsX(), y, suggestionsWidth(), suggestionRowHeight());

            drawBox(ctx, suggestionsX(), y, suggestionsWidth(), suggestionRowHeight(), hover ? SURFACE_HOVER : PANEL_DARK,
                    hover ? ACCENT_DARK : BORDER_SOFT);
            ItemStack icon = this.iconCache.getOrDefault(id, ItemStack.EMPTY);
            if (!icon.isEmpty()) {
                ctx.renderFakeItem(icon, suggestionsX() + 6, y + (suggestionRowHeight() - 16) / 2);
            }

            // 66 units are held back for the block icon on the left and the tool icon on the
            // right.
            String name = fit(shortBlockName(id), suggestionsWidth() - 66);
            ctx.drawString(this.font, Component.literal(name), suggestionsX() + 28, y + (suggestionRowHeight() - 8) / 2,
                    supported ? TEXT : DANGER);

            if (supported) {
                ctx.renderFakeItem(toolIcon(this.toolCache.get(id)), suggestionsX() + suggestionsWidth() - 23,
                        y + (suggestionRowHeight() - 16) / 2);
            }

            if (hover) {
                setHelp(icon, "Add " + shortBlockName(id), "Click to create a new custom rule.");
            }
        }

        drawSuggestionScrollbar(ctx);
    }

    /**
     * With no rules, a two-line hint replaces the list and the scrollbar is not drawn.
     */
    private void drawRules(GuiGraphics ctx, int mx, int my) {
        if (ModConfig.customEntries.isEmpty()) {
            ctx.drawCenteredString(this.font, Component.literal("No custom blocks yet"), rulesX() + rulesWidth() / 2, rulesListY() + 20, TEXT_MUTED);
            ctx.drawCenteredString(this.font, Component.literal("Search on the left to add one."), rulesX() + rulesWidth() / 2, rulesListY() + 36, TEXT_DIM);
            return;
        }

        // Draws at most one row per slot and never past the end of the rule list.
        int visible = Math.min(visibleRuleSlots(), ModConfig.customEntries.size() - this.ruleScroll);
        for (int i = 0; i < visible; i++) {
            ModConfig.CustomEntry entry = ModConfig.customEntries.get(this.ruleScroll + i);
            int y = ruleCardY(i);
            boolean hover = contains(mx, my, rulesListX(), y, rulesListWidth(), ruleCardHeight());

            drawBox(ctx, rulesListX(), y, rulesListWidth(), ruleCardHeight(), hover ? SURFACE_HOVER : PANEL_DARK,
                    hover ? ACCENT_DARK : BORDER_SOFT);
            ItemStack blockIcon = this.iconCache.getOrDefault(entry.blockId, ItemStack.EMPTY);
            if (!blockIcon.isEmpty()) {
                ctx.renderFakeItem(blockIcon, rulesListX() + 7, y + (ruleCardHeight() - 16) / 2);
            }

            // The name may use the space between the icon and the count controls, with a minimum
            // of 36 units.
            int nameWidth = Math.max(36, ruleCountX() - rulesListX() - 36);
            ctx.drawString(this.font, Component.literal(fit(shortBlockName(entry.blockId), nameWidth)), rulesListX() + 29,
                    y + (showRuleDetails() ? 7 : (ruleCardHeight() - 8) / 2), entry.enabled ? TEXT : TEXT_MUTED);
            if (showRuleDetails()) {
                ctx.drawString(this.font, Component.literal(simpleToolName(entry.toolType)), rulesListX() + 29, y + 20, TEXT_DIM);
            }

            int controlY = y + (ruleCardHeight() - 18) / 2;
            drawMiniButton(ctx, ruleCountX(), controlY, 16, 18, "\u2212", canEdit() && entry.count > ModConfig.MIN_CUSTOM_BLOCK_LIMIT, mx, my);
            // Count fields are indexed by visible slot, the same indexing that syncFieldValues and
            // the responders use.
            drawNumberField(ctx, this.ruleCountFields[i], ruleCountX() + 17, controlY + 1, 30, 16, String.valueOf(entry.count), "", canEdit());
            drawMiniButton(ctx, ruleCountX() + 48, controlY, 16, 18, "+", canEdit() && entry.count < currentRuleLimit(), mx, my);

            ctx.renderFakeItem(toolIcon(entry.toolType), ruleToolX(), y + (ruleCardHeight() - 16) / 2);
            drawPill(ctx, ruleToggleX(), controlY, 42, 18, entry.enabled ? "ON" : "OFF",
                    entry.enabled ? ACCENT : PANEL_DARK, entry.enabled ? -1 : TEXT_DIM);
            drawPill(ctx, ruleDeleteX(), controlY, 28, 18, "DEL", PANEL_DARK, canEdit() ? DANGER : TEXT_DIM);

            if (hover) {
                setHelp(blockIcon, shortBlockName(entry.blockId), "Set its block count, turn it on or off, or delete it.");
            }
        }

        drawRuleScrollbar(ctx);
    }

    /**
     * The thumb moves in proportion to ruleScroll / maxScroll. For example, with height 200, 20
     * rules and 5 slots, the thumb is 50 tall and maxScroll is 15, so scroll 15 puts it at y +
     * 150.
     */
    private void drawRuleScrollbar(GuiGraphics ctx) {
        int count = ModConfig.customEntries.size();
        int visible = visibleRuleSlots();
        int x = ruleScrollbarX();
        int y = rulesListY();
        int h = rulesListHeight();
        int thumbH = scrollbarThumbHeight(h, count, visible);
        int maxScroll = count - visible;
        // Math.max(1, ...) avoids division by zero or by a negative number when every rule fits.
        // The thumb then fills the track and scroll stays 0.
        int thumbY = y + ((h - thumbH) * this.ruleScroll / Math.max(1, maxScroll));
        ctx.fill(x, y, x + 3, y + h, BORDER_SOFT);
        // The thumb is bright only when there is something to scroll.
        ctx.fill(x - 1, thumbY, x + 4, thumbY + thumbH, count > visible ? ACCENT : ACCENT_DARK);
    }

    /**
     * Works like drawRuleScrollbar, applied to the suggestion list.
     */
    private void drawSuggestionScrollbar(GuiGraphics ctx) {
        int count = this.suggestions.size();
        int visible = visibleSuggestionSlots();
        int x = suggestionScrollbarX();
        int y = suggestionsListY();
        int h = suggestionsListHeight();
        int thumbH = scrollbarThumbHeight(h, count, visible);
        int maxScroll = count - visible;
        int thumbY = y + ((h - thumbH) * this.suggestionScroll / Math.max(1, maxScroll));
        ctx.fill(x, y, x + 3, y + h, BORDER_SOFT);
        ctx.fill(x - 1, thumbY, x + 4, thumbY + thumbH, count > visible ? ACCENT : ACCENT_DARK);
    }

    /**
     * Returns the full track height when everything fits. Otherwise the thumb is proportional to
     * visible / count but never shorter than 20. For example, 200 * 5 / 100 = 10 becomes 20.
     */
    private int scrollbarThumbHeight(int height, int count, int visible) {
        if (count <= visible || count <= 0) {
            return height;
        }
        return Math.max(20, height * visible / count);
    }

    /**
     * Shows the help set during this frame, or the default message when nothing was hovered.
     */
    private void drawHelpBar(GuiGraphics ctx) {
        int x = contentX();
        int y = helpY();
        int w = contentWidth();
        drawBox(ctx, x, y, w, helpHeight(), PANEL_DARK, BORDER_SOFT);

        if (!this.helpIcon.isEmpty()) {
            ctx.renderFakeItem(this.helpIcon, x + 10, y + (helpHeight() - 16) / 2);
        }

        // Without an icon the text starts 12 units in; with one, it starts 34 units in, leaving
        // room for the 16-unit item.
        int textX = x + (this.helpIcon.isEmpty() ? 12 : 34);
        ctx.drawString(this.font, Component.literal(this.helpTitle), textX, y + 7, TEXT);
        ctx.drawString(this.font, Component.literal(fit(this.helpText, w - (textX - x) - 12)), textX, y + 20, TEXT_MUTED);
    }

    /**
     * Uses the same rectangle as doneButton, so the drawing sits exactly over the clickable
     * widget.
     */
    private void drawDoneButton(GuiGraphics ctx, int mx, int my) {
        int x = panelRight() - 84;
        int y = panelY() + 13;
        boolean hover = contains(mx, my, x, y, 68, 20);
        drawBox(ctx, x, y, 68, 20, hover ? ACCENT_HOVER : ACCENT, ACCENT_DARK);
        ctx.drawCenteredString(this.font, Component.literal("Done"), x + 34, y + 6, -1);
    }

    /**
     * A null icon is stored as an empty stack, because drawHelpBar calls isEmpty on it.
     */
    private void setHelp(ItemStack icon, String title, String text) {
        this.helpIcon = icon == null ? ItemStack.EMPTY : icon;
        this.helpTitle = title;
        this.helpText = text;
    }

    /**
     * The hover highlight shows only when the toggle is on. Hovering an off toggle looks the same
     * as not hovering.
     */
    private void drawToggle(GuiGraphics ctx, int x, int y, int w, int h, boolean on, boolean hover) {
        drawBox(ctx, x, y, w, h, on ? (hover ? ACCENT_HOVER : ACCENT) : PANEL_DARK, on ? ACCENT_DARK : BORDER_SOFT);
        ctx.drawCenteredString(this.font, Component.literal(on ? "ON" : "OFF"), x + w / 2, y + 5,
                on ? -1 : TEXT_DIM);
    }

    /**
     * Hover is ignored while disabled, so a disabled button never lights up.
     */
    private void drawMiniButton(GuiGraphics ctx, int x, int y, int w, int h, String label, boolean enabled, int mx, int my) {
        boolean hover = enabled && contains(mx, my, x, y, w, h);
        drawBox(ctx, x, y, w, h, enabled ? (hover ? SURFACE_HOVER : SURFACE_2) : PANEL_DARK, BORDER_SOFT);
        ctx.drawCenteredString(this.font, Component.literal(label), x + w / 2, y + (h - 8) / 2,
                enabled ? TEXT : TEXT_DIM);
    }

    // Draws the field's text by hand (value plus suffix, with a blinking cursor) instead of the widget's own rendering.
    private void drawNumberField(GuiGraphics ctx, EditBox field, int x, int y, int w, int h, String fallback, String suffix, boolean editable) {
        // A read-only field, or one with no widget, shows the fallback config value instead of the
        // widget text.
        boolean focused = editable && field != null && field.isFocused();
        drawBox(ctx, x, y, w, h, editable ? PANEL_DARK : SURFACE, focused ? ACCENT_HOVER : BORDER_SOFT);
        String value = editable && field != null ? field.getValue() : fallback;
        String shown = value + suffix;
        // The text is centred on the value plus its suffix, with at least 2 units of left padding.
        // The suffix is drawn right after the value in a muted colour.
        int textX = x + Math.max(2, (w - this.font.width(shown)) / 2);
        ctx.drawString(this.font, Component.literal(value), textX, y + Math.max(3, (h - 8) / 2),
                editable ? TEXT : TEXT_DIM);
        if (!suffix.isEmpty()) {
            ctx.drawString(this.font, Component.literal(suffix), textX + this.font.width(value), y + Math.max(3, (h - 8) / 2), TEXT_MUTED);
        }

        // The cursor is visible during even half-second intervals, giving a 500 ms on / 500 ms off
        // blink.
        if (focused && (System.currentTimeMillis() / 500L) % 2L == 0L) {
            // The cursor is kept inside the box when the text fills it.
            int cursorX = Math.min(x + w - 3, textX + this.font.width(value) + 1);
            ctx.fill(cursorX, y + 3, cursorX + 1, y + h - 3, TEXT);
        }
    }

    /**
     * The label is trimmed to the pill width minus 4 units.
     */
    private void drawPill(GuiGraphics ctx, int x, int y, int w, int h, String label, int bg, int fg) {
        drawBox(ctx, x, y, w, h, bg, BORDER_SOFT);
        ctx.drawCenteredString(this.font, Component.literal(fit(label, w - 4)), x + w / 2, y + (h - 8) / 2, fg);
    }

    /**
     * Fills the whole rectangle with the border colour, then fills a rectangle 1 unit smaller on
     * each side, which leaves a 1-unit border.
     */
    private void drawBox(GuiGraphics ctx, int x, int y, int w, int h, int fill, int border) {
        ctx.fill(x, y, x + w, y + h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /**
     * Rebuilds the list from scratch on every search edit and scrolls back to the top. A blank or
     * whitespace-only query leaves the list empty.
     */
    private void updateSuggestions(String raw) {
        this.suggestions.clear();
        this.suggestionScroll = 0;
        String query = raw == null ? "" : raw.trim().toLowerCase();
        if (!query.isEmpty()) {
            List<String> supported = new ArrayList<>();
            List<String> unsupported = new ArrayList<>();
            for (String id : this.iconCache.keySet()) {
                String name = shortBlockName(id).toLowerCase();
                // A one-character query matches only name prefixes; two or more characters also
                // match anywhere in the name. For example, "o" matches "oak_log" but not "stone",
                // while "on" matches "stone".
                if (!name.startsWith(query) && (query.length() < 2 || !name.contains(query))) {
                    continue;
                }
                (this.toolCache.containsKey(id) ? supported : unsupported).add(id);
            }
            // Sorting uses the name without its namespace, so equal names from different
            // namespaces end up next to each other.
            supported.sort((a, b) -> shortBlockName(a).compareTo(shortBlockName(b)));
            unsupported.sort((a, b) -> shortBlockName(a).compareTo(shortBlockName(b)));
            this.suggestions.addAll(supported);
            this.suggestions.addAll(unsupported);
        }
        // Resync so that the fixed suggestion buttons match the new rows.
        syncControls();
    }

    /**
     * The slot is turned into a list index using the current scroll. Clicks beyond the list, on
     * unsupported blocks, or without permission are ignored.
     */
    private void addSuggestion(int slot) {
        int index = this.suggestionScroll + slot;
        if (!canEdit() || index >= this.suggestions.size()) {
            return;
        }

        String id = this.suggestions.get(index);
        if (!this.toolCache.containsKey(id)) {
            return;
        }
        // A block that already has a rule is not added twice. The search is only cleared.
        for (ModConfig.CustomEntry entry : ModConfig.customEntries) {
            if (id.equals(entry.blockId)) {
                clearSearch();
                return;
            }
        }

        // A new rule starts enabled, with count 5 or the current per-rule maximum if that is
        // lower, and takes its tool type from toolCache.
        ModConfig.customEntries.add(new ModConfig.CustomEntry(id, Math.min(5, currentRuleLimit()), this.toolCache.get(id), true));
        // Scrolls to the bottom so that the new last rule is visible. For example, with 7 rules
        // and 5 slots the scroll becomes 2.
        this.ruleScroll = Math.max(0, ModConfig.customEntries.size() - visibleRuleSlots());
        clearSearch();
        changed();
    }

    private void toggleRule(int slot) {
        int index = this.ruleScroll + slot;
        if (!canEdit() || index >= ModConfig.customEntries.size()) {
            return;
        }
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(index);
        entry.enabled = !entry.enabled;
        changed();
    }

    /**
     * Removing an entry can leave the scroll past the new maximum, so the scroll is clamped before
     * the widgets resync.
     */
    private void deleteRule(int slot) {
        int index = this.ruleScroll + slot;
        if (!canEdit() || index >= ModConfig.customEntries.size()) {
            return;
        }
        ModConfig.customEntries.remove(index);
        clampRuleScroll();
        changed();
    }

    private void adjustRuleCount(int slot, int amount) {
        int index = this.ruleScroll + slot;
        if (!canEdit() || index >= ModConfig.customEntries.size()) {
            return;
        }
        ModConfig.CustomEntry entry = ModConfig.customEntries.get(index);
        // The new count stays between MIN_CUSTOM_BLOCK_LIMIT and the live per-rule maximum.
        entry.count = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(currentRuleLimit(), entry.count + amount));
        changed();
    }

    /**
     * This is the responder for a rule count field. Echoes from setFieldValue are ignored, so only
     * typing reaches the config.
     */
    private void updateRuleCount(int slot, String raw) {
        if (this.updatingFields) {
            return;
        }
        int index = this.ruleScroll + slot;
        Integer value = numericValue(this.ruleCountFields[slot], raw);
        if (value == null || index >= ModConfig.customEntries.size()) {
            return;
        }

        // The config always receives the clamped value. The field text is rewritten only when the
        // typed value is above the maximum. A value below the minimum stays in the field, so a
        // first digit can still be followed by more.
        int clamped = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(currentRuleLimit(), value));
        ModConfig.customEntries.get(index).count = clamped;
        if (value > clamped) {
            setFieldValue(this.ruleCountFields[slot], String.valueOf(clamped));
        }
        changed();
    }

    /**
     * Steps the reserve by one and clamps it to the reserve bounds. Without edit permission
     * nothing changes.
     */
    private void adjustReserve(int amount) {
        if (!canEdit()) {
            return;
        }
        ModConfig.toolDurabilityReserve = Math.max(ModConfig.MIN_TOOL_DURABILITY_RESERVE, Math.min(ModConfig.MAX_TOOL_DURABILITY_RESERVE, ModConfig.toolDurabilityReserve + amount));
        changed();
    }

    /**
     * Flips the effective state, meaning the flag combined with a positive radius, not the raw
     * flag. For example, flag true with radius 0 reads as off, so the click sets the flag to true
     * and the radius to 1, and the feature becomes on.
     */
    private void toggleShovel() {
        if (!canEdit()) {
            return;
        }
        boolean enabled = ModConfig.isShovelEnabled && ModConfig.shovelRadius > 0;
        ModConfig.isShovelEnabled = !enabled;
        if (!enabled && ModConfig.shovelRadius == 0) {
            ModConfig.shovelRadius = 1;
        }
        changed();
    }

    /**
     * The radius is clamped to between 1 and MAX_SHOVEL_RADIUS. The drawer closes after a choice.
     */
    private void selectShovelSize(int radius) {
        if (!canEdit()) {
            return;
        }
        ModConfig.shovelRadius = Math.max(1, Math.min(ModConfig.MAX_SHOVEL_RADIUS, radius));
        this.shovelMenuOpen = false;
        changed();
    }

    private void updateReserve(String raw) {
        Integer value = numericValue(this.reserveField, raw);
        if (value == null) {
            return;
        }

        // Clamps in both directions and rewrites the field whenever clamping changed the number,
        // whether it was too low or too high.
        int clamped = Math.max(ModConfig.MIN_TOOL_DURABILITY_RESERVE, Math.min(ModConfig.MAX_TOOL_DURABILITY_RESERVE, value));
        ModConfig.toolDurabilityReserve = clamped;
        if (clamped != value) {
            setFieldValue(this.reserveField, String.valueOf(clamped));
        }
        changed();
    }

    /**
     * Works only in CUSTOM mode, matching the arrow visibility rules in syncControls.
     */
    private void adjustRuleDurability(int amount) {
        if (!canEdit() || ModConfig.difficultyControlMode != ModConfig.DifficultyControlMode.CUSTOM) {
            return;
        }
        ModConfig.customDurabilityMultiplier = Math.max(ModConfig.MIN_CUSTOM_DURABILITY, Math.min(ModConfig.MAX_CUSTOM_DURABILITY, ModConfig.customDurabilityMultiplier + amount));
        changed();
    }

    private void updateRuleDurability(String raw) {
        Integer value = numericValue(this.durabilityField, raw);
        if (value == null) {
            return;
        }

        // Like updateReserve, this rewrites the field for out-of-range values in either direction.
        int clamped = Math.max(ModConfig.MIN_CUSTOM_DURABILITY, Math.min(ModConfig.MAX_CUSTOM_DURABILITY, value));
        ModConfig.customDurabilityMultiplier = clamped;
        if (clamped != value) {
            setFieldValue(this.durabilityField, String.valueOf(clamped));
        }
        changed();
    }

    /**
     * A lower limit can leave existing rules above it, so their counts are clamped right after the
     * change.
     */
    private void adjustRuleLimit(int amount) {
        if (!canEdit() || ModConfig.difficultyControlMode != ModConfig.DifficultyControlMode.CUSTOM) {
            return;
        }
        ModConfig.customBlockLimit = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(ModConfig.MAX_CUSTOM_BLOCK_LIMIT, ModConfig.customBlockLimit + amount));
        ModConfig.clampCustomEntryCounts(this.minecraft != null ? this.minecraft.level : null);
        changed();
    }

    private void updateRuleLimit(String raw) {
        Integer value = numericValue(this.limitField, raw);
        if (value == null) {
            return;
        }

        int clamped = Math.max(ModConfig.MIN_CUSTOM_BLOCK_LIMIT, Math.min(ModConfig.MAX_CUSTOM_BLOCK_LIMIT, value));
        ModConfig.customBlockLimit = clamped;
        // Only values above the maximum are written back into the field. A number still too small
        // stays as typed so that the user can keep entering digits.
        if (value > clamped) {
            setFieldValue(this.limitField, String.valueOf(clamped));
        }
        // Rule counts are clamped again because the per-rule maximum may have dropped.
        ModConfig.clampCustomEntryCounts(this.minecraft != null ? this.minecraft.level : null);
        changed();
    }

    // Strips non-digits from the field text and parses what is left; null while fields are being set programmatically.
    private Integer numericValue(EditBox field, String raw) {
        // Returning null makes every responder skip its update, both for programmatic writes and
        // for a null raw value.
        if (this.updatingFields || raw == null) {
            return null;
        }

        String digits = raw.chars().filter(Character::isDigit)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        // Writing the digits-only text back goes through setFieldValue. The responder call that
        // this triggers sees updatingFields and returns early, while the outer call carries on
        // with the cleaned digits.
        if (!digits.equals(raw)) {
            setFieldValue(field, digits);
        }

        // An empty field yields null, so clearing a field leaves the config value unchanged.
        if (digits.isEmpty()) {
            return null;
        }

        // The catch covers digit strings too long to fit in an int.
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Copies config values into every unfocused field each frame. Changes from the arrow buttons
     * or the server then appear, while a field being typed into is left alone.
     */
    private void syncFieldValues() {
        syncField(this.reserveField, String.valueOf(ModConfig.toolDurabilityReserve));
        syncField(this.durabilityField, String.valueOf(ModConfig.customDurabilityMultiplier));
        syncField(this.limitField, String.valueOf(ModConfig.customBlockLimit));
        if (this.ruleCountFields != null) {
            for (int i = 0; i < this.ruleCountFields.length; i++) {
                int index = this.ruleScroll + i;
                // Rule fields follow the current scroll, so scrolling the list updates their
                // numbers in the next frame.
                syncField(this.ruleCountFields[i], index < ModConfig.customEntries.size() ? String.valueOf(ModConfig.customEntries.get(index).count) : "");
            }
        }
    }

    private void syncField(EditBox field, String value) {
        if (field != null && !field.isFocused()) {
            setFieldValue(field, value);
        }
    }

    /**
     * Does nothing when the text is already equal, which avoids redundant setValue calls each
     * frame. The finally block resets the guard flag even if setValue throws.
     */
    private void setFieldValue(EditBox field, String value) {
        if (field == null || value.equals(field.getValue())) {
            return;
        }

        this.updatingFields = true;
        try {
            field.setValue(value);
        } finally {
            this.updatingFields = false;
        }
    }

    /**
     * The suggestion list is emptied directly as well. Setting the search text to "" also runs the
     * updateSuggestions responder, which clears the list and resyncs.
     */
    private void clearSearch() {
        this.suggestions.clear();
        this.suggestionScroll = 0;
        if (this.searchField != null) {
            this.searchField.setValue("");
            this.searchField.setFocused(false);
        }
    }

    @Override
    public boolean mouseClicked(double rawMouseX, double rawMouseY, int button) {
        // All hit tests below use virtual coordinates. Widgets still receive the raw screen
        // coordinates through super.
        int mouseX = toVirtualX(rawMouseX);
        int mouseY = toVirtualY(rawMouseY);
        // A left click inside an open shovel drawer is handled here and always consumed, even on
        // empty drawer space. The Buttons placed over the same areas, and any card beneath, do not
        // also react.
        if (button == 0 && this.page == Page.FEATURES && this.shovelMenuOpen
                && contains(mouseX, mouseY, shovelPopupX(), shovelPopupY(), shovelPopupWidth(), featureDrawerHeight())) {
            if (contains(mouseX, mouseY, shovelChoiceX(0), shovelChoiceY(), shovelChoiceWidth(), 22)) {
                selectShovelSize(1);
            } else if (contains(mouseX, mouseY, shovelChoiceX(1), shovelChoiceY(), shovelChoiceWidth(), 22)) {
                selectShovelSize(2);
            }
            return true;
        }

        // Clicks inside the open protection drawer are hit-tested here and consumed in the same
        // way. The reserve arrows, the field and the warning section are checked in turn.
        if (button == 0 && this.page == Page.FEATURES && this.protectionMenuOpen
                && contains(mouseX, mouseY, protectionPopupX(), protectionPopupY(), protectionPopupWidth(), featureDrawerHeight())) {
            if (contains(mouseX, mouseY, protectionReserveControlX(), protectionReserveY(), 22, 20)) {
                adjustReserve(-1);
            } else if (contains(mouseX, mouseY, protectionReserveControlX() + protectionReserveControlWidth() - 22,
                    protectionReserveY(), 22, 20)) {
                adjustReserve(1);
            } else if (contains(mouseX, mouseY, protectionReserveControlX() + 24, protectionReserveY() + 1,
                    protectionReserveControlWidth() - 48, 18)) {
                // The field receives the raw screen coordinates because its bounds are stored in
                // screen space.
                this.setFocused(this.reserveField);
                this.reserveField.mouseClicked(rawMouseX, rawMouseY, button);
            } else if (contains(mouseX, mouseY, warningSectionX(), protectionPopupY() + 4,
                    drawerSectionWidth(), featureDrawerHeight() - 8)) {
                ModConfig.lowDurabilityWarningSound = !ModConfig.lowDurabilityWarningSound;
                changed();
            }
            return true;
        }

        // The scrollbar hit area is 9 units wide, starting 3 units left of the 3-unit track, so it
        // is easier to grab than the visible bar.
        if (button == 0 && this.page == Page.CUSTOM
                && contains(mouseX, mouseY, suggestionScrollbarX() - 3, suggestionsListY(), 9, suggestionsListHeight())) {
            this.draggingSuggestionScrollbar = true;
            updateSuggestionScrollFromMouse(mouseY);
            return true;
        }

        if (button == 0 && this.page == Page.CUSTOM
                && contains(mouseX, mouseY, ruleScrollbarX() - 3, rulesListY(), 9, rulesListHeight())) {
            this.draggingRuleScrollbar = true;
            updateRuleScrollFromMouse(mouseY);
            return true;
        }

        // A click outside a drawer and its menu button closes that drawer before the widgets see
        // the click. A click on the menu button itself leaves the state for the button's own
        // toggle.
        if (this.page == Page.FEATURES) {
            boolean inShovelMenu = contains(mouseX, mouseY, combinedMenuX(2), combinedControlY(2), combinedMenuWidth(), 20)
                    || contains(mouseX, mouseY, shovelPopupX(), shovelPopupY(), shovelPopupWidth(), featureDrawerHeight());
            boolean inProtectionMenu = contains(mouseX, mouseY, combinedMenuX(5), combinedControlY(5), combinedMenuWidth(), 20)
                    || contains(mouseX, mouseY, protectionPopupX(), protectionPopupY(), protectionPopupWidth(), featureDrawerHeight());
            if (!inShovelMenu) {
                this.shovelMenuOpen = false;
            }
            if (!inProtectionMenu) {
                this.protectionMenuOpen = false;
            }
            syncControls();
        }

        // Any click not handled above goes to the widgets, such as the invisible buttons and the
        // fields.
        return super.mouseClicked(rawMouseX, rawMouseY, button);
    }

    @Override
    public boolean mouseDragged(double rawMouseX, double rawMouseY, int button, double dragX, double dragY) {
        // While dragging, the pointer's vertical position alone sets the scroll.
        if (button == 0 && this.draggingSuggestionScrollbar) {
            updateSuggestionScrollFromMouse(toVirtualY(rawMouseY));
            return true;
        }

        if (button == 0 && this.draggingRuleScrollbar) {
            updateRuleScrollFromMouse(toVirtualY(rawMouseY));
            return true;
        }

        return super.mouseDragged(rawMouseX, rawMouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Both drag flags are cleared on any left-button release, whichever scrollbar was held.
        if (button == 0 && (this.draggingSuggestionScrollbar || this.draggingRuleScrollbar)) {
            this.draggingSuggestionScrollbar = false;
            this.draggingRuleScrollbar = false;
            return true;
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void updateSuggestionScrollFromMouse(double mouseY) {
        // maxScroll is never negative, so a short list keeps the scroll at 0.
        int max = Math.max(0, this.suggestions.size() - visibleSuggestionSlots());
        this.suggestionScroll = scrollFromMouse(mouseY, suggestionsListY(), suggestionsListHeight(),
                this.suggestions.size(), visibleSuggestionSlots(), max);
        syncControls();
    }

    private void updateRuleScrollFromMouse(double mouseY) {
        int max = Math.max(0, ModConfig.customEntries.size() - visibleRuleSlots());
        this.ruleScroll = scrollFromMouse(mouseY, rulesListY(), rulesListHeight(),
                ModConfig.customEntries.size(), visibleRuleSlots(), max);
        syncControls();
    }

    /**
     * Maps the pointer to a scroll offset so that the thumb centres under the cursor. For example,
     * with track 200, 20 items and 5 slots, the thumb is 50 and the usable height 150. A pointer
     * 100 units down gives (100 - 25) * 15 / 150 = 7.5, which rounds to 8.
     */
    private int scrollFromMouse(double mouseY, int trackY, int trackHeight, int count, int visible, int maxScroll) {
        if (maxScroll <= 0) {
            return 0;
        }

        int thumbHeight = scrollbarThumbHeight(trackHeight, count, visible);
        // A minimum of 1 avoids dividing by zero when the thumb fills the track.
        double usable = Math.max(1, trackHeight - thumbHeight);
        double position = mouseY - trackY - thumbHeight / 2.0D;
        return Math.max(0, Math.min(maxScroll, (int) Math.round(position * maxScroll / usable)));
    }

    // Both scroll signatures are declared so the screen works with either game version's mouse API.
    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        // Each scroll event moves the list by exactly one row in the wheel's direction, whatever
        // the amount.
        int virtualMouseX = toVirtualX(mouseX);
        int virtualMouseY = toVirtualY(mouseY);
        // The rules panel is checked first. Its area spans the full panel width over the list
        // height.
        if (this.page == Page.CUSTOM && contains(virtualMouseX, virtualMouseY, rulesX(), rulesListY(), rulesWidth(), rulesListHeight())) {
            int max = Math.max(0, ModConfig.customEntries.size() - visibleRuleSlots());
            this.ruleScroll = Math.max(0, Math.min(this.ruleScroll + (verticalAmount > 0.0D ? -1 : 1), max));
            syncControls();
            return true;
        }

        // The suggestion area starts at the search box and runs to the panel's height, so
        // scrolling over the search field also scrolls the suggestions.
        if (this.page == Page.CUSTOM && contains(virtualMouseX, virtualMouseY, customLeftX(), searchY(), customLeftWidth(), customHeight())) {
            int max = Math.max(0, this.suggestions.size() - visibleSuggestionSlots());
            this.suggestionScroll = Math.max(0, Math.min(this.suggestionScroll + (verticalAmount > 0.0D ? -1 : 1), max));
            syncControls();
            return true;
        }

        // Scroll events outside both lists are reported as not handled, without passing them to
        // the base screen.
        return false;
    }

    /**
     * The four-argument form ignores the horizontal amount and forwards the vertical amount.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return mouseScrolled(mouseX, mouseY, verticalAmount);
    }

    /**
     * Keeps ruleScroll within 0 and (rule count - visible slots), treating a negative difference
     * as 0.
     */
    private void clampRuleScroll() {
        this.ruleScroll = Math.max(0, Math.min(this.ruleScroll, Math.max(0, ModConfig.customEntries.size() - visibleRuleSlots())));
    }

    /**
     * Returns the highest count a rule may have, as ModConfig reports for the current level, or
     * for a null level when there is no client instance.
     */
    private int currentRuleLimit() {
        return ModConfig.getCustomBlockMaxChainBreakLimit(this.minecraft != null ? this.minecraft.level : null);
    }

    private boolean canEdit() {
        return AllInOneVeinMinerTreeFelleClient.canConfigureServerSettings();
    }

    /**
     * Any tool string other than AXE or SHOVEL, including PICKAXE and null, maps to the pickaxe
     * icon.
     */
    private ItemStack toolIcon(String tool) {
        if ("AXE".equals(tool)) {
            return new ItemStack(Items.IRON_AXE);
        }
        if ("SHOVEL".equals(tool)) {
            return new ItemStack(Items.IRON_SHOVEL);
        }
        return new ItemStack(Items.IRON_PICKAXE);
    }

    /**
     * Uses the same mapping as toolIcon, returning a readable name instead of an item.
     */
    private String simpleToolName(String tool) {
        if ("AXE".equals(tool)) {
            return "Axe";
        }
        if ("SHOVEL".equals(tool)) {
            return "Shovel";
        }
        return "Pickaxe";
    }

    /**
     * Drops the namespace and keeps the part after the first colon. For example,
     * "minecraft:oak_log" becomes "oak_log".
     */
    private String shortBlockName(String id) {
        if (id == null) {
            return "unknown";
        }
        return id.contains(":") ? id.split(":", 2)[1] : id;
    }

    /**
     * Removes characters from the end until the text plus "..." fits. If even one character does
     * not fit, only "..." is returned, even when that is wider than maxWidth.
     */
    private String fit(String text, int maxWidth) {
        if (text == null || this.font.width(text) <= maxWidth) {
            return text == null ? "" : text;
        }

        String suffix = "...";
        int end = text.length();
        while (end > 0 && this.font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    /**
     * Uses half-open bounds, so a point on the right or bottom edge is outside. Adjacent
     * rectangles never both match one point.
     */
    private boolean contains(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // The layout is drawn in virtual units that look the same as at GUI scale 2, shrunk further if the window is too small.
    private float uiScale() {
        // For example, GUI scale 4 on a 1920x1080 window gives a 480x270 screen. The desired scale
        // is 2 / 4 = 0.5 and the fit limit is min(480 / 854, 270 / 480) ≈ 0.56, so the scale is
        // 0.5 and the layout becomes 960x540. The scale never goes below 0.25.
        double guiScale = this.minecraft != null ? this.minecraft.getWindow().getGuiScale() : REFERENCE_GUI_SCALE;
        double desired = REFERENCE_GUI_SCALE / Math.max(1.0D, guiScale);
        double maxFit = Math.min(this.width / (double) MIN_LAYOUT_WIDTH, this.height / (double) MIN_LAYOUT_HEIGHT);
        return (float) Math.max(0.25D, Math.min(desired, maxFit));
    }

    private int layoutW() {
        // Dividing the screen size by the scale gives the virtual size. The minimum makes the
        // layout at least 854 wide even if the scale hits its 0.25 floor.
        return Math.max(MIN_LAYOUT_WIDTH, (int) Math.ceil(this.width / uiScale()));
    }

    private int layoutH() {
        return Math.max(MIN_LAYOUT_HEIGHT, (int) Math.ceil(this.height / uiScale()));
    }

    /**
     * These conversions are used for widget bounds only. Drawing uses the scaled pose instead.
     */
    private int toScreenX(int virtualX) {
        return Math.round(virtualX * uiScale());
    }

    private int toScreenY(int virtualY) {
        return Math.round(virtualY * uiScale());
    }

    /**
     * A minimum of 1 pixel keeps widgets from collapsing to zero size at very small scales.
     */
    private int toScreenSize(int virtualSize) {
        return Math.max(1, Math.round(virtualSize * uiScale()));
    }

    /**
     * Flooring maps every screen point inside a virtual unit to that unit, in the same way for
     * hover and clicks.
     */
    private int toVirtualX(double screenX) {
        return (int) Math.floor(screenX / uiScale());
    }

    private int toVirtualY(double screenY) {
        return (int) Math.floor(screenY / uiScale());
    }

    /**
     * The panel fills the whole virtual layout, starting at its origin.
     */
    private int panelX() {
        return 0;
    }

    private int panelY() {
        return 0;
    }

    private int panelWidth() {
        return layoutW();
    }

    private int panelHeight() {
        return layoutH();
    }

    private int panelRight() {
        return panelX() + panelWidth();
    }

    private int panelBottom() {
        return panelY() + panelHeight();
    }

    /**
     * The tabs begin 8 units below the 46-unit header.
     */
    private int tabsY() {
        return panelY() + 54;
    }

    private int tabsHeight() {
        return layoutH() < 330 ? 27 : 32;
    }

    private int tabWidth() {
        // Integer division can leave up to 2 units unused at the right of the tab row.
        return contentWidth() / Page.values().length;
    }

    private int tabX(int index) {
        return contentX() + index * tabWidth();
    }

    private int contentX() {
        return 16;
    }

    private int contentWidth() {
        // This leaves 16-unit margins on both sides, with a minimum width of 120.
        return Math.max(120, layoutW() - 32);
    }

    private int contentTop() {
        // Content starts 9 units below the tab row.
        return tabsY() + tabsHeight() + 9;
    }

    private int helpHeight() {
        return 32;
    }

    private int helpY() {
        // The help bar is 32 units tall and sits 8 units above the bottom edge.
        return layoutH() - helpHeight() - 8;
    }

    private int contentHeight() {
        // The space between the tabs and the help bar, with 8 units of padding and a minimum of
        // 60.
        return Math.max(60, helpY() - contentTop() - 8);
    }

    private int cardWidth() {
        // Two columns split the content width around one CARD_GAP.
        return (contentWidth() - CARD_GAP) / 2;
    }

    private int cardHeight() {
        // Three rows share the content height, minus space for an open drawer, and the height is
        // capped at 64. For example, at 854x480 the content is 337 tall: 323 / 3 without a drawer
        // and 270 / 3 with one both exceed 64, so cards stay 64.
        int drawerSpace = featureDrawerOpen() ? featureDrawerHeight() + featureRowGap() : 0;
        int available = contentHeight() - (featureRowGap() * 2) - drawerSpace;
        int minimum = layoutH() < 330 && featureDrawerOpen() ? 18 : 24;
        return Math.max(minimum, Math.min(64, available / 3));
    }

    private int cardX(int card) {
        return contentX() + (card % 2) * (cardWidth() + CARD_GAP);
    }

    private int cardY(int card) {
        int row = card / 2;
        // The whole card block, plus any open drawer, is centred vertically. For example, 64 * 3 +
        // 14 + 53 = 259 units tall with a drawer gives a top of 95 + (337 - 259) / 2 = 134.
        int layoutHeight = cardHeight() * 3 + featureRowGap() * 2;
        if (featureDrawerOpen()) {
            layoutHeight += featureDrawerHeight() + featureRowGap();
        }
        int top = contentTop() + Math.max(0, (contentHeight() - layoutHeight) / 2);
        int y = top + row * (cardHeight() + featureRowGap());
        // The shovel drawer sits below row 1, so only row 2 moves down. The protection drawer is
        // below the last row, so no card moves for it.
        if (this.shovelMenuOpen && row >= 2) {
            y += featureDrawerHeight() + featureRowGap();
        }
        return y;
    }

    private int featureRowGap() {
        return layoutH() < 330 ? 4 : CARD_GAP;
    }

    private boolean featureDrawerOpen() {
        return this.shovelMenuOpen || this.protectionMenuOpen;
    }

    private int featureDrawerHeight() {
        return layoutH() < 330 ? 32 : 46;
    }

    private boolean showCardDescriptions() {
        // Descriptions need a card at least 42 tall and 210 wide. Otherwise titles are centred
        // alone.
        return cardHeight() >= 42 && cardWidth() >= 210;
    }

    private int numberControlWidth() {
        return Math.min(110, Math.max(76, cardWidth() / 3));
    }

    private int numberControlX(int card) {
        return cardX(card) + cardWidth() - numberControlWidth() - 12;
    }

    private int combinedMenuWidth() {
        return 56;
    }

    private int combinedControlY(int card) {
        // Vertically centres a 20-unit control in the card.
        return cardY(card) + (cardHeight() - 20) / 2;
    }

    private int combinedToggleX(int card) {
        return cardX(card) + cardWidth() - 58;
    }

    private int combinedMenuX(int card) {
        // The menu button sits 4 units left of the 46-unit toggle. Together they span 118 units
        // from the card's right edge.
        return combinedToggleX(card) - combinedMenuWidth() - 4;
    }

    private int shovelPopupWidth() {
        return contentWidth();
    }

    private int shovelPopupX() {
        return contentX();
    }

    private int shovelPopupY() {
        // The drawer starts one row gap below the shovel card's row.
        return cardY(2) + cardHeight() + featureRowGap();
    }

    private int shovelChoiceWidth() {
        // Each choice takes half of the drawer's right half, after padding and one gap, with a
        // minimum of 44. For example, content 822 gives (411 - 14 - 7) / 2 = 195.
        int available = contentWidth() / 2 - 14 - featureRowGap();
        return Math.max(44, available / 2);
    }

    private int shovelChoiceX(int choice) {
        // The choices start 6 units right of the content centre and are spaced one row gap apart.
        int start = contentX() + contentWidth() / 2 + 6;
        return start + choice * (shovelChoiceWidth() + featureRowGap());
    }

    private int shovelChoiceY() {
        return shovelPopupY() + (featureDrawerHeight() - 22) / 2;
    }

    private int protectionPopupWidth() {
        return contentWidth();
    }

    private int protectionPopupX() {
        return contentX();
    }

    private int protectionPopupY() {
        // The drawer opens below card 5, the last row.
        return cardY(5) + cardHeight() + featureRowGap();
    }

    private int drawerSectionWidth() {
        // Two sections with 6-unit outer and middle margins. For example, content 822 gives (822 -
        // 18) / 2 = 402 each.
        return (contentWidth() - 18) / 2;
    }

    private int reserveSectionX() {
        return contentX() + 6;
    }

    private int warningSectionX() {
        return reserveSectionX() + drawerSectionWidth() + 6;
    }

    private int protectionReserveControlWidth() {
        return 92;
    }

    private int protectionReserveControlX() {
        // The reserve control is right-aligned in the left section with an 8-unit margin.
        return reserveSectionX() + drawerSectionWidth() - protectionReserveControlWidth() - 8;
    }

    private int protectionReserveY() {
        return protectionPopupY() + (featureDrawerHeight() - 20) / 2;
    }

    private int customTop() {
        // The two Custom panels start 8 units below the options row.
        return customOptionsY() + customOptionHeight() + 8;
    }

    private int customHeight() {
        return Math.max(36, helpY() - customTop() - 8);
    }

    private int customOptionsY() {
        return contentTop();
    }

    private int customOptionHeight() {
        // A quarter of the content height, clamped to between 24 and 44. For example, 337 / 4 = 84
        // becomes 44.
        return Math.max(24, Math.min(44, contentHeight() / 4));
    }

    private int customOptionWidth() {
        // Three columns with two 7-unit gaps. For example, (822 - 14) / 3 = 269.
        return (contentWidth() - 14) / 3;
    }

    private int customOptionX(int option) {
        return contentX() + option * (customOptionWidth() + CARD_GAP);
    }

    private int customNumberControlWidth() {
        if (compactCustomOptions()) {
            return 56;
        }
        // The non-compact control is half the option width, clamped to between 72 and 104, so a
        // 269-wide option gets 104.
        return Math.min(104, Math.max(72, customOptionWidth() / 2));
    }

    private int customNumberControlX(int option) {
        return customOptionX(option) + customOptionWidth() - customNumberControlWidth() - 8;
    }

    private boolean compactCustomOptions() {
        // Compact mode drops the arrow buttons and shortens titles.
        return customOptionWidth() < 170;
    }

    private int customFieldX(int option) {
        // Without arrows the field starts at the control's left edge. With arrows it starts 24
        // units in, after the 22-unit minus button.
        return customNumberControlX(option) + (compactCustomOptions() ? 0 : 24);
    }

    private int customFieldWidth() {
        return customNumberControlWidth() - (compactCustomOptions() ? 0 : 48);
    }

    private int customGap() {
        return CARD_GAP + 1;
    }

    private int customLeftX() {
        return contentX();
    }

    private int customLeftWidth() {
        // The search panel takes two fifths of the width after the gap, with a minimum of 130. For
        // example, (822 - 8) * 2 / 5 = 325.
        return Math.max(130, (contentWidth() - customGap()) * 2 / 5);
    }

    private int rulesX() {
        return customLeftX() + customLeftWidth() + customGap();
    }

    private int rulesWidth() {
        // The rules panel takes all the remaining width up to the content's right edge.
        return contentX() + contentWidth() - rulesX();
    }

    private int searchX() {
        return customLeftX() + 10;
    }

    private int searchY() {
        return customTop() + 25;
    }

    private int searchWidth() {
        return customLeftWidth() - 20;
    }

    private int suggestionsX() {
        return searchX();
    }

    private int suggestionsWidth() {
        return Math.max(30, searchWidth() - 10);
    }

    private int suggestionRowHeight() {
        int slots = visibleSuggestionSlots();
        // Splits the list height among the slots, minus 2-unit gaps between rows, and clamps the
        // row height to between 18 and 29.
        return Math.max(18, Math.min(29, (suggestionsListHeight() - ((slots - 1) * 2)) / slots));
    }

    private int visibleSuggestionSlots() {
        // Slots are counted at 31 units per row (a 29-unit row plus a 2-unit gap), with at least
        // one slot.
        return Math.max(1, suggestionsListHeight() / 31);
    }

    private int suggestionY(int slot) {
        return searchY() + 25 + slot * (suggestionRowHeight() + 2);
    }

    private int suggestionsListY() {
        return searchY() + 25;
    }

    private int suggestionsListHeight() {
        // The list runs to 10 units above the bottom of the search panel, with a minimum height of
        // 18.
        return Math.max(18, customTop() + customHeight() - suggestionsListY() - 10);
    }

    private int suggestionScrollbarX() {
        return customLeftX() + customLeftWidth() - 7;
    }

    private int rulesListX() {
        return rulesX() + 10;
    }

    private int rulesListWidth() {
        // 29 units are left free for the 10-unit left inset, the scrollbar and padding.
        return rulesWidth() - 29;
    }

    private int rulesListY() {
        return customTop() + 25;
    }

    private int rulesListHeight() {
        return customHeight() - 35;
    }

    private int ruleCardHeight() {
        return layoutH() >= 360 ? 38 : 31;
    }

    private int visibleRuleSlots() {
        // Each rule card takes its height plus a 3-unit gap, and there is always at least one
        // slot.
        return Math.max(1, rulesListHeight() / (ruleCardHeight() + 3));
    }

    private int ruleCardY(int slot) {
        return rulesListY() + slot * (ruleCardHeight() + 3);
    }

    private boolean showRuleDetails() {
        return ruleCardHeight() >= 36;
    }

    private int ruleDeleteX() {
        // The rule controls are placed right to left: delete (28 wide) 4 units in from the edge,
        // the toggle 46 units before it, the tool icon 23 before the toggle, and the count column
        // 67 before the icon.
        return rulesListX() + rulesListWidth() - 32;
    }

    private int ruleToggleX() {
        return ruleDeleteX() - 46;
    }

    private int ruleToolX() {
        return ruleToggleX() - 23;
    }

    private int ruleCountX() {
        return ruleToolX() - 67;
    }

    private int ruleScrollbarX() {
        return rulesX() + rulesWidth() - 7;
    }

    @Override
    public void onClose() {
        ModConfig.save();
        AllInOneVeinMinerTreeFelleClient.syncSettingsToServer();
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * The declaration order sets the tab order and the tab button indexes.
     */
    private enum Page {
        FEATURES("Features", Items.IRON_AXE),
        EFFECTS("Effects & Utility", Items.NOTE_BLOCK),
        CUSTOM("Custom Blocks", Items.WRITABLE_BOOK);

        final String label;
        final Item icon;

        Page(String label, Item icon) {
            this.label = label;
            this.icon = icon;
        }
    }
}
