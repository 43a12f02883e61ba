/*
 * Follows the download of one component. downloadReceiver takes the starter's broadcast and then
 * either asks about an update or starts a DownloadPollThread. Afterwards it turns progress and
 * error broadcasts for the same game id into bar updates, status text and dialogs. At most one
 * dialog is kept in dialog and one thread in pollThread, and each new one replaces the old.
 * downloadStopped becomes true when a stop dialog appears, the download reaches 100 or the
 * activity exits, and false only in startTask.
 */
package com.galtenor.open.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.open.ComponentConfig;
import com.galtenor.open.EnvironmentCheck;
import com.galtenor.open.GameUtil;

/**
 * The component download screen. Its starter broadcasts <package>.action.NextChapter.Download
 * with the component ("detail", "localDetail", "dlType", "mainActivity"); it then follows the
 * download through DownloadComponentService's progress and error broadcasts.
 */
public class NextChapter extends Activity
{

	private static final String TAG = "PlatformService NextChapter";

	ComponentConfig detail;
	ComponentConfig nextDetail;
	boolean fromGame;
	boolean downloadStopped;
	int progress;
	ProgressBar progressBar;
	Handler handler;
	String statusText;
	Runnable statusRunnable;
	TextView statusView;
	String mainActivity;
	Dialog dialog;
	Thread pollThread;
	AppStateReceiver appStateReceiver;

	final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d(TAG, "onReceive action = " + action);
			// dlType "update" asks first through showUpdatePrompt. Any other value starts the
			// download at once.
			if (action.equals(getPackageName() + ".action.NextChapter.Download"))
			{
				detail = (ComponentConfig) intent.getSerializableExtra("detail");
				nextDetail = (ComponentConfig) intent.getSerializableExtra("localDetail");
				mainActivity = intent.getStringExtra("mainActivity");
				if ("update".equals(intent.getStringExtra("dlType")))
					showUpdatePrompt(detail);
				else
					startTask(detail);
			} else if (detail != null && detail.gameId.equals(intent.getStringExtra("gameid")))
			{
				// Until detail is set, progress and error broadcasts are dropped. After that, any
				// matching action other than the progress one is treated as an error.
				if (action.equals("com.galtenor.open.action.downloadcomponent.progress"))
					onProgress(intent.getIntExtra("progress", 0));
				else
					showErrorDialog(intent.getStringExtra("error"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameUtil.getIntance().setContext(getApplicationContext());
		// The layout and view ids are looked up by name at run time. getIdentifier returns 0 for a
		// name that doesn't exist.
		setContentView(getResources().getIdentifier("lebian_next_chapter", "layout", getPackageName()));
		progressBar = (ProgressBar) findViewById(getResources().getIdentifier("lebian_dl_progress", "id", getPackageName()));
		statusView = (TextView) findViewById(getResources().getIdentifier("lebian_dl_status", "id", getPackageName()));
		fromGame = getIntent().getBooleanExtra("gameRunning", false);
		handler = new ProgressHandler(this);
		// The runnable reads statusText when it runs, not when it is posted, so callers set the
		// text and then post this.
		statusRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				statusView.setText(statusText);
			}
		};
		IntentFilter filter = new IntentFilter(getPackageName() + ".action.NextChapter.Download");
		filter.addAction("com.galtenor.open.action.downloadcomponent.progress");
		filter.addAction(getPackageName() + "com.galtenor.open.downloadcomponent.error");
		registerReceiver(downloadReceiver, filter);
		appStateReceiver = new AppStateReceiver(this);
		registerReceiver(appStateReceiver, new IntentFilter("com.galtenor.open.action.appstate"));
	}

	@Override
	protected void onDestroy()
	{
		// Releasing first stops the pending status update and interrupts the thread before the
		// receivers are removed. Dismissing the dialog keeps its window from outliving the
		// activity.
		releaseOnExit();
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(appStateReceiver);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		DialogBuilder builder = new DialogBuilder(this);
		builder.title = string("lebian_exit_dialog_titile");
		builder.setPositiveButton(string("lebian_exit_dialog_yes"), new ExitClickListener(this));
		// showDialog makes every dialog non-cancelable, so cancelable must be set back to true
		// after it returns. Of the dialogs shown here, this exit prompt is the only one the back
		// key can cancel.
		showDialog(builder, new BackKeyBlockListener(this));
		dialog.setCancelable(true);
	}

	private String string(String name)
	{
		// An unknown name gives id 0, and getString then throws Resources.NotFoundException.
		return getResources().getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	private void showDialog(DialogBuilder builder, DialogInterface.OnKeyListener keyListener)
	{
		// Dismissing the old dialog keeps at most one prompt on screen. While the activity is
		// finishing, the new dialog is kept but not shown.
		if (dialog != null)
			dialog.dismiss();
		dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);
		if (!isFinishing())
			dialog.show();
	}

