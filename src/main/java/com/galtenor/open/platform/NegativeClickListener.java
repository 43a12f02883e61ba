/*
 * View click listener that forwards a tap to the owning DialogBuilder's negative listener, passing
 * the item as the dialog and BUTTON_NEGATIVE.
 */
package com.galtenor.open.platform;

import android.app.Dialog;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener
{

	final DialogBuilder owner;
	final DialogItem item;
	
	NegativeClickListener(DialogBuilder _owner, DialogItem _item)
	{
		owner=_owner;
		item = _item;
	}
	
	@Override
	public void onClick(View view)
	{
		owner.negativeListener.onClick(item, Dialog.BUTTON_NEGATIVE);
	}

}
