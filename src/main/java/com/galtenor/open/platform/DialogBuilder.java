/*
 * Collects a prompt dialog's parts in fields and passes itself to DialogItem, which reads those
 * fields while it builds its views. Title and message are assigned directly. The setters return
 * the builder so calls can be chained before create.
 */
package com.galtenor.open.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

/**
 * Builds the launcher's prompt dialogs: a title, a message, an optional check box and a positive
 * and a negative button.
 */
public final class DialogBuilder
{

	final Context context;
	public String title;
	public String message;
	String checkText;
	CompoundButton.OnCheckedChangeListener checkListener;
	String positiveText;
	String negativeText;
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;

	public DialogBuilder(Context context)
	{
		this.context = context;
	}

	/**
	 * The text and the listener are stored as a pair. DialogItem adds the check box only when the
	 * text is non-null.
	 */
	public DialogBuilder setCheckListener(String text, CompoundButton.OnCheckedChangeListener listener)
	{
		checkText = text;
		checkListener = listener;
		return this;
	}

	public DialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener)
	{
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	public DialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener)
	{
		negativeText = text;
		negativeListener = listener;
		return this;
	}

	public Dialog create()
	{
		return new DialogItem(this);
	}
}
