/*
 * Dialog key listener that consumes only the search key, so the dialog ignores it while every
 * other key is handled normally.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class MenuKeyBlockListener implements DialogInterface.OnKeyListener
{

	final NextChapter activity;

	MenuKeyBlockListener(NextChapter _activity)
	{
		activity = _activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_SEARCH;
	}

}
