/*
 * Lays out a vertical column in the constructor: the message, an optional check box, then a row of
 * buttons, all taken from a DialogBuilder's fields. Each button's click goes to a listener that
 * holds both the builder and this dialog.
 */
package com.galtenor.open.platform;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialog that DialogBuilder creates; its buttons hand it to the builder's listeners.
 * Its views carry the ids android.R.id.message, checkbox, button1 (positive) and button2 (negative).
 */
final class DialogItem extends Dialog
{

	DialogItem(DialogBuilder builder)
	{
		super(builder.context);
		Context context = builder.context;
		setTitle(builder.title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts sixteen density-independent pixels to pixels and truncates: density 1.5 gives
		// 24 and density 2.0 gives 32.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		// The message view is added even when builder.message is null, and then it shows no text.
		message.setText(builder.message);
		layout.addView(message);
		if (builder.checkText != null)
		{
			CheckBox check = new CheckBox(context);
			check.setId(android.R.id.checkbox);
			check.setText(builder.checkText);
			check.setOnCheckedChangeListener(builder.checkListener);
			layout.addView(check);
		}
		LinearLayout buttons = new LinearLayout(context);
		// A button is created only when its listener is set, so text without a listener adds
		// nothing. The negative button is added first, so it comes before the positive one in the
		// row.
		if (builder.negativeListener != null)
		{
			Button negative = new Button(context);
			negative.setId(android.R.id.button2);
			negative.setText(builder.negativeText);
			negative.setOnClickListener(new NegativeClickListener(builder, this));
			buttons.addView(negative);
		}
		if (builder.positiveListener != null)
		{
			Button positive = new Button(context);
			positive.setId(android.R.id.button1);
			positive.setText(builder.positiveText);
			positive.setOnClickListener(new PositiveClickListener(builder, this));
			buttons.addView(positive);
		}
		layout.addView(buttons);
		setContentView(layout);
	}
}
