/*
 * Tests the RHR measure opened from MainActivity's help control. Begin switches to the tapping
 * screen, taps are counted during a 15-second countdown, and the rate shown is the tap count times
 * four: 18 gives 72, 10 gives 40 and 5 gives 20. openFromHelp runs before each test and stores the
 * caller, the intent it started, the controller and the RHR instance in fields, so each test
 * starts with a new measure. Time moves only when wait advances the main looper, so the countdown,
 * the end cue's audio focus and its release are each checked at exact moments.
 */
package ro.belvitro.mhrtrainingintensity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.belvitro.mhrtrainingintensity.MainActivityTest.text;

@RunWith(RobolectricTestRunner.class)
public class RHRTest {

    MainActivity main;
    /**
     * The very intent MainActivity started. Handing it back to receiveResult matches the result to
     * that request.
     */
    Intent help;
    /**
     * Kept so that a test can recreate the activity as a rotation would.
     */
    ActivityController<RHR> controller;
    RHR rhr;

    /** Opens the measure from the app's start, as the help control does. */
    @Before
    public void openFromHelp() {
        // The host's part: Robolectric's player plays a file only once it is told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        main = MainActivityTest.launch();
        main.findViewById(R.id.help).performClick();
        help = shadowOf(main).getNextStartedActivityForResult().intent;
        // RHR is built from the started intent, so anything MainActivity put in it reaches the
        // measure.
        controller = Robolectric.buildActivity(RHR.class, help).setup();
        rhr = controller.get();
    }

    void tap(int times) {
        for (int i = 0; i < times; i++) {
            rhr.findViewById(R.id.tap_receiver).performClick();
        }
    }

    static void wait(int millis) {
        // idleFor moves the looper's clock forward and runs each message due within that time;
        // wait(0) runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int shown() {
        return ((ViewSwitcher) rhr.findViewById(R.id.view_switcher)).getDisplayedChild();
    }

    int visibility(int id) {
        return rhr.findViewById(id).getVisibility();
    }

    ShadowAudioManager audio() {
        return shadowOf((AudioManager) rhr.getSystemService(Context.AUDIO_SERVICE));
    }

    /** Begins and taps the given times over the 15 s, then lets the countdown end. */
    void measure(int taps) {
        rhr.findViewById(R.id.begin).performClick();
        tap(taps);
        // 15 s after Begin at the current clock time, so the countdown has always ended when this
        // returns.
        wait(15000);
    }

    @Test
    public void measureCountsTapsFor15SecondsAndCuesTheEnd() {
        assertEquals(0, shown());
        rhr.findViewById(R.id.begin).performClick();
        assertEquals(1, shown());

        tap(1);
        // Posted work is run with no time passing. After the first tap, the get-ready text is
        // gone, the count is shown and the seconds read 14.
        wait(0);
        assertEquals(View.GONE, visibility(R.id.get_ready));
        assertEquals(View.VISIBLE, visibility(R.id.tap_count));
        assertEquals("14", text(rhr, R.id.seconds));
        wait(7000);
        assertEquals("7", text(rhr, R.id.seconds));
        tap(17);
        // 1 + 17 taps.
        assertEquals("18", text(rhr, R.id.tap_count));
        wait(8000);

        assertEquals("0", text(rhr, R.id.seconds));
        // 18 taps in 15 s make 72 per minute.
        assertEquals("72", text(rhr, R.id.your_rhr));
        assertEquals(View.GONE, visibility(R.id.tapping_visual));
        assertEquals(View.VISIBLE, visibility(R.id.tapping_finished));
        tap(1);
        // A tap after the end leaves the count unchanged.
        assertEquals("18", text(rhr, R.id.tap_count));

        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        // Focus is still held while the cue plays.
        assertNull(audio().getLastAbandonedAudioFocusListener());
        // 600 ms is past the 500 ms length that openFromHelp gives every media file, so the cue
        // has completed.
        wait(600);
        // The cue has played to its end: the player is released and the focus given back.
        assertSame(focus.listener, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void restartMeasuresAgainFromZero() {
        measure(10);
        // 10 taps make 40.
        assertEquals("40", text(rhr, R.id.your_rhr));
        // Losing the focus while the cue plays releases the player too.
        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertNull(audio().getLastAbandonedAudioFocusListener());
        // Losing focus is simulated by calling the stored listener directly.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(focus.listener, audio().getLastAbandonedAudioFocusListener());

        rhr.findViewById(R.id.restart).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.get_ready));
        assertEquals(View.GONE, visibility(R.id.tapping_finished));
        tap(5);
        assertEquals("5", text(rhr, R.id.tap_count));
        wait(15000);
        // 5 taps give 20, not (10 + 5) * 4, so restart clears the earlier count.
        assertEquals("20", text(rhr, R.id.your_rhr));
    }

    @Test
    public void useHandsTheRhrBackToTheInputs() {
        measure(18);
        rhr.findViewById(R.id.use_rhr).performClick();
        assertTrue(rhr.isFinishing());
        // Use closes the measure with RESULT_OK, and the rate is a string extra.
        assertEquals(Activity.RESULT_OK, shadowOf(rhr).getResultCode());
        Intent result = shadowOf(rhr).getResultIntent();
        assertEquals("72", result.getStringExtra("restingHeartRate"));

        // The result is delivered to MainActivity as Android would, under the original request.
        shadowOf(main).receiveResult(help, shadowOf(rhr).getResultCode(), result);
        assertEquals("72", text(main, R.id.rhr_value));
    }

    @Test
    public void backCancelsTheCountdownThenCloses() {
        rhr.findViewById(R.id.begin).performClick();
        tap(3);
        wait(5000);
        rhr.onBackPressed();
        // Back during the countdown returns to the start screen and resets the tap views.
        assertEquals(0, shown());
        assertEquals(View.GONE, visibility(R.id.tap_count));
        assertEquals(View.VISIBLE, visibility(R.id.get_ready));
        wait(15000);
        // No end screen appears after the full time, so back also stopped the countdown.
        assertEquals(View.GONE, visibility(R.id.tapping_finished));

        rhr.findViewById(R.id.begin).performClick();
        tap(1);
        assertEquals("1", text(rhr, R.id.tap_count));
        rhr.onBackPressed();
        rhr.onBackPressed();
        // From the tapping screen, a first back returns to the start screen and a second back
        // closes the activity.
        assertTrue(rhr.isFinishing());
    }

    @Test
    public void turningThePhoneMidCountEndsTheOldCountdown() {
        rhr.findViewById(R.id.begin).performClick();
        tap(2);
        // Recreating the activity with a count running stands in for a rotation.
        controller.recreate();
        wait(15000);
        assertEquals(View.GONE, visibility(R.id.tapping_finished));
        // The old countdown never reached its end: no finished screen is shown and no audio focus
        // was requested for the cue.
        assertNull(audio().getLastAudioFocusRequest());
    }
}
