/*
 * Click handler that dismisses the dialog and update prompt, then either opens the URL or finishes
 * the activity.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

final class ConditionalFinishListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final boolean hasUrl;
	final String url;
	
	ConditionalFinishListener(NextChapter _activity,boolean _hasUrl,String _url)
	{
		activity = _activity;
		hasUrl = _hasUrl;
		url = _url;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.clearDialog();
		activity.hideUpdatePrompt();
		// The URL opens only when hasUrl is false and url is non-empty; otherwise, a null url
		// included, the activity finishes.
		if(!hasUrl && (url!=null) && (url.length()>0))
			activity.openUrl(url);
		else
			activity.finish();
	}

}
