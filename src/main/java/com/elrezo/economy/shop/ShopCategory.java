/*
 * Holds one shop category: its id, name, icon id and icon item, an unmodifiable list of ShopEntry
 * objects, and seven optional dynamic-pricing overrides. ShopEntry carries the same seven override
 * fields. Instances never change after construction; every getter returns the stored value
 * unchanged.
 */
package com.elrezo.economy.shop;

import java.util.List;

import net.minecraft.class_1792;

public class ShopCategory {
	private final String id;
	private final String name;
	private final String iconId;
	private final class_1792 icon;
	private final List<ShopEntry> items;
	/**
	 * These seven overrides use boxed types so that null can stand for "not given". Callers must
	 * check for null before unboxing, or a NullPointerException follows.
	 */
	private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
	private final Long dynamicPricingDecayHalfLifeMinutesOverride;
	private final Double dynamicPricingMinMultiplierOverride;
	private final Double dynamicPricingMaxMultiplierOverride;
	private final Double dynamicPricingDefaultPressureChangeOverride;
	private final Integer dynamicPricingHistoryMaxSamplesOverride;
	private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;
	
	public ShopCategory(String id, String name, String iconId, class_1792 icon, List<ShopEntry> items) {
		// Delegates to the full constructor with null for all seven overrides, so a category built
		// this way reports no override through any getter.
		this(id, name, iconId, icon, items, null, null, null, null, null, null, null);
	}

	public ShopCategory(String id,
			String name,
			String iconId,
			class_1792 icon,
			List<ShopEntry> items,
			Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
			Long dynamicPricingDecayHalfLifeMinutesOverride,
			Double dynamicPricingMinMultiplierOverride,
			Double dynamicPricingMaxMultiplierOverride,
			Double dynamicPricingDefaultPressureChangeOverride,
			Integer dynamicPricingHistoryMaxSamplesOverride,
			Long dynamicPricingHistoryMinSampleIntervalMinutesOverride) {
		this.id = id;
		this.name = name;
		this.iconId = iconId;
		this.icon = icon;
		// List.copyOf throws NullPointerException when items is null or holds a null element. It
		// returns an unmodifiable list, so later changes to the caller's list do not show up here.
		this.items = List.copyOf(items);
		this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
		this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
		this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
		this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
		this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
		this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
		this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconId() {
		return iconId;
	}

	public class_1792 getIcon() {
		return icon;
	}

	/**
	 * Returns the unmodifiable copy made in the constructor, so calling add, remove or set on it
	 * throws UnsupportedOperationException.
	 */
	public List<ShopEntry> getItems() {
		return items;
	}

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
