/*
 * Drives MainActivity under Robolectric as a user would: it launches from the package's launch
 * intent, types a date of birth, drags seek bars and clicks rows, then reads back texts,
 * visibilities and background colours. The static helpers are shared with RHRTest, which imports
 * text and calls launch. Each launch builds a new activity instance, so a second launch in one
 * test shows which inputs outlive the first instance. Dates of birth are set relative to today
 * through born, so the expected heart rates, worked by hand from the age, hold on any run date.
 */
package ro.belvitro.mhrtrainingintensity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checking that the launch intent names MainActivity makes every test fail if the launcher
        // entry points elsewhere, instead of quietly testing another screen.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the views exist and any
        // restored inputs are in place before a test reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Moves a bar as a user's drag does: touch, move, let go. */
    static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // The listener is called around setProgress so that the handlers for touch start and stop
        // run too; a bare setProgress reaches only onProgressChanged, and with fromUser false.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Today, moved back by whole years and then by days. */
    static Calendar born(int yearsAgo, int days) {
        // Years are subtracted before days are added. born(30, -1) is thirty years and one day
        // ago, so the age is 30. born(30, 1) is one day short of thirty years, so the age is 29.
        // born(30, 0) is the thirtieth birthday itself.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -yearsAgo);
        date.add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    /** Types a date of birth and presses GO. */
    static void go(Activity activity, Calendar dob) {
        ((EditText) activity.findViewById(R.id.date_day)).setText(String.valueOf(dob.get(Calendar.DAY_OF_MONTH)));
        ((EditText) activity.findViewById(R.id.date_month)).setText(String.valueOf(dob.get(Calendar.MONTH) + 1));
        ((EditText) activity.findViewById(R.id.date_year)).setText(String.valueOf(dob.get(Calendar.YEAR)));
        // The month was typed as Calendar.MONTH + 1 because Calendar counts months from zero.
        activity.findViewById(R.id.go).performClick();
    }

    static int shown(Activity activity) {
        // Child 0 is the input screen and child 1 the results, as the asserts after launch and
        // after GO show.
        return ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild();
    }

    static int color(View view) {
        // Works only for plain colour backgrounds; any other drawable makes the cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static int border(Activity activity, int row) {
        // A formula row is a LinearLayout, and its first child's background colour marks whether
        // that row is the selected one.
        return color(((LinearLayout) activity.findViewById(row)).getChildAt(0));
    }

    @Test
    public void startShowsInputsWithDefaults() {
        MainActivity activity = launch();
        assertEquals(0, shown(activity));
        // Robolectric gives each test fresh app storage, so no earlier date or slider value
        // carries over from another test.
        assertEquals("", text(activity, R.id.date_day));
        assertEquals("60", text(activity, R.id.rhr_value));
        assertEquals("75", text(activity, R.id.intensity_value));
        assertEquals("80", text(activity, R.id.weight_value));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), color(activity.findViewById(R.id.male)));
    }

    @Test
    public void inputsAreKeptBetweenLaunches() {
        MainActivity first = launch();
        Calendar dob = born(30, -1);
        go(first, dob);
        // Back from the results returns to the input screen, where the gender buttons and bars can
        // be changed.
        first.onBackPressed();
        first.findViewById(R.id.female).performClick();
        drag(first, R.id.rhr_seekbar, 55);
        drag(first, R.id.intensity_seekbar, 85);
        drag(first, R.id.weight_seekbar, 70);

        // A second instance is launched in the same test. Its fields can only show the changed
        // values if the first instance stored them.
        MainActivity next = launch();
        assertEquals(String.valueOf(dob.get(Calendar.YEAR)), text(next, R.id.date_year));
        assertEquals("55", text(next, R.id.rhr_value));
        assertEquals("85", text(next, R.id.intensity_value));
        assertEquals("70", text(next, R.id.weight_value));
        assertEquals(ContextCompat.getColor(next, R.color.colorAccent), color(next.findViewById(R.id.female)));
        assertEquals(ContextCompat.getColor(next, R.color.colorPrimary), color(next.findViewById(R.id.male)));

        // The results are a woman's, from the kept values: 226 - 30, 210 - 15 - 7.7, (196 - 55) * 0.85 + 55.
        next.findViewById(R.id.go).performClick();
        assertEquals("196", text(next, R.id.general_mhr));
        assertEquals("187", text(next, R.id.edwards_mhr));
        // (196 - 55) * 0.85 + 55 is 174.85, and 174 is shown, so the Karvonen target is cut rather
        // than rounded.
        assertEquals("174", text(next, R.id.karvonen_value));
        assertEquals("85%", text(next, R.id.karvonen_percentage));
    }

    @Test
    public void intensityShowsItsZoneWithEachBandsUpperBoundInside() {
        MainActivity activity = launch();
        // Each band's upper bound (60, 70, 80, 90, 100) must still name that band, and the value
        // one above must name the next band.
        int[] intensities = {50, 60, 61, 70, 71, 80, 81, 90, 91, 100};
        String[] zones = {"Recovery", "Recovery", "Endurance", "Endurance", "Aerobic", "Aerobic",
                "Treshold", "Treshold", "Anaerobic", "Anaerobic"};
        TextView detail = activity.findViewById(R.id.intensity_detail);
        for (int i = 0; i < intensities.length; i++) {
            drag(activity, R.id.intensity_seekbar, intensities[i]);
            assertEquals(View.VISIBLE, detail.getVisibility());
            // Only the start of the text is pinned, so the description after the zone name can
            // change freely.
            assertTrue(intensities[i] + ": " + detail.getText(), detail.getText().toString().startsWith(zones[i] + " Zone"));
        }
        // A value of 49 lies below the lowest band, so no zone text is shown at all.
        drag(activity, R.id.intensity_seekbar, 49);
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void goNeedsTheFullDateThenShowsTheResults() {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.date_day)).setText("14");
        ((EditText) activity.findViewById(R.id.date_month)).setText("5");
        ((EditText) activity.findViewById(R.id.date_year)).setText("199");
        // A three-digit year counts as an incomplete date.
        activity.findViewById(R.id.go).performClick();
        assertEquals("Full date of birth is required", ShadowToast.getTextOfLatestToast());
        // The failed GO leaves the input screen in place.
        assertEquals(0, shown(activity));

        go(activity, born(30, -1));
        assertEquals(1, shown(activity));
        // Age 30 and the default man, 60 bpm and 75%: the general maximum is 220 - 30 = 190.
        assertEquals("190", text(activity, R.id.general_mhr));
        assertEquals(" (75%)", text(activity, R.id.general_percentage));
        // 75% of 190 is 142.5: the plain percentage rounds, the Karvonen target 157.5 is cut.
        assertEquals("143", text(activity, R.id.general_mhr_percentage));
        assertEquals("190", text(activity, R.id.edwards_mhr));
        assertEquals("143", text(activity, R.id.edwards_mhr_percentage));
        assertEquals("187", text(activity, R.id.tanaka_mhr));
        // Tanaka gives 208 - 0.7 * 30 = 187, and 75% of 187 is 140.25, shown as 140.
        assertEquals("140", text(activity, R.id.tanaka_mhr_percentage));
        assertEquals("GENERAL", text(activity, R.id.formula_in_use));
        assertEquals("157", text(activity, R.id.karvonen_value));
        assertEquals("75%", text(activity, R.id.karvonen_percentage));
        // GENERAL is the formula in use after GO, and its row carries the accent border.
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), border(activity, R.id.general_wrapper));
    }

    @Test
    public void formulaRowsSelectTheirKarvonenTargetAndHighlight() {
        MainActivity activity = launch();
        go(activity, born(30, -1));
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        int plain = ContextCompat.getColor(activity, R.color.colorPrimaryDark);

        activity.findViewById(R.id.tanaka_wrapper).performClick();
        assertEquals("TANAKA", text(activity, R.id.formula_in_use));
        // (187 - 60) * 0.75 + 60 is 155.25, cut to 155.
        assertEquals("155", text(activity, R.id.karvonen_value));
        assertEquals(accent, border(activity, R.id.tanaka_wrapper));
        // Selecting one row puts the previously selected row back to colorPrimaryDark.
        assertEquals(plain, border(activity, R.id.general_wrapper));

        activity.findViewById(R.id.edwards_wrapper).performClick();
        assertEquals("EDWARDS", text(activity, R.id.formula_in_use));
        // The man's Edwards maximum is also 190 here, so its target matches the general 157.
        assertEquals("157", text(activity, R.id.karvonen_value));
        assertEquals(accent, border(activity, R.id.edwards_wrapper));
        assertEquals(plain, border(activity, R.id.tanaka_wrapper));
    }

    @Test
    public void ageCountsFromTheBirthdayInLeapAndOtherYears() {
        MainActivity activity = launch();
        // Four consecutive ages with days just before, on and after the birthday take in leap and
        // common years, including a birthday in the shifted days near 29 February.
        for (int years = 28; years <= 31; years++) {
            for (int days = -1; days <= 1; days++) {
                go(activity, born(years, days));
                // Only a date one day later than the anniversary leaves the birthday still to
                // come, so the age is one less; on the birthday itself, full years count.
                int age = days > 0 ? years - 1 : years;
                assertEquals(years + " years, " + days + " days", String.valueOf(220 - age), text(activity, R.id.general_mhr));
                // Each loop returns to the input screen so that the next GO starts from the same
                // state.
                activity.onBackPressed();
            }
        }
    }

    @Test
    public void backLeavesTheResultsThenCloses() {
        MainActivity activity = launch();
        go(activity, born(30, 0));
        activity.onBackPressed();
        assertEquals(0, shown(activity));
        // The first back only leaves the results and does not close the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findMyRhrOpensTheMeasureAndKeepsItsResult() {
        MainActivity activity = launch();
        activity.findViewById(R.id.help).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RHR.class.getName(), started.intent.getComponent().getClassName());
        // The measure is started for a result with request code 1.
        assertEquals(1, started.requestCode);

        // The rate comes back as a string extra named restingHeartRate.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("restingHeartRate", "72"));
        assertEquals(72, ((SeekBar) activity.findViewById(R.id.rhr_seekbar)).getProgress());
        // A fresh launch also shows 72, so a received rate is kept like a dragged one.
        assertEquals("72", text(launch(), R.id.rhr_value));
    }

    @Test
    public void sliderPanelHidesAndShows() {
        MainActivity activity = launch();
        View panel = activity.findViewById(R.id.seek);
        activity.findViewById(R.id.hide_seek).performClick();
        // Hiding sets the slider panel to GONE rather than INVISIBLE, so it frees its space.
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.show_seek).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
