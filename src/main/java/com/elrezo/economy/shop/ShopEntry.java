package com.elrezo.economy.shop;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

/**
 * One buyable or sellable shop row. Its prices and flags are fixed at construction; only the
 * resolved template, availability and cached display stack change later.
 */
public class ShopEntry {
	/**
	 * Maximum allowed length of an entry id.
	 */
	public static final int MAX_ENTRY_ID_LENGTH = 64;

	/**
	 * Canonical item registry id for this entry (namespace:path).
	 */
	private final String itemId;

	/**
	 * Optional id that distinguishes entries sharing the same base item
	 * (itemId). Null when none or a blank value was given.
	 */
	private final String entryId;

	/** Base item for this entry. */
	private final class_1792 item;

	private final String displayName;
	private final double buyPrice;   // price when player buys from shop (cost to player)
	private final double sellPrice;  // price when player sells to shop (income to player)
	private final int quantity;
	private final boolean canBuy;
	private final boolean canSell;
	private final boolean dynamic;
	private final double pressureChange;
	/**
	 * Optional item data JSON for custom entries; null when blank.
	 */
	private final String itemDataJson;

	/**
	 * Optional item expression for custom entries; null when blank.
	 */
	private final String itemExpression;

	private final int ownedCount;
	private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
	private final Long dynamicPricingDecayHalfLifeMinutesOverride;
	private final Double dynamicPricingMinMultiplierOverride;
	private final Double dynamicPricingMaxMultiplierOverride;
	private final Double dynamicPricingDefaultPressureChangeOverride;
	private final Integer dynamicPricingHistoryMaxSamplesOverride;
	private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;

	/** Resolved single-count template; null until resolveTemplate() supplies one. */
	private volatile class_1799 template;

	/** False for custom entries that have no resolved template. */
	private volatile boolean templateAvailable;

	/** Lazily built display stack; cleared whenever the template changes. */
	private volatile class_1799 displayStack;

	// ── Constructors without item data / item expression ───────────────────────
	// No itemData / itemExpression — those fields are null.