	void showUpdatePrompt(ComponentConfig task)
	{
		// With forceUpdate "1", the check box is left out and both button texts and the positive
		// listener change.
		boolean force = "1".equals(task.forceUpdate);
		DialogBuilder builder = new DialogBuilder(this);
		builder.title = string("lebian_hint");
		// The size is divided by 1024*1024 for the format argument: 52428800 bytes gives 50.0.
		builder.message = String.format(string(EnvironmentCheck.isWifiAvailable() ? "lebian_dl_update_wifi"
				: "lebian_dl_update_without_wifi"), (float) task.size / (1024 * 1024));
		if (!force)
			builder.setCheckListener(string("lebian_next_no_prompt"), new GameUpdatePromptCheckListener(this));
		builder.setPositiveButton(string(force ? "lebian_exit_dialog_yes" : "lebian_download_background"),
				force ? new UpdateSkipListener(this, task) : new UpdateDismissListener(this, task));
		builder.setNegativeButton(string(force ? "lebian_quit_game" : "lebian_no_update"),
				new UpdateNextListener(this, task));
		showDialog(builder, new SearchKeyBlockListener(this));
	}

	// Asked when the download stopped unfinished or would wait for Wi-Fi; resuming allows mobile data.
	void showUnfinishedDlDialog()
	{
		downloadStopped = true;
		DialogBuilder builder = new DialogBuilder(this);
		builder.title = string("lebian_hint");
		builder.message = string("lebian_dl_unfinished");
		builder.setPositiveButton(string("lebian_dl_resume"), new DownloadResumeListener(this));
		builder.setNegativeButton(string(fromGame ? "lebian_quit_game" : "lebian_button_cancel"),
				new FinishDialogListener(this));
		showDialog(builder, new MenuKeyBlockListener(this));
	}

	void showErrorDialog(String error)
	{
		downloadStopped = true;
		// With a forced update, the negative button quits through ForceUpdateDismissListener
		// instead of the cancelling FinishOrRetryListener.
		boolean force = "1".equals(detail.forceUpdate);
		DialogBuilder builder = new DialogBuilder(this);
		builder.title = string("lebian_error");
		builder.message = error;
		builder.setPositiveButton(string("lebian_dl_retry"), new FinishOrRetryListener(this, false, detail));
		builder.setNegativeButton(string(force ? "lebian_quit_game" : "lebian_button_cancel"),
				force ? new ForceUpdateDismissListener(this) : new FinishOrRetryListener(this, true, detail));
		showDialog(builder, new CallKeyBlockListener(this));
	}

	void onProgress(int value)
	{
		// -2: the download was cancelled before it finished.
		if (value == -2)
		{
			showUnfinishedDlDialog();
			return;
		}
		progress = value;
		handler.sendEmptyMessage(65537);
		// For a value of 42, the text is the lebian_download_progress string followed by "42%".
		statusText = string("lebian_download_progress") + value + "%";
		handler.post(statusRunnable);
		// At 100, the main activity named by the start broadcast is launched if one was given, and
		// then FinishRunnable is posted to handler.
		if (value == 100)
		{
			downloadStopped = true;
			if (mainActivity != null)
				startActivity(new Intent().setClassName(this, mainActivity));
			handler.post(new FinishRunnable(this));
		}
	}

	void clearDialog()
	{
		dialog = null;
	}

	// The download goes on in the background.
	void hideUpdatePrompt()
	{
		moveTaskToBack(true);
	}

	void openUrl(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	void releaseOnExit()
	{
		downloadStopped = true;
		// The thread is interrupted but not joined, so it may still run briefly after this
		// returns.
		if (pollThread != null)
			pollThread.interrupt();
		handler.removeCallbacks(statusRunnable);
	}

	void exitGame()
	{
		GameUtil.getIntance().killGameProcesses(this);
	}

	void cancelProgress()
	{
		progress = 0;
		progressBar.setProgress(0);
	}

	void startTask(ComponentConfig task)
	{
		detail = task;
		downloadStopped = false;
		statusText = string("lebian_dl_status_connecting");
		handler.post(statusRunnable);
		downloadComponent(task);
	}

	void downloadComponent(ComponentConfig task)
	{
		// DownloadPollThread sends only on Wi-Fi or, with flag bit 4, on mobile data: ask first.
		if (!EnvironmentCheck.isWifiAvailable() && (task.flag & 4) == 0)
		{
			showUnfinishedDlDialog();
			return;
		}
		// The old thread is interrupted before its reference is overwritten, so it can't go on
		// unreachable from releaseOnExit.
		if (pollThread != null)
			pollThread.interrupt();
		pollThread = new DownloadPollThread(this, task);
		pollThread.start();
	}
}
