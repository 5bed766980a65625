/*
 * Runnable that shows track info built only from the item: the title and description are filled
 * in, artist, album, year and shoutcast are blanked, and the progress dialog is replaced by the
 * track info dialog.
 */
package com.garlabex.dauziplusbellelavie;

final class ResetTrackRunnable implements Runnable {

	final Audio624539 activity;
	final AudioItem item;

	ResetTrackRunnable(final Audio624539 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	activity.removeDialog(Audio624539.DIALOG_GETTING_TRACK_INFO);
        // After clearing, each shown field is set explicitly, so no value from an earlier item
        // remains.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(Audio624539.DIALOG_SHOW_TRACK_INFO);
	}
}