	public ShopEntry(String itemId,
			class_1792 item,
			String displayName,
			double buyPrice,
			double sellPrice,
			int quantity,
			boolean canBuy,
			boolean canSell) {
		this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, false, 0.0, 0);
	}

	public ShopEntry(String itemId,
			class_1792 item,
			String displayName,
			double buyPrice,
			double sellPrice,
			int quantity,
			boolean canBuy,
			boolean canSell,
			int ownedCount) {
		this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, false, 0.0, ownedCount);
	}

	public ShopEntry(String itemId,
			class_1792 item,
			String displayName,
			double buyPrice,
			double sellPrice,
			int quantity,
			boolean canBuy,
			boolean canSell,
			boolean dynamic,
			double pressureChange,
			int ownedCount) {
		// Entries built through this constructor have no entry id, item data, expression or
		// dynamic pricing overrides.
		this(null, itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell,
				dynamic, pressureChange, ownedCount,
				null, null, null, null, null, null, null, null, null);
	}

	public ShopEntry(String entryId,
			String itemId,
			class_1792 item,
			String displayName,
			double buyPrice,
			double sellPrice,
			int quantity,
			boolean canBuy,
			boolean canSell,
			boolean dynamic,
			double pressureChange,
			int ownedCount) {
		this(entryId, itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount,
				null, null, null, null, null, null, null, null, null);
	}

	// ── FULL constructor (itemData + itemExpression) ───────────────────────────
	// Blank entryId / itemData / itemExpression are normalized to null here.

	public ShopEntry(String entryId,
			String itemId,
			class_1792 item,
			String displayName,
			double buyPrice,
			double sellPrice,
			int quantity,
			boolean canBuy,
			boolean canSell,
			boolean dynamic,
			double pressureChange,
			int ownedCount,
			Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
			Long dynamicPricingDecayHalfLifeMinutesOverride,
			Double dynamicPricingMinMultiplierOverride,
			Double dynamicPricingMaxMultiplierOverride,
			Double dynamicPricingDefaultPressureChangeOverride,
			Integer dynamicPricingHistoryMaxSamplesOverride,
			Long dynamicPricingHistoryMinSampleIntervalMinutesOverride,
			String itemDataJson,
			String itemExpression) {
		// A blank entry id becomes null, so effectiveEntryKey() then falls back to itemId.
		this.entryId = entryId == null || entryId.isBlank() ? null : entryId;
		this.itemId = itemId;
		this.item = item;
		this.displayName = displayName;
		this.buyPrice = buyPrice;
		this.sellPrice = sellPrice;
		this.quantity = quantity;
		this.canBuy = canBuy;
		this.canSell = canSell;
		this.dynamic = dynamic;
		this.pressureChange = pressureChange;
		this.ownedCount = ownedCount;
		this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
		this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
		this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
		this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
		this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
		this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
		this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
		this.itemDataJson = itemDataJson == null || itemDataJson.isBlank() ? null : itemDataJson;
		this.itemExpression = itemExpression == null || itemExpression.isBlank() ? null : itemExpression;
		// Custom entries stay unavailable until a template has been resolved.
		this.templateAvailable = !hasCustomData();
	}

	// ── Accessors ────────────────────────────────────────────────────────────────

	/**
	 * Canonical item registry id (namespace:path).
	 */
	public String getItemId() { return itemId; }

	/**
	 * Optional id distinguishing entries that share the same
	 * {@link #getItemId() itemId}; null when none was given.
	 */
	public String getEntryId() { return entryId; }

	/**
	 * The {@link #getEntryId() entryId} when one was given, otherwise the
	 * {@link #getItemId() itemId}.
	 */
	public String effectiveEntryKey() { return entryId != null ? entryId : itemId; }

	/** Raw item data JSON, or null when none was given. */
	public String getItemDataJson() { return itemDataJson; }
	/** True when item data JSON was given. */
	public boolean hasItemData() { return itemDataJson != null; }
	/** Raw item expression, or null when no expression was given. */
	public String getItemExpression() { return itemExpression; }
	/** True when an item expression was given. */
	public boolean hasItemExpression() { return itemExpression != null; }
	/** True for itemData-only, itemExpression-only, or both. */
	public boolean hasCustomData() { return hasItemData() || hasItemExpression(); }

	/** True unless this is a custom entry without a resolved template. */
	public boolean isAvailable() { return templateAvailable; }

	/** Store a single-count copy of the resolved template and update availability. */
	public void resolveTemplate(class_1799 resolved) {
		class_1799 prepared = null;
		// A null or empty resolved stack leaves prepared as null. A custom entry then becomes
		// unavailable, while a plain entry stays available and falls back to its base item.
		if (resolved != null && !resolved.method_7960()) {
			// The stack is copied before its count is set to one, so the caller's stack is never
			// changed.
			prepared = resolved.method_7972();
			prepared.method_7939(1);
		}
		// The cached display stack is cleared and the new template stored under one lock, so the
		// next displayStack() call rebuilds it from the new template.
		synchronized (this) {
			displayStack = null;
			template = prepared;
		}
		templateAvailable = !hasCustomData() || prepared != null;
	}

	/**
	 * Copy of the template; an empty stack for custom entries without one,
	 * otherwise a new stack of the base item.
	 */
	public class_1799 templateStack() {
		if (template != null) {
			return template.method_7972();
		}
		// Custom entries without a template yield an empty stack instead of the bare base item, so
		// a stack without its custom data never stands in for it.
		return hasCustomData() ? class_1799.field_8037.method_7972() : new class_1799(item);
	}

	/**
	 * Template copy with an explicitly requested count.
	 */
	public class_1799 templateStack(int count) {
		class_1799 stack = templateStack();
		// An empty stack is returned unchanged, so an unresolved custom entry keeps giving an
		// empty result whatever count is asked for.
		if (stack.method_7960()) return stack;
		stack.method_7939(count);
		return stack;
	}

	/**
	 * Copy of this entry carrying the given prices, buy/sell flags and owned
	 * count together with the current template; the dynamic pricing overrides
	 * are not copied.
	 */
	public ShopEntry forSnapshot(double snapshotBuyPrice,
			double snapshotSellPrice,
			boolean snapshotCanBuy,
			boolean snapshotCanSell,
			int snapshotOwnedCount) {
		ShopEntry copy = new ShopEntry(entryId, itemId, item, displayName,
				snapshotBuyPrice, snapshotSellPrice, quantity, snapshotCanBuy, snapshotCanSell,
				dynamic, pressureChange, snapshotOwnedCount,
				null, null, null, null, null, null, null, itemDataJson, itemExpression);
		// Passing the existing template keeps the copy's availability in line with the original. A
		// null template leaves a custom copy unavailable.
		copy.resolveTemplate(template);
		return copy;
	}

	/** Cached template stack sized to the entry quantity (at least one). */
	public class_1799 displayStack() {
		// The volatile field is read once into a local. A missing stack is built under the lock
		// that resolveTemplate() uses, so the cached stack always matches the current template.
		class_1799 cached = displayStack;
		if (cached == null) {
			synchronized (this) {
				cached = displayStack;
				if (cached == null) {
					// A quantity of zero or less still displays one item; for example, a quantity of 0
					// gives a count of 1.
					cached = templateStack(Math.max(1, quantity));
					displayStack = cached;
				}
			}
		}
		return cached;
	}

	public class_1792 getItem() { return item; }

	public String getDisplayName() { return displayName; }

	public double getBuyPrice() { return buyPrice; }

	public double getSellPrice() { return sellPrice; }

	public int getQuantity() { return quantity; }

	public boolean isCanBuy() { return canBuy; }

	public boolean isCanSell() { return canSell; }

	public boolean isDynamic() { return dynamic; }

	public double getPressureChange() { return pressureChange; }

	public int getOwnedCount() { return ownedCount; }

	public Integer getDynamicPricingSaveEverySuccessfulTransactionsOverride() {
		return dynamicPricingSaveEverySuccessfulTransactionsOverride;
	}

	public Long getDynamicPricingDecayHalfLifeMinutesOverride() {
		return dynamicPricingDecayHalfLifeMinutesOverride;
	}

	public Double getDynamicPricingMinMultiplierOverride() {
		return dynamicPricingMinMultiplierOverride;
	}

	public Double getDynamicPricingMaxMultiplierOverride() {
		return dynamicPricingMaxMultiplierOverride;
	}

	public Double getDynamicPricingDefaultPressureChangeOverride() {
		return dynamicPricingDefaultPressureChangeOverride;
	}

	public Integer getDynamicPricingHistoryMaxSamplesOverride() {
		return dynamicPricingHistoryMaxSamplesOverride;
	}

	public Long getDynamicPricingHistoryMinSampleIntervalMinutesOverride() {
		return dynamicPricingHistoryMinSampleIntervalMinutesOverride;
	}
}
