/*
 * Checks the player's basic rules through the real screens: how milliseconds become a clock
 * string, how play requests with no current track or an out-of-range index are handled, and what
 * happens at the end of the list under each repeat mode.
 */
package com.garlabex.dauziplusbellelavie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerScreens
{
    @Test
    public void timeFormat()
    {
        // Negative and sub-second values both give 0:00, and an hour field appears only from
        // 3600000 ms; for example 3723000 ms = 1 h 2 min 3 s gives 1:02:03.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void playForNoTrackStartsFirstAndOutOfRangeIndexIsIgnored() throws Exception
    {
        open(Audio624538.class, new Intent().putExtra("AutoPlayTrack", 5));
        // AutoPlayTrack 5 lies past the list, so after 300 ms of settling nothing plays.
        Phone.settle(300, () -> false);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        click(R.id.play); // no current track: TRACK_INDEX -1
        awaitPlaying("Tone A");

        // A started ACTION_PLAY with index 2, also past the last row, leaves Tone A playing at
        // index 0.
        RuntimeEnvironment.getApplication().startService(new Intent(AudioService.ACTION_PLAY, null,
                RuntimeEnvironment.getApplication(), AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        Phone.settle(300, () -> false);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausedTrackResumesWhereItWas() throws Exception
    {
        open(Audio624538.class, null);
        tapRow(0);
        await(AudioService.PlayState.Playing);
        // idle() moves the looper clock 1200 ms while playing. The 2000 ms spent paused add
        // nothing, so playback resumes between 1200 and 1299 ms.
        idle(1200);
        click(R.id.pause);
        await(AudioService.PlayState.Paused);
        idle(2000);
        click(R.id.play);
        await(AudioService.PlayState.Playing);
        int position = service.getCurrentPosition();
        assertTrue("position " + position, position >= 1200 && position < 1300);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("Tone A", service.getNowPlayingText());
    }

    @Test
    public void endOfListWrapsWithRepeatAllAndStopsWithRepeatOff() throws Exception
    {
        open(Audio624538.class, null);
        tapRow(1);
        await(AudioService.PlayState.Playing);
        click(R.id.indicator_repeat); // ONE_TRACK
        click(R.id.indicator_repeat); // ALL_TRACKS
        // Tone B, the last row, runs out after TRACK_MILLIS, and ALL_TRACKS wraps to row 0.
        idle(Phone.TRACK_MILLIS);
        awaitPlaying("Tone A");

        click(R.id.indicator_repeat); // OFF
        click(R.id.next);
        awaitPlaying("Tone B");
        idle(Phone.TRACK_MILLIS);
        await(AudioService.PlayState.Stopped);
        assertEquals("No track", text(R.id.track_title));
        // With repeat off, the end of the list stops playback but the index stays on the last
        // track played.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
