/*
 * Reports screen power changes to one listener. startObserver stores the listener and registers a
 * single receiver for screen-on, screen-off and user-present broadcasts. It then reports the
 * current state at once by asking PowerManager whether the device is interactive. The receiver
 * forwards each matching broadcast to the stored listener, so it relies on startObserver having
 * set one.
 */
package com.zenvorio.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Tells its listener when the screen goes on or off and when the user unlocks it; on start it tells
 * the current screen state at once.
 */
public class ScreenObserver {

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}

	private final Context m_Context;
	/**
	 * Set only in startObserver and read by the receiver, so it stays null until then.
	 */
	private ScreenStateListener m_Listener;

	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				m_Listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				m_Listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				m_Listener.onUserPresent();
			}
		}
	};

	public ScreenObserver(Context context) {
		m_Context = context;
	}

	public void startObserver(ScreenStateListener listener) {
		m_Listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		m_Context.registerReceiver(m_Receiver, filter);

		PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
		if (pm.isInteractive()) {
			m_Listener.onScreenOn();
		} else {
			m_Listener.onScreenOff();
		}
	}
}
