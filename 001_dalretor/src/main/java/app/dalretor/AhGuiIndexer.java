/*
 * Classifies the open client screen by type and title into auction, order, shop, dialog or none,
 * and indexes auction pages slot by slot into listing rows with unit and stack prices. tick is the
 * entry point: it throttles scans, hashes the visible slots to skip unchanged pages, then replaces
 * lastPage, feeds observations and live asks into MarketLocalDb, and optionally posts listings and
 * the full book through MarketBridge. Order-browse menus go through scanOrderBids instead, which
 * replaces each item's bids. The wasAhOpen, wasSearchOpen and wasYourOrdersOpen flags carry state
 * between calls so overlays and cached page data are cleared once the matching menu closes. The
 * static title predicates are also used for click logging and search routing.
 */
package app.dalretor;

import app.dalretor.market.AhPageListing;
import app.dalretor.market.AhSearchOverlay;
import app.dalretor.market.DialogUi;
import app.dalretor.market.ItemStacks;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.OrderPlaceOverlay;
import app.dalretor.market.OrderPriceRefresh;
import app.dalretor.market.SilentOrderPlace;
import app.dalretor.market.sync.CommunityCaptureHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

/** Reads open DonutSMP auction menus, stores listing rows, and submits normalized market samples. */
public final class AhGuiIndexer {
	/**
	 * Single shared instance; the private constructor keeps all scan state in this one object.
	 */
	public static final AhGuiIndexer INSTANCE = new AhGuiIndexer();
	private AhGuiIndexer() {}

	/**
	 * Content hash of the last fully parsed page; compared against the quick hash in tick to
	 * decide whether a full parse is needed.
	 */
	private int lastScreenHash = 0;
	/**
	 * lastScanMs limits tick to one scan per 400 ms, and lastFullParseMs forces a full reparse at
	 * least every 2.5 s even when the hash is unchanged.
	 */
	private long lastScanMs = 0L;
	private long lastFullParseMs = 0L;

	/**
	 * Replaced as a whole with an unmodifiable list rather than edited in place, so a reader on
	 * another thread sees either the old page or the new one. Reset to empty when an auction menu
	 * closes.
	 */
	private volatile List<AhPageListing> lastPage = List.of();

	/**
	 * Resolve a listing's price quote from its lore, falling back to a price
	 * parsed from the display name.
	 */
	static ItemStacks.ListingQuote currentListingQuote(class_1799 stack, String display) {
		// The lore quote wins; the display-name fallback is always flagged as not per-each, and
		// null is returned when neither source yields a number.
		ItemStacks.ListingQuote quote = ItemStacks.listingQuoteFromLore(stack);
		if (quote != null) return quote;
		Double fallback = MoneyFmt.parse(display);
		return fallback == null ? null : new ItemStacks.ListingQuote(fallback, false);
	}
	/**
	 * Summary counters written by a full parse; lastIndexAt is also refreshed when an unchanged
	 * page is skipped, so the reported age stays small while the menu stays open.
	 */
	private volatile int lastSeenSlots = 0;
	private volatile int lastPriced = 0;
	private volatile long lastIndexAt = 0L;
	private volatile String lastTitle = "";

	public List<AhPageListing> lastPage() { return lastPage; }

	public String lastScanSummary() {
		// Empty until the first scan. Example: 12 priced of 20 seen, indexed 3 s ago, gives
		// "12$/20 · 3s".
		if (lastIndexAt <= 0L) return "";
		long ago = Math.max(0L, (System.currentTimeMillis() - lastIndexAt) / 1000L);
		return lastPriced + "$/" + lastSeenSlots + " · " + ago + "s";
	}

