package com.garlabex.dauziplusbellelavie;

/**
 * Forwards lookup results for one item to the activity.
 */
final class AudioErrorCallback implements HtmlLoader.ResultListener {

	final Audio624539 activity;
	final AudioItem item;

	AudioErrorCallback(final Audio624539 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		activity.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(final String uri, final int errorKind) {
		// Only error kinds ERROR_HTTP and ERROR_NOT_SHOUTCAST keep the URI. Other kinds are dropped.
		if (errorKind == HtmlLoader.ERROR_HTTP || errorKind == HtmlLoader.ERROR_NOT_SHOUTCAST) {
			activity.lastBadHtml = uri;
		}
	}
}
