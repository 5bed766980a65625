/*
 * Runnable for a failed track info lookup: it closes the progress dialog, drops the pending item
 * and shows a long error toast.
 */
package com.garlabex.dauziplusbellelavie;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio624539 activity;
	TrackInfoErrorRunnable(final Audio624539 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(Audio624539.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
