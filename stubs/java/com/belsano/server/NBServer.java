/*
 * Stand-in for NB's server (sign-in and orders), which can't be had here; it replaces the server
 * that com.belsano.main.NB calls. Every answer is computed from NB's input: the uid from the
 * channel's openid, a fresh token per sign-in, order ids in sequence, the amount in cents. An order
 * is settled by NB itself only from a user's NB coins, and nobody holds any unless a test's own
 * call gives them (setCoins).
 */
package com.belsano.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NBServer {

	private static final Map<String, String> sSessions = new HashMap<String, String>();
	private static final Map<String, Long> sCoins = new HashMap<String, Long>();
	private static int sOrderSeq = 0;

	private NBServer() {
	}

	/** Returns "uid" and "token", or null without an openid. */
	public static synchronized Map<String, String> signIn(int gameId, String pfid, String openid) {
		if (openid == null || openid.isEmpty()) {
			return null;
		}
		String uid = pfid + "_" + openid;
		String token = UUID.randomUUID().toString().replace("-", "");
		sSessions.put(token, uid);
		Map<String, String> session = new HashMap<String, String>();
		session.put("uid", uid);
		session.put("token", token);
		return session;
	}

	public static synchronized void signOut(String token) {
		sSessions.remove(token);
	}

	/**
	 * Creates the order of a signed-in user: "sdkOrderId", "sdkGoodsId", "sdkOrderAmount" (cents)
	 * and "settled" = "1" when the user's NB coins paid it. Null for an unknown token, no cp order
	 * id or an amount below 1 yuan.
	 */
	public static synchronized Map<String, String> createOrder(int gameId, String token,
			String cpOrderId, String goodsId, int amountYuan) {
		String uid = token == null ? null : sSessions.get(token);
		if (uid == null || cpOrderId == null || cpOrderId.isEmpty() || amountYuan < 1) {
			return null;
		}
		long cents = amountYuan * 100L;
		Map<String, String> order = new HashMap<String, String>();
		order.put("sdkOrderId", gameId + "_" + (++sOrderSeq));
		order.put("sdkGoodsId", goodsId);
		order.put("sdkOrderAmount", String.valueOf(cents));
		Long coins = sCoins.get(uid);
		if (coins != null && coins >= cents) {
			sCoins.put(uid, coins - cents);
			order.put("settled", "1");
		}
		return order;
	}

	/** A test's own call: the NB coins (in cents) that the user uid holds. */
	public static synchronized void setCoins(String uid, long cents) {
		sCoins.put(uid, cents);
	}
}
