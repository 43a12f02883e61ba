/*
 * View click listener that forwards a tap to the owning DialogBuilder's positive listener, passing
 * the item as the dialog and BUTTON_POSITIVE.
 */
package com.galtenor.open.platform;

import android.app.Dialog;
import android.view.View;

final class PositiveClickListener implements View.OnClickListener
{

	final DialogBuilder owner;
	final DialogItem item;
	
	PositiveClickListener(DialogBuilder _owner, DialogItem _item)
	{
		owner = _owner;
		item = _item;
	}
	
	@Override
	public void onClick(View view)
	{
		owner.positiveListener.onClick(item, Dialog.BUTTON_POSITIVE);
	}

}