	/** True for auction-house style chest menus, judged by their title. */
	public static boolean isAhScreen(class_437 screen) {
		if (screen == null) return false;
		// These two screen types are rejected before the container-type check, so they never count
		// as auction menus.
		if (screen instanceof class_490 || screen instanceof class_481) return false;
		if (!(screen instanceof class_465<?>)) return false;
		// Config override: treat every chest menu as an AH page.
		if (DalreTorClientConfig.INSTANCE.forceIndexAllChests) return true;
		// Colour codes are stripped and the title lowercased, so "§6Auction House" is matched as
		// "auction house".
		String title = screen.method_25440() != null ? screen.method_25440().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		if (t.isEmpty()) return false;
		// Any title containing "order" is rejected first, so order menus are never treated as
		// auction pages even when they also mention "auction".
		if (t.contains("order")) return false;
		// The word-boundary pattern accepts "ah" as a standalone word, e.g. "ah - page 2", but not
		// inside a longer word such as "shah".
		return t.contains("auction") || t.matches(".*\\bah\\b.*") || t.startsWith("ah ") || t.endsWith(" ah")
				|| t.equals("ah") || t.contains("ah search")
				// Main/search tabs titled "Auction House", "Listings", "Black Market", etc.
				|| t.contains("listings") || t.contains("black market")
				// Player (community) listing shops
				|| t.contains("player shop") || t.equals("shop") || t.startsWith("shop ") || t.endsWith(" shop")
				|| t.contains("server shop")
				// Buy/sell shop and quick-buy pages scan like the AH.
				|| t.contains("buy shop") || t.contains("sell shop")
				|| t.contains("quick buy") || t.contains("quickbuy")
				|| isYourListingsTitle(t);
	}

	/** Chest menus whose title mentions orders. */
	public static boolean isOrderScreen(class_437 screen) {
		// Only the title decides; any container title containing "order" qualifies, including
		// "Your Orders".
		if (screen == null || !(screen instanceof class_465<?>)) return false;
		if (screen instanceof class_490 || screen instanceof class_481) return false;
		String title = screen.method_25440() != null ? screen.method_25440().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		return t.contains("order");
	}

	public enum MenuKind { NONE, AH, ORDERS_BROWSE, ORDERS_SEARCH, YOUR_ORDERS, PLACE_DIALOG }

	/** Classify a screen by its type and title. */
	public static MenuKind classify(class_437 screen) {
		if (screen == null) return MenuKind.NONE;
		// Dialogs are tested before the container checks; a dialog is a placement step while a
		// silent order placement is running or when its title names one of the placement prompts,
		// otherwise it is NONE.
		if (DialogUi.isDialog(screen)) {
			String t = titleKey(screen);
			boolean orderDialog = SilentOrderPlace.active()
					|| t.contains("choose item") || t.contains("enchant")
					|| t.contains("how many") || t.contains("price per")
					|| t.contains("review order");
			return orderDialog ? MenuKind.PLACE_DIALOG : MenuKind.NONE;
		}
		if (screen instanceof class_490 || screen instanceof class_481) return MenuKind.NONE;
		if (!(screen instanceof class_465<?>)) return MenuKind.NONE;
		String t = titleKey(screen);
		// "your order" must be tested before the generic "order" check, since "your orders" also
		// contains "order" and would otherwise land in a browse kind.
		if (t.contains("your order")) return MenuKind.YOUR_ORDERS;
		if (t.contains("order")) {
			return (t.contains("search") || t.contains("result"))
					? MenuKind.ORDERS_SEARCH : MenuKind.ORDERS_BROWSE;
		}
		// Reached only for titles without "order", so AH never overlaps with the order kinds.
		if (isAhScreen(screen)) return MenuKind.AH;
		return MenuKind.NONE;
	}

	public static boolean isYourOrdersScreen(class_437 screen) {
		return classify(screen) == MenuKind.YOUR_ORDERS;
	}

	public static String titleKey(class_437 screen) {
		// Same normalisation as the title checks: colour codes removed, lowercased, trimmed; a
		// screen without a title yields an empty key.
		if (screen == null || screen.method_25440() == null) return "";
		return stripColor(screen.method_25440().getString()).toLowerCase(Locale.ROOT).trim();
	}

