/* Stand-in for reyun's TrackingIO analytics (com.reyun.sdk.TrackingIO): it logs each event and sends nothing. */
package com.reyun.sdk;

import android.util.Log;

public class TrackingIO {

	public static void setPaymentStart(String orderId, String channel, String currency, float amount) {
		Log.i("TrackingIO", "paymentStart " + orderId + " " + channel + " " + currency + " " + amount);
	}

	public static void setPayment(String orderId, String channel, String currency, float amount) {
		Log.i("TrackingIO", "payment " + orderId + " " + channel + " " + currency + " " + amount);
	}
}
