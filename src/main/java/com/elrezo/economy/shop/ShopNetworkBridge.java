/*
 * Forwards shop open, refresh and block-config requests for a player to handler functions
 * registered at run time. If no handler is registered, the request is dropped.
 */
package com.elrezo.economy.shop;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

public class ShopNetworkBridge {
	/**
	 * Static fields are shared by every caller. Each setter replaces the earlier handler, and a
	 * null argument turns that call into a no-op.
	 */
	private static BiConsumer<class_3222, ShopSnapshot> openShopFn;
	private static BiConsumer<class_3222, ShopSnapshot> refreshShopFn;
	private static BiConsumer<class_3222, ShopPackets.ShopBlockConfigSnapshotPayload> openShopBlockConfigFn;

	public static void setOpenShopFn(BiConsumer<class_3222, ShopSnapshot> fn) {
		openShopFn = fn;
	}

	/**
	 * Does nothing when no handler has been set. A call made before setOpenShopFn is lost, not
	 * queued.
	 */
	public static void openShop(class_3222 player, ShopSnapshot snapshot) {
		if (openShopFn != null) openShopFn.accept(player, snapshot);
	}

	public static void setRefreshShopFn(BiConsumer<class_3222, ShopSnapshot> fn) {
		refreshShopFn = fn;
	}

	public static void refreshShop(class_3222 player, ShopSnapshot snapshot) {
		if (refreshShopFn != null) refreshShopFn.accept(player, snapshot);
	}

	public static void setOpenShopBlockConfigFn(BiConsumer<class_3222, ShopPackets.ShopBlockConfigSnapshotPayload> fn) {
		openShopBlockConfigFn = fn;
	}

	public static void openShopBlockConfig(class_3222 player, ShopPackets.ShopBlockConfigSnapshotPayload payload) {
		if (openShopBlockConfigFn != null) openShopBlockConfigFn.accept(player, payload);
	}
}
