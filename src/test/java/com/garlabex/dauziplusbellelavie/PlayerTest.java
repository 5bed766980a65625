/*
 * Tests the player end to end through the real Audio624538 and Audio624539 screens and the single
 * AudioService from Phone. The tests cover tapping rows, buttons, context and options entries,
 * shuffle and repeat, seeking, playback errors, auto-play extras, and a download that finishes
 * after its screen is gone. Each test opens a screen, acts, waits with the await helpers and
 * advances playback time with idle(); the media shadow reports every track as TRACK_MILLIS long.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player, through the real screens and the one AudioService they bind. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PlayerScreens
{
    @Test
    public void tappingRowPlaysItAndControlsFollowTheService() throws Exception
    {
        open(Audio624538.class, null);
        tapRow(1);
        await(AudioService.PlayState.Playing);
        assertEquals("Tone B", text(R.id.track_title));
        // Both follow from TRACK_MILLIS: 3000 ms shows as 0:03 and becomes the seek bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Playing", rowText(1, R.id.row_status));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        // 1000 ms of looper time puts progress in 1000..1099, matching the 0:01 label.
        assertTrue(seekBar().getProgress() >= 1000 && seekBar().getProgress() < 1100);

        click(R.id.pause);
        await(AudioService.PlayState.Paused);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("Paused", rowText(1, R.id.row_status));
        idle(500);
        // While paused, the current time blinks: it is hidden at 500 ms and shown again at 1000
        // ms.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void playPauseAndStopFromButtonsMenuAndRowEntries() throws Exception
    {
        open(Audio624538.class, null);
        tapRow(0);
        await(AudioService.PlayState.Playing);
        // While its track plays, the row's menu has no Play entry.
        assertNull(rowEntry(0, PlaylistAdapter.GROUP_PLAY));
        select(rowEntry(0, PlaylistAdapter.GROUP_PAUSE));
        await(AudioService.PlayState.Paused);
        select(rowEntry(0, PlaylistAdapter.GROUP_RESUME));
        await(AudioService.PlayState.Playing);
        select(rowEntry(0, PlaylistAdapter.GROUP_STOP));
        await(AudioService.PlayState.Stopped);
        assertEquals("No track", text(R.id.track_title));

        select(rowEntry(1, PlaylistAdapter.GROUP_PLAY));
        await(AudioService.PlayState.Playing);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.pause);
        await(AudioService.PlayState.Paused);
        click(R.id.play);
        await(AudioService.PlayState.Playing);
        assertEquals("Tone B", service.getNowPlayingText());

        option(R.id.stop);
        await(AudioService.PlayState.Stopped);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping from the options menu also resets the clock to 0:00, shows Play again and
        // leaves no current item.
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextPreviousAndTrackEndFollowShuffleAndRepeat() throws Exception
    {
        open(Audio624538.class, null);
        tapRow(0);
        await(AudioService.PlayState.Playing);
        click(R.id.next);
        awaitPlaying("Tone B");
        click(R.id.prev);
        awaitPlaying("Tone A");

        click(R.id.indicator_repeat); // OFF -> ONE_TRACK
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        idle(Phone.TRACK_MILLIS);
        awaitPlaying("Tone A");
        // ONE_TRACK restarts Tone A when it ends, so its position is under 500 ms just after.
        assertTrue(service.getCurrentPosition() < 500);

        click(R.id.indicator_repeat); // ALL_TRACKS
        click(R.id.indicator_repeat); // OFF
        click(R.id.next);
        awaitPlaying("Tone B");
        click(R.id.indicator_shuffle); // play order: Tone B, then Tone A
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        idle(Phone.TRACK_MILLIS);
        awaitPlaying("Tone A");
        idle(Phone.TRACK_MILLIS);
        // Repeat is OFF, so playback stops after the last track of the shuffled order.
        await(AudioService.PlayState.Stopped);
    }

    @Test
    public void draggingSeekBarSeeksAndPlaybackErrorShowsOnTitle() throws Exception
    {
        // The exception is registered before the screen opens and keyed by the asset's DataSource,
        // so opening tone_b.ogg throws it.
        ShadowMediaPlayer.addException(assetSource(TONES + "tone_b.ogg"), new IOException("cannot decode"));
        open(Audio624538.class, null);
        tapRow(0);
        await(AudioService.PlayState.Playing);
        drag(seekBar(), 2f / 3);
        int position = service.getCurrentPosition();
        // 2/3 of 3000 ms is 2000; the ±100 ms window allows for rounding of the touch position.
        assertTrue("position " + position, position >= 1900 && position <= 2100);
        assertEquals("0:02", text(R.id.time_current));
        idle(1000); // the rest of Tone A, then Tone B fails to open
        await(AudioService.PlayState.Stopped);
        // The failure shows as text on the title and leaves the player stopped.
        assertEquals("Unable to play Tone B", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception
    {
        // Its playlist is there before the service is bound.
        ActivityController<Audio624538> tones = open(Audio624538.class, new Intent().putExtra("AutoPlayTrack", 1));
        awaitPlaying("Tone B");
        assertEquals("Tone B", text(R.id.track_title));
        option(R.id.stop);
        await(AudioService.PlayState.Stopped);
        // Consumed: a later connection does not start it again.
        tones.stop().start();
        Phone.settle(300, () -> false);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());

        // Its playlist comes after the service is bound (loaded, expanded from the feed).
        Phone.startMediaServer();
        // Audio624539's list comes from the feed at localhost:8080, so that server must be running
        // before the screen opens.
        open(Audio624539.class, new Intent().putExtra("AutoPlayTrack", 2));
        awaitPlaying("Episode 2");
        assertEquals("Episode 2", text(R.id.track_title));
    }

    @Test
    public void finishedDownloadPlaysTrackOfItsPlaylistAfterTheScreenIsGone() throws Exception
    {
        Phone.startMediaServer();
        // The player holds the other screen's list.
        open(Audio624538.class, null);
        tapRow(0);
        await(AudioService.PlayState.Playing);
        ActivityController<Audio624539> podcasts = open(Audio624539.class, null);
        // The expanded list reaches four rows; the wait is up to 30 s because the feed is fetched
        // over HTTP.
        assertTrue(Phone.settle(30000, () -> list().getAdapter().getItemCount() == 4));
        assertEquals("Episode 1", ((PlaylistAdapter)list().getAdapter()).getItem(1).title);
        select(rowEntry(1, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY));
        // Tears the screen down fully, so only the service can finish the job.
        podcasts.pause().stop().destroy();

        assertTrue(Phone.settle(30000, () -> service.isPlaying() && "Episode 1".equals(service.getNowPlayingText())));
        assertEquals(Audio624539.class.getName(), service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The player switched to the podcast screen's list at row 1 and plays the local file
        // rather than the network copy.
        assertFalse("plays the downloaded copy", service.isStreaming());
    }
}
