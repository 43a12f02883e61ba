/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). UnitySendMessage
 * prints each message the game receives and records it in messages as "object.method(message)".
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public UnityPlayer(ContextWrapper context) {
		super(context);
	}

	public View getView() {
		return this;
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String m = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + m);
		messages.add(m);
	}
}