	/** Index of the slot under the cursor, or -1. */
	public static int slotUnderMouse(class_465<?> screen, double mx, double my) {
		if (screen == null) return -1;
		try {
			// The menu origin is read by field name; Integer.MIN_VALUE signals that it could not
			// be read, and the method then reports no slot.
			int left = readScreenInt(screen, "leftPos");
			int top = readScreenInt(screen, "topPos");
			if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) return -1;
			class_1703 menu = screen.method_17577();
			for (int i = 0; i < menu.field_7761.size(); i++) {
				class_1735 slot = menu.field_7761.get(i);
				int sx = left + slot.field_7873;
				int sy = top + slot.field_7872;
				// Each slot is a 16 by 16 box at its offset from the origin. Example: left 100 and
				// slot x 8 cover mx from 108 up to but not including 124. The first matching slot
				// index is returned.
				if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) return i;
			}
		} catch (Throwable ignored) {}
		return -1;
	}

	/**
	 * True when the slot in an orders menu holds one of the menu's own selector or
	 * navigation controls (your orders, filters, paging, back, glass panes, etc.).
	 */
	public static boolean isNativeOrderSelectorSlot(class_465<?> screen, int slotIndex) {
		if (screen == null || slotIndex < 0) return false;
		MenuKind kind = classify(screen);
		// Only the three order kinds have selector controls; auction and shop menus always return
		// false.
		if (kind != MenuKind.ORDERS_BROWSE && kind != MenuKind.ORDERS_SEARCH && kind != MenuKind.YOUR_ORDERS) {
			return false;
		}
		try {
			class_1703 menu = screen.method_17577();
			if (slotIndex >= menu.field_7761.size()) return false;
			int total = menu.field_7761.size();
			// Menus with at least 36 slots treat the last 36 as the player inventory. Example: 90
			// slots give container slots 0 to 53; with fewer than 36 slots all are container
			// slots.
			int playerSlots = total >= 36 ? 36 : 0;
			int containerEnd = Math.max(0, total - playerSlots);
			if (slotIndex >= containerEnd) return false;
			class_1735 slot = menu.field_7761.get(slotIndex);
			class_1799 stack = slot.method_7677();
			if (stack == null || stack.method_7960()) return false;
			String id = ItemStacks.idOf(stack).toLowerCase(Locale.ROOT);
			String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
			String lore = String.join(" ", ItemStacks.lightLoreLines(stack)).toLowerCase(Locale.ROOT);
			String blob = (name + " " + lore).trim();
			// Plain substring tests over the name and all light lore lines, so any line containing
			// words such as "page", "back" or "create" marks the slot as a control.
			boolean selectorText = blob.contains("your order") || blob.contains("my order")
					|| blob.contains("orders") || blob.contains("new order")
					|| blob.contains("create") || blob.contains("filter")
					|| blob.contains("next") || blob.contains("previous") || blob.contains("prev")
					|| blob.contains("page") || blob.contains("back");
			boolean selectorIcon = id.equals("chest") || id.equals("ender_chest") || id.equals("barrel")
					|| id.endsWith("_sign") || id.equals("paper") || id.equals("book")
					|| id.equals("arrow") || id.contains("glass_pane");
			return selectorText || selectorIcon;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** Logs a click decision together with the current menu state. */
	public static void logClick(String decision, String why, class_437 screen, int slot) {
		// Placeholder order must match the argument order: decision, reason, slot, kind, title,
		// then the two overlay hold flags and the placement phase.
		DalreTorMod.LOGGER.info("DalreTor click {} why={} slot={} kind={} title='{}' holdAh={} holdOrder={} place={}",
				decision, why, slot, classify(screen), titleKey(screen),
				AhSearchOverlay.holdAhScreen, AhSearchOverlay.holdOrderSearch, SilentOrderPlace.phaseName());
	}

	private static int readScreenInt(Object obj, String name) {
		return ContainerFields.read(obj, name);
	}

	/**
	 * Signature of kind, title, hold flags and placement phase from the previous call; a screen is
	 * logged only when this signature changes, so repeated ticks on one menu add no log lines.
	 */
	private String lastMenuSig = "";

	/** Log when the active menu/title/flags change. */
	private void noteScreen(class_437 screen) {
		String title = titleKey(screen);
		MenuKind kind = classify(screen);
		String sig = kind + "|" + title + "|" + AhSearchOverlay.holdAhScreen
				+ "|" + AhSearchOverlay.holdOrderSearch + "|" + SilentOrderPlace.phaseName();
		if (sig.equals(lastMenuSig)) return;
		lastMenuSig = sig;
		DalreTorMod.LOGGER.info("DalreTor screen kind={} title='{}' holdAh={} holdOrder={} place={}",
				kind, title, AhSearchOverlay.holdAhScreen, AhSearchOverlay.holdOrderSearch, SilentOrderPlace.phaseName());
	}

	/**
	 * One-entry cache shared by all screens, keyed on an integer read from the client player (0
	 * without a player) plus the identity hash of the menu object.
	 */
	private static int chromeTick = Integer.MIN_VALUE;
	private static int chromeMenuId = 0;
	private static boolean chromeHit = false;

	/** True when the menu shows an "add item" / "create order" button; cached per tick and menu. */
	public static boolean hasAddItemChrome(class_437 screen) {
		if (!(screen instanceof class_465<?> handled)) return false;
		int tick = 0;
		class_310 mc = class_310.method_1551();
		if (mc != null && mc.field_1724 != null) tick = mc.field_1724.field_6012;
		int menuId = System.identityHashCode(handled.method_17577());
		// A repeat call with the same key skips the slot walk; a new menu object or a changed
		// player value forces a rescan.
		if (tick == chromeTick && menuId == chromeMenuId) return chromeHit;
		boolean hit = false;
		try {
			class_1703 menu = handled.method_17577();
			int total = menu.field_7761.size();
			int playerSlots = total >= 36 ? 36 : 0;
			int end = Math.max(0, total - playerSlots);
			for (int i = 0; i < end; i++) {
				class_1735 slot = menu.field_7761.get(i);
				class_1799 stack = slot.method_7677();
				if (stack == null || stack.method_7960()) continue;
				String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
				// Only item names are checked, not lore; "add" and "order" may appear anywhere,
				// e.g. "Add Buy Order".
				if (name.contains("click to add") || name.contains("add item")
						|| name.contains("click to create")
						|| (name.contains("add") && name.contains("order"))) {
					hit = true;
					break;
				}
			}
		} catch (Throwable ignored) {}
		chromeTick = tick;
		chromeMenuId = menuId;
		chromeHit = hit;
		return hit;
	}

	/** Orders menus other than Your Orders. */
	public static boolean isOrdersBrowseScreen(class_437 screen) {
		// Includes order search and result titles too, since only the "your order" case is
		// excluded.
		return isOrderScreen(screen) && !isYourOrdersScreen(screen);
	}

	public static boolean isOrderMenu(class_437 screen) {
		return isOrderScreen(screen);
	}

	/** Community / player / buy shop menus, judged by their title. */
	public static boolean isShopScreen(class_437 screen) {
		if (screen == null || !(screen instanceof class_465<?>)) return false;
		if (screen instanceof class_490 || screen instanceof class_481) return false;
		String title = screen.method_25440() != null ? screen.method_25440().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		// "buy" titles are accepted here but not by isAhScreen, so a plain "Buy Menu" is a shop
		// without being an auction page.
		return t.equals("shop") || t.startsWith("shop ") || t.endsWith(" shop")
				|| t.contains("server shop") || t.contains("buy shop") || t.contains("sell shop")
				|| t.contains("player shop")
				// "Quick Buy Menu" + generic buy titles
				|| t.contains("quick buy") || t.contains("quickbuy")
				|| t.equals("buy") || t.startsWith("buy ") || t.contains("buy menu");
	}

	/** Shop screens whose title names a shop or buy menu. */
	public static boolean isShopOnlyScreen(class_437 screen) {
		if (!isShopScreen(screen)) return false;
		String title = screen.method_25440() != null ? screen.method_25440().getString() : "";
		String t = stripColor(title).toLowerCase(Locale.ROOT).trim();
		return t.contains("shop") || t.contains("quick buy") || t.contains("quickbuy")
				|| t.equals("buy") || t.startsWith("buy ") || t.contains("buy menu");
	}

	/** Screens where /ah or native CMD+F search should target the item searcher. */
	public static boolean isSearchMenu(class_437 screen) {
		if (isYourOrdersScreen(screen)) return false;
		// Shop catalogs are excluded from search.
		if (isShopScreen(screen) || isShopOnlyScreen(screen)) return false;
		return isAhScreen(screen) || isOrdersBrowseScreen(screen);
	}

	public static String searchCommandPrefix(class_437 screen) {
		// Order titles route searches to the order command; everything else, including non-auction
		// screens, gets "ah".
		if (isOrderScreen(screen)) return "order";
		return "ah";
	}

	/** "Your Item(s)" / active listings screens. */
	public static boolean isYourListingsScreen(class_437 screen) {
		if (screen == null || screen.method_25440() == null) return false;
		return isYourListingsTitle(stripColor(screen.method_25440().getString()).toLowerCase(Locale.ROOT));
	}

	private static boolean isYourListingsTitle(String t) {
		if (t == null || t.isBlank()) return false;
		// The last clause accepts any title with "your" together with "ah", "auction" or "sale",
		// e.g. "your sales".
		return t.contains("your item") || t.contains("your listing") || t.contains("your auction")
				|| t.contains("my listing") || t.contains("my item") || t.contains("my auction")
				|| t.contains("active listing") || t.contains("listed item")
				|| (t.contains("your") && (t.contains("ah") || t.contains("auction") || t.contains("sale")));
	}

	private static String stripColor(String s) {
		if (s == null) return "";
		// Removes the section sign and the single code character after it, so "§aAH" becomes "AH".
		return s.replaceAll("§.", "");
	}

	public void tick(class_310 client) {
		// Nothing is tracked without a player; the was* flags stay as they were until a later call
		// with a player.
		if (client == null || client.field_1724 == null) return;
		class_437 screen = ClientGui.screen(client);
		noteScreen(screen);
		boolean yourOrders = isYourOrdersScreen(screen);

		// Leaving Your Orders clears the placement overlay, except while OrderPriceRefresh reports
		// that it is active.
		if (wasYourOrdersOpen && !yourOrders) {
			wasYourOrdersOpen = false;
			if (!OrderPriceRefresh.active()) OrderPlaceOverlay.INSTANCE.clearWhenClosed();
		}
		if (yourOrders) wasYourOrdersOpen = true;

		boolean searchMenu = isSearchMenu(screen);

		// Only container screens that are search menus are scanned; everything else falls through
		// to the close handling at the end.
		if (screen instanceof class_465<?> handled && searchMenu) {
			wasSearchOpen = true;
			// Order browse and search menus take the bid path, which has its own 500 ms throttle.
			if (isOrdersBrowseScreen(screen)) {
				wasAhOpen = false;
				scanOrderBids(client, handled);
				return;
			}
			if (!isAhScreen(screen)) {
				wasAhOpen = false;
				return;
			}
			wasAhOpen = true;

			long now = System.currentTimeMillis();
			// At most one auction scan per 400 ms; skipped calls leave every field unchanged.
			if (now - lastScanMs < 400L) return;

			String title = screen.method_25440() != null ? screen.method_25440().getString() : "";

			class_1703 handler = handled.method_17577();
			int totalSlots = handler.field_7761.size();
			int playerSlots = totalSlots >= 36 ? 36 : 0;
			int containerEnd = Math.max(0, totalSlots - playerSlots);

			// Quick hash over title, slot count, and each non-junk stack's id, count, second stack
			// integer and display name; it detects page changes without parsing prices.
			int hash = title.hashCode() * 31 + totalSlots;
			int quickSeen = 0;
			for (int i = 0; i < containerEnd && i < totalSlots; i++) {
				class_1735 slot = handler.field_7761.get(i);
				class_1799 stack = slot.method_7677();
				if (stack == null || stack.method_7960()) continue;
				String itemId = ItemStacks.idOf(stack);
				String display = ItemStacks.prettyName(stack);
				if (ItemStacks.isAhUiJunk(itemId, display)) continue;
				quickSeen++;
				hash = hash * 31 + itemId.hashCode() + stack.method_7947() * 17 + stack.method_7919() * 3 + display.hashCode();
			}
			boolean changed = hash != lastScreenHash;
			// An unchanged hash within 2.5 s of the last full parse, with a non-empty page, skips
			// parsing. Example: parse at 0 ms, unchanged hash at 1000 ms skips, at 2600 ms
			// reparses.
			if (!changed && (now - lastFullParseMs) < 2500L && !lastPage.isEmpty()) {
				lastScanMs = now;
				lastIndexAt = now;
				return;
			}

			List<MarketBridge.Listing> forBridge = new ArrayList<>();
			List<AhPageListing> page = new ArrayList<>();
			double pageTotal = 0;
			int priced = 0;
			int seen = 0;
			List<String> pageLines = new ArrayList<>();
			for (int i = 0; i < containerEnd && i < totalSlots; i++) {
				class_1735 slot = handler.field_7761.get(i);
				class_1799 stack = slot.method_7677();
				if (stack == null || stack.method_7960()) continue;
				String itemId = ItemStacks.idOf(stack);
				String display = ItemStacks.prettyName(stack);
				if (ItemStacks.isAhUiJunk(itemId, display)) continue;
				seen++;
				int count = stack.method_7947();
				int maxStack = Math.max(1, stack.method_7914());
				boolean shulker = ItemStacks.isShulker(stack);
				ItemStacks.ListingQuote quote = currentListingQuote(stack, display);
				Double listingTotal = quote == null ? null : quote.amount();
				boolean loreEach = quote != null && quote.perEach();
				double unit = 0;
				double stackPrice = 0;
				boolean listingIsStackTotal = false;
				// A shulker's listing price is used as both unit and stack price; other items go
				// through resolveUnitAndStack to decide per-each against stack-total.
				if (listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
					if (shulker) {
						stackPrice = listingTotal;
						unit = listingTotal;
					} else {
						double[] resolved = resolveUnitAndStack(itemId, listingTotal, count, maxStack, loreEach);
						unit = resolved[0];
						stackPrice = resolved[1];
						listingIsStackTotal = resolved[2] > 0.5;
					}
				}
				// A row whose unit price is not sane and which is not a stack total keeps both
				// prices at 0, but is still added to the page.
				if (!MoneyFmt.isSaneUnit(unit) && !listingIsStackTotal) {
					unit = 0;
					stackPrice = 0;
				}
				Map<String, Integer> contents = shulker ? ItemStacks.containerContents(stack) : Map.of();
				int contentKinds = contents.size(), contentN = 0;
				for (int n : contents.values()) contentN += n;
				// When no per-item contents are readable, the shulker's total item count is used
				// instead.
				if (contentN == 0 && shulker) contentN = ItemStacks.totalContents(stack);
				boolean filled = shulker && ItemStacks.isShulkerBulkFilled(stack);
				String contentIds = contents.isEmpty() ? "" : String.join(" ", contents.keySet());

				double pageUnit = unit;
				// Stack-total rows show the per-item price on the page. Example: stack price 6400
				// for 64 items gives 100.
				if (listingIsStackTotal && count > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
					pageUnit = stackPrice / count;
				}
				page.add(new AhPageListing(i, itemId, display, count, maxStack, pageUnit, stackPrice,
						shulker, filled, contentKinds, contentN, contentIds));

				if (!shulker && listingTotal != null && MoneyFmt.isSaneUnit(listingTotal)) {
					CommunityCaptureHook.capture(client, "auction", stack, pageUnit, now);
					// Full stacks of items stacking to at least 16 that resolved as stack totals
					// are recorded as stack samples; others record a unit sample, with a stack
					// total only for full stacks, e.g. unit 2 and count 64 give 128.
					if (listingIsStackTotal && count >= maxStack && maxStack >= 16) {
						MarketLocalDb.INSTANCE.observeStackTotal(itemId, display, stackPrice);
					} else if (MoneyFmt.isSaneUnit(unit)) {
						double stackTot = (count >= maxStack && maxStack >= 16) ? unit * count : 0;
						MarketLocalDb.INSTANCE.observe(itemId, display, unit, count, stackTot);
					}
					// The page total adds the stack price when sane, else unit times count; values
					// above 4.8e16 are left out of the sum but the row still counts as priced.
					double add = (stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) ? stackPrice : unit * count;
					if (add > 0 && add <= 4.8e16) pageTotal += add;
					priced++;
					// Only the first eight priced rows go into the preview lines.
					if (pageLines.size() < 8) pageLines.add(display + " " + MoneyFmt.format(listingTotal));
					forBridge.add(new MarketBridge.Listing(itemId, display,
							listingIsStackTotal && count > 0 ? listingTotal / count : unit,
							stackPrice > 0 ? stackPrice : unit * Math.max(1, count),
							count));
				} else if (shulker && filled && stackPrice > 0 && MoneyFmt.isSaneUnit(stackPrice)) {
					// A filled shulker becomes a bulk sample only with a single content kind and
					// at least 26 * 64 = 1664 items; the bridge listing then counts it as one
					// unit.
					if (contentKinds == 1 && contentN >= 26 * 64) {
						String cid = contents.keySet().iterator().next();
						MarketLocalDb.INSTANCE.observeShulk(cid, stackPrice, contentN);
					}
					pageTotal += stackPrice;
					priced++;
					if (pageLines.size() < 8) pageLines.add(display + " " + MoneyFmt.format(stackPrice));
					forBridge.add(new MarketBridge.Listing(itemId, display, stackPrice, stackPrice, 1));
				}
			}

			lastPage = Collections.unmodifiableList(page);

			// Lowest unit price per item id with the "minecraft:" prefix removed, skipping filled
			// shulkers. Example: rows at 5 and 4 for the same id give 4.
			Map<String, Double> liveAsks = new HashMap<>();
			for (AhPageListing row : page) {
				if (row == null || row.itemId == null || !(row.unitPrice > 0)) continue;
				if (row.shulker && row.shulkerFilled) continue;
				if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
				if (!MoneyFmt.isSaneUnit(row.unitPrice)) continue;
				String id = row.itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
				liveAsks.merge(id, row.unitPrice, Math::min);
			}
			if (!liveAsks.isEmpty()) MarketLocalDb.INSTANCE.noteLiveAsks(liveAsks);

			lastSeenSlots = seen;
			lastPriced = priced;
			lastIndexAt = now;
			lastTitle = stripColor(title);

			lastScanMs = now;
			lastFullParseMs = now;
			lastScreenHash = hash;

			// On your-listings titles every non-junk row is counted as one active order, priced or
			// not.
			if (isYourListingsTitle(lastTitle.toLowerCase(Locale.ROOT))) {
				int orders = 0;
				for (AhPageListing row : page) {
					if (row == null || ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
					orders++;
				}
				MarketLocalDb.INSTANCE.setActiveOrders(orders, lastTitle);
			}

			// Page statistics are published on MarketLocalDb fields for other readers;
			// saveIfNeeded receives whether the page changed.
			MarketLocalDb.INSTANCE.lastPageTotal = pageTotal;
			MarketLocalDb.INSTANCE.lastPageItems = priced;
			MarketLocalDb.INSTANCE.lastPageTitle = lastTitle;
			MarketLocalDb.INSTANCE.lastPageLines = pageLines;
			MarketLocalDb.INSTANCE.lastScanAt = now;
			MarketLocalDb.INSTANCE.lastScanSeen = seen;
			MarketLocalDb.INSTANCE.lastScanPriced = priced;
			MarketLocalDb.INSTANCE.saveIfNeeded(changed);

			// Listings are posted only for a changed page; the full book is posted on a change or
			// when more than 60 s have passed since the last push.
			if (DalreTorClientConfig.INSTANCE.syncToSite) {
				if (!forBridge.isEmpty() && changed) MarketBridge.INSTANCE.postListings(forBridge);
				if (changed || (now - lastBookPushMs) > 60_000L) {
					lastBookPushMs = now;
					MarketBridge.INSTANCE.postFullBook(MarketLocalDb.INSTANCE.all().values());
				}
			}

			if (changed) DalreTorMod.LOGGER.info("DalreTor AH: {} priced / {} seen · total {} · book {}",
					priced, seen, MoneyFmt.format(pageTotal), MarketLocalDb.INSTANCE.size());
			return;
		}
		// Leaving a search menu clears the search overlay and flushes order bids with true, unlike
		// the periodic flush with false in scanOrderBids.
		if (wasSearchOpen) {
			wasSearchOpen = false;
			AhSearchOverlay.INSTANCE.clearWhenClosed();
			MarketLocalDb.INSTANCE.flushOrderBids(true);
		}
		// Resetting the hash and page forces a full parse the next time an auction menu opens.
		if (wasAhOpen) {
			wasAhOpen = false;
			lastScreenHash = 0;
			lastPage = List.of();
		}
	}

	/**
	 * Open-state flags from the previous call; each is cleared once its menu is gone so its close
	 * handling runs only once.
	 */
	private boolean wasAhOpen, wasSearchOpen, wasYourOrdersOpen;
	private long lastBookPushMs = 0L;
	private long lastOrderBidScanMs = 0L;
	private int lastOrderBidHash = 0;

	/** Read DonutSMP /orders listings and merge live bids into MarketLocalDb. */
	private void scanOrderBids(class_310 client, class_465<?> handled) {
		long now = System.currentTimeMillis();
		// At most one bid scan per 500 ms.
		if (now - lastOrderBidScanMs < 500L) return;

		class_1703 handler = handled.method_17577();
		int totalSlots = handler.field_7761.size();
		int playerSlots = totalSlots >= 36 ? 36 : 0;
		int containerEnd = Math.max(0, totalSlots - playerSlots);

		int hash = 1;
		int priced = 0;
		Map<String, List<Double>> pageBids = new LinkedHashMap<>();
		Map<String, class_1799> bestStacks = new LinkedHashMap<>();
		Map<String, Double> bestBids = new LinkedHashMap<>();
		for (int i = 0; i < containerEnd && i < totalSlots; i++) {
			class_1735 slot = handler.field_7761.get(i);
			class_1799 stack = slot.method_7677();
			if (stack == null || stack.method_7960()) continue;
			String itemId = ItemStacks.idOf(stack);
			String display = ItemStacks.prettyName(stack);
			if (ItemStacks.isAhUiJunk(itemId, display)) continue;
			// Slots without a parsable order price, or whose price fails isLegitUnit for that
			// item, are skipped and not counted as priced.
			Double bid = ItemStacks.orderUnitPrice(stack);
			if (bid == null || !MoneyFmt.isLegitUnit(itemId, bid)) continue;
			pageBids.computeIfAbsent(itemId, ignored -> new ArrayList<>()).add(bid);
			// The captured bid per item is the first one in slot order, not the numerically
			// highest.
			if (!bestBids.containsKey(itemId)) {
				bestBids.put(itemId, bid);
				bestStacks.put(itemId, stack);
			}
			priced++;
			hash = hash * 31 + itemId.hashCode() + bid.hashCode() + stack.method_7947();
		}
		for (Map.Entry<String, List<Double>> entry : pageBids.entrySet()) {
			// Each item seen on the page has its bids replaced by this page's full list; items
			// absent from the page are not touched here.
			MarketLocalDb.INSTANCE.replaceOrderBids(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, Double> entry : bestBids.entrySet()) {
			CommunityCaptureHook.capture(client, "orders", bestStacks.get(entry.getKey()), entry.getValue(), now);
		}

		lastOrderBidScanMs = now;
		MarketLocalDb.INSTANCE.lastOrderBidScanAt = now;
		MarketLocalDb.INSTANCE.lastOrderBidPriced = priced;
		MarketLocalDb.INSTANCE.flushOrderBids(false);
		// The hash only throttles logging: a line is written when the priced set changes and at
		// least one bid was found.
		if (hash != lastOrderBidHash && priced > 0) {
			lastOrderBidHash = hash;
			DalreTorMod.LOGGER.info("DalreTor orders bid scan: {} priced on page", priced);
		}
	}

	/**
	 * Resolve a listing price to {per-each, stack total, stack-total flag}.
	 * The third value flags stack-total samples (never fold into going each).
	 */
	private static double[] resolveUnitAndStack(String itemId, double listing, int count, int maxStack, boolean loreEach) {
		// Counts below 1 are treated as 1 so the multiplications and divisions below never use
		// zero.
		int n = Math.max(1, count);
		// Items priced per each are never divided.
		if (ItemStacks.isPricedEachNotStack(itemId) || loreEach) {
			return new double[]{listing, listing * n, 0};
		}
		// Only full stacks of items stacking to at least 16 can be read as stack totals; every
		// other listing is returned as a per-each price.
		if (count >= maxStack && maxStack >= 16 && count >= 16) {
			double unitBook = MarketLocalDb.INSTANCE.unitSamplesGoing(itemId);
			double stackBook = MarketLocalDb.INSTANCE.stackSamplesGoing(itemId);
			double goingEach = MarketLocalDb.INSTANCE.goingUnit(itemId);
			// A listing within 0.35 to 3 times the stored unit price reads as per-each. Example:
			// unitBook 10 and listing 12 give {12, 768, 0} for 64 items.
			if (MoneyFmt.isSaneUnit(unitBook) && listing >= unitBook * 0.35 && listing <= unitBook * 3.0) {
				return new double[]{listing, listing * n, 0};
			}
			if (MoneyFmt.isSaneUnit(goingEach) && listing >= goingEach * 0.35 && listing <= goingEach * 3.0) {
				return new double[]{listing, listing * n, 0};
			}
			// Trust per-each only when unitBook itself looks like stackTotal/n too — never trust a
			// wild unitBook just because listing/unitBook happens to be in 0.35..3.
			if (MoneyFmt.isSaneUnit(unitBook) && unitBook > 0 && listing >= unitBook * n * 0.35 && listing <= unitBook * n * 3.0) {
				// Example: unitBook 10, n 64, listing 640 gives implied 10; with goingEach also 10
				// the result is {10, 640, 1}, while without a sane goingEach the listing stays
				// per-each.
				double implied = listing / n;
				boolean unitLooksLikeDiv64OfListing = Math.abs(unitBook - implied) / Math.max(implied, 1) <= 0.5
						&& !(MoneyFmt.isSaneUnit(goingEach) && goingEach >= implied * 0.35 && goingEach <= implied * 3.0);
				if (unitLooksLikeDiv64OfListing) {
					return new double[]{listing, listing * n, 0};
				}
				return new double[]{implied, listing, 1};
			}
			// A listing near the stored stack price reads as a stack total, unless it is below 8
			// times the going unit price. Example: stackBook 600, listing 640, no going price
			// gives {10, 640, 1}.
			if (MoneyFmt.isSaneUnit(stackBook) && listing >= stackBook * 0.35 && listing <= stackBook * 3.0
					&& !(MoneyFmt.isSaneUnit(goingEach) && listing < goingEach * 8.0)) {
				return new double[]{listing / n, listing, 1};
			}
			// With no book data matching, a full stack is still treated as per-each.
			return new double[]{listing, listing * n, 0};
		}
		return new double[]{listing, listing * n, 0};
	}

}
