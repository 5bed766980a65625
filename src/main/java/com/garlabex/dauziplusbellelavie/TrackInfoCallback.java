/*
 * Receives a finished track info load and clears the activity's pending task and item. It then
 * swaps the progress dialog for the track info dialog, filling artist, album and year from the
 * result and taking title and description from the item.
 */
package com.garlabex.dauziplusbellelavie;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio624539 activity;
    final AudioItem item;

	TrackInfoCallback(final Audio624539 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfoLoaded(final TrackInfo ti) {
        // The load is over, so the task state is cleared at once.
        activity.infoTask = null;
        activity.pendingItem = null;
    	activity.removeDialog(Audio624539.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with blanks; a non-null result's fields are copied
    	// as they are.
    	if (ti != null) {
	        activity.trackInfoArtist = ti.artist;
	        activity.trackInfoAlbum = ti.album;
	        activity.trackInfoYear = ti.year;
    	} else {
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
    	}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(Audio624539.DIALOG_SHOW_TRACK_INFO);
    }	
}
