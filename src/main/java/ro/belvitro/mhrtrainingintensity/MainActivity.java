/*
 * Collects resting heart rate, target intensity, weight, sex and date of birth on a first screen,
 * then shows heart-rate targets from three maximum-heart-rate formulas on a second screen. Values
 * are kept in the private "MyPref" preferences. Each seek bar mirrors its progress into a field
 * and label while moving, and writes the preference only when the touch ends. The formulas read
 * the preferences rather than the fields, so a value counts only once stored. The go button stores
 * the date, fills both result areas, highlights the first formula tab and slides the ViewSwitcher
 * forward; back slides it again.
 */
package ro.belvitro.mhrtrainingintensity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    EditText day, month, year;
    TextView go;
    TextView male, female;
    SeekBar RHR;
    TextView RHR_val;
    SeekBar Intensity;
    TextView Intensity_val;
    TextView Intensity_detail;
    SeekBar Weight;
    TextView Weight_val;
    TextView helpFindRHR;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Sex choice read directly by generalFormula and edwardsFormula; onCreate restores it from
     * preferences, defaulting to male.
     */
    boolean isMale = true;
    LinearLayout seek;
    /**
     * Latest progress of each bar, kept so onStopTrackingTouch can store it without asking the
     * bar.
     */
    int RHR_progress, Intensity_progress, Weight_progress;

    Animation in, out;
    ViewSwitcher viewSwitcher;

    TextView karvonen_value, karvonen_percentage, formula_in_use;
    TextView general_percentage, general_mhr, general_mhr_percentage;
    LinearLayout general_wrapper;
    TextView edwards_percentage, edwards_mhr, edwards_mhr_percentage;
    LinearLayout edwards_wrapper;
    TextView tanaka_percentage, tanaka_mhr, tanaka_mhr_percentage;
    LinearLayout tanaka_wrapper;
    /**
     * Id of the highlighted formula tab; 0 until selectedBorder first runs, meaning no tab is
     * highlighted yet.
     */
    int currentId;
    LinearLayout previousLayout;

    /**
     * True while the result screen shows, so back returns to the inputs instead of closing the
     * activity.
     */
    boolean hasMoved = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // One editor is reused for every write; each apply stores asynchronously.
        editor = pref.edit();


        viewSwitcher = findViewById(R.id.switcher);
        in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        viewSwitcher.setInAnimation(in);
        viewSwitcher.setOutAnimation(out);


        RHR = findViewById(R.id.rhr_seekbar);
        RHR_val = findViewById(R.id.rhr_value);

        Intensity = findViewById(R.id.intensity_seekbar);
        Intensity_val = findViewById(R.id.intensity_value);
        Intensity_detail = findViewById(R.id.intensity_detail);
        // Sets the zone text for the bar's layout default before any listener or stored value is
        // applied.
        targetZone(Intensity.getProgress());

        Weight = findViewById(R.id.weight_seekbar);
        Weight_val = findViewById(R.id.weight_value);
        seek = findViewById(R.id.seek);


        // Registered before setProgress below, so the restored value flows through
        // onProgressChanged into the field and label.
        RHR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RHR_progress = progress;
                RHR_val.setText(String.valueOf(RHR_progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the finger lifts, so values passed while dragging are never
                // persisted.
                editor.putInt("selectedRHR", RHR_progress);
                editor.apply();
            }
        });

        RHR.setProgress(pref.getInt("selectedRHR", 60));


        helpFindRHR = findViewById(R.id.help);
        helpFindRHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, RHR.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(i, 1);
            }
        });


        Intensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intensity_progress = progress;
                Intensity_val.setText(String.valueOf(Intensity_progress));
                targetZone(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                editor.putInt("selectedIntensity", Intensity_progress);
                editor.apply();
            }
        });

        Intensity.setProgress(pref.getInt("selectedIntensity", 75));


        Weight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Weight_progress = progress;
                Weight_val.setText(String.valueOf(Weight_progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                editor.putInt("selectedWeight", Weight_progress);
                editor.apply();
            }
        });


        Weight.setProgress(pref.getInt("selectedWeight", 80));


        day = findViewById(R.id.date_day);
        // Null when nothing has been stored yet, which leaves the field empty.
        day.setText(pref.getString("selectedDay", null));

        month = findViewById(R.id.date_month);
        month.setText(pref.getString("selectedMonth", null));

        year = findViewById(R.id.date_year);
        year.setText(pref.getString("selectedYear", null));


        go = findViewById(R.id.go);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the activity's own fields, so the check always reads these three inputs.
                checkDate(day, month, year);

            }
        });

        male = findViewById(R.id.male);
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMale = true;
                editor.putBoolean("selectedSex", true);
                editor.apply();
                selectedSex();
            }
        });

        female = findViewById(R.id.female);
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMale = false;
                editor.putBoolean("selectedSex", false);
                editor.apply();
                selectedSex();
            }
        });

        isMale = pref.getBoolean("selectedSex", true);
        // Paints the buttons for the restored choice before the user taps either.
        selectedSex();


        karvonen_value = findViewById(R.id.karvonen_value);
        karvonen_percentage = findViewById(R.id.karvonen_percentage);
        formula_in_use = findViewById(R.id.formula_in_use);

        //Set Tabs


        general_percentage = findViewById(R.id.general_percentage);
        general_mhr = findViewById(R.id.general_mhr);
        general_mhr_percentage = findViewById(R.id.general_mhr_percentage);
        general_wrapper = findViewById(R.id.general_wrapper);
        // All three tabs share one listener, which tells them apart by view id.
        general_wrapper.setOnClickListener(wrapperClickListener);

        edwards_percentage = findViewById(R.id.edwards_percentage);
        edwards_mhr = findViewById(R.id.edwards_mhr);
        edwards_mhr_percentage = findViewById(R.id.edwards_mhr_percentage);
        edwards_wrapper = findViewById(R.id.edwards_wrapper);
        edwards_wrapper.setOnClickListener(wrapperClickListener);


        tanaka_percentage = findViewById(R.id.tanaka_percentage);
        tanaka_mhr = findViewById(R.id.tanaka_mhr);
        tanaka_mhr_percentage = findViewById(R.id.tanaka_mhr_percentage);
        tanaka_wrapper = findViewById(R.id.tanaka_wrapper);
        tanaka_wrapper.setOnClickListener(wrapperClickListener);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // RHR sends the rate as a decimal string. It is stored here directly because
                // setProgress fires no onStopTrackingTouch.
                int rhr = Integer.parseInt(intent.getStringExtra("restingHeartRate"));
                RHR.setProgress(rhr);
                editor.putInt("selectedRHR", rhr);
                editor.apply();
            }
        }
    }

    /**
     * Maps intensity percent to a zone label: below 50 hides it, and each band of ten up to 100
     * includes its upper bound. For example, 70 gives the endurance text and 71 the aerobic one.
     * Values above 100 leave the label as it was.
     */
    public void targetZone(int progress) {

        if (progress < 50) {
            Intensity_detail.setVisibility(View.GONE);
        } else if (progress >= 50 && progress <= 60) {
            Intensity_detail.setVisibility(View.VISIBLE);
            Intensity_detail.setText("Recovery Zone: Lose Weight");
        } else if (progress > 60 && progress <= 70) {
            Intensity_detail.setVisibility(View.VISIBLE);
            Intensity_detail.setText("Endurance Zone: Lose Weight & Improve Fitness");
        } else if (progress > 70 && progress <= 80) {
            Intensity_detail.setVisibility(View.VISIBLE);
            Intensity_detail.setText("Aerobic Zone: Improve Fitness");
        } else if (progress > 80 && progress <= 90) {
            Intensity_detail.setVisibility(View.VISIBLE);
            Intensity_detail.setText("Treshold Zone: Improve Fitness & Maximize Performance");
        } else if (progress > 90 && progress <= 100) {
            Intensity_detail.setVisibility(View.VISIBLE);
            Intensity_detail.setText("Anaerobic Zone: Maximize Performance");
        }
    }

    /**
     * Fills the Karvonen panel for one formula; formula must be 0, 1 or 2, indexing both arrays in
     * the same general, Edwards, Tanaka order. All three maximums are computed even though only
     * one is shown.
     */
    public void karvonenUpdate(int formula) {

        int general = generalFormula();
        int edwards = edwardsFormula(pref.getInt("selectedWeight", 80));
        int tanaka = tanakaFormula();


        String formulas[] = {"GENERAL", "EDWARDS", "TANAKA"};
        int selectedFormulaArray[] = {general, edwards, tanaka};
        formula_in_use.setText(formulas[formula]);
        // Intensity and resting rate come from preferences, with defaults 75 and 60 matching the
        // bars' fallbacks.
        karvonen_value.setText(String.valueOf(MHRKarvonenPercentage(pref.getInt("selectedIntensity", 75), selectedFormulaArray[formula], pref.getInt("selectedRHR", 60))));
        karvonen_percentage.setText(String.valueOf(pref.getInt("selectedIntensity", 75)) + "%");

    }

    /**
     * Fills the three tabs with each formula's maximum and the plain percentage of that maximum,
     * without the resting-rate offset Karvonen uses.
     */
    public void secondScreenUpdate() {
        general_percentage.setText(" (" + String.valueOf(pref.getInt("selectedIntensity", 75)) + "%)");
        general_mhr.setText(String.valueOf(generalFormula()));
        general_mhr_percentage.setText(String.valueOf(MHRpercentage(pref.getInt("selectedIntensity", 75), generalFormula())));


        edwards_percentage.setText(" (" + String.valueOf(pref.getInt("selectedIntensity", 75)) + "%)");
        edwards_mhr.setText(String.valueOf(edwardsFormula(pref.getInt("selectedWeight", 80))));
        edwards_mhr_percentage.setText(String.valueOf(MHRpercentage(pref.getInt("selectedIntensity", 75), edwardsFormula(pref.getInt("selectedWeight", 80)))));


        tanaka_percentage.setText(" (" + String.valueOf(pref.getInt("selectedIntensity", 75)) + "%)");
        tanaka_mhr.setText(String.valueOf(tanakaFormula()));
        tanaka_mhr_percentage.setText(String.valueOf(MHRpercentage(pref.getInt("selectedIntensity", 75), tanakaFormula())));
    }

    /**
     * Highlights a tab by colouring its first child with the accent colour. It resets the
     * previously highlighted tab to the dark primary colour. Re-selecting the current tab does
     * nothing.
     */
    public void selectedBorder(LinearLayout selectedL) {


        if (selectedL.getId() != currentId) {

            // Skipped on the first call, when currentId is still 0 and no earlier tab exists.
            if (currentId > 0) {
                if (selectedL.getId() != currentId) {
                    previousLayout = findViewById(currentId);
                    View border_previous = previousLayout.getChildAt(0);
                    border_previous.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                }
            }
            View border_current = selectedL.getChildAt(0);

            border_current.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

            currentId = selectedL.getId();
        }


    }

    /**
     * Requires at least one character for day and month and four for year before going on;
     * otherwise a toast is shown and the screen stays put.
     */
    public void checkDate(EditText day, EditText month, EditText year) {

        String d = day.getText().toString();
        String m = month.getText().toString();
        String y = year.getText().toString();

        if (d.length() >= 1 && m.length() >= 1 && y.length() >= 4) {
            // Stored before the updates below because the formulas read the date from preferences.
            // The formulas parse these strings with Integer.parseInt, so they must hold digits.
            editor.putString("selectedDay", d);
            editor.putString("selectedMonth", m);
            editor.putString("selectedYear", y);
            editor.apply();
            karvonenUpdate(0);
            secondScreenUpdate();
            // General is the formula karvonenUpdate(0) just showed, so the highlight matches the
            // panel.
            selectedBorder(general_wrapper);
            hasMoved = true;
            // hasMoved is set first, so a back press right after the switch already returns.
            viewSwitcher.showNext();
        } else {
            Toast.makeText(this, "Full date of birth is required", Toast.LENGTH_LONG).show();
            hasMoved = false;
        }

    }

    public void selectedSex() {


        // The chosen button gets accent background with primary text; the other gets primary
        // background with white text.
        if (isMale == true) {
            male.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            male.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            female.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            female.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            female.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            female.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            male.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            male.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    public void seek(View view) {
        seek.setVisibility(View.VISIBLE);
    }

    public void hideSeek(View view) {
        seek.setVisibility(View.GONE);
    }

    // Maximum Heart Rate Formulas

    public int generalFormula() {
        // Male 220 minus age, female 226 minus age; age 30 gives 190 or 196.
        int age = getAge(Integer.parseInt(pref.getString("selectedYear", null)), Integer.parseInt(pref.getString("selectedMonth", null)), Integer.parseInt(pref.getString("selectedDay", null)));
        int generalMHR;
        if (isMale) {
            generalMHR = 220 - age;
        } else {
            generalMHR = 226 - age;
        }
        return generalMHR;
    }

    public int edwardsFormula(double weight) {
        int age = getAge(Integer.parseInt(pref.getString("selectedYear", null)), Integer.parseInt(pref.getString("selectedMonth", null)), Integer.parseInt(pref.getString("selectedDay", null)));
        int edwardsMHR;
        if (isMale) {
            // Age 30, weight 80, male: 214 − 15 − 8.8 = 190.2, rounded to 190. The female base is
            // 210, giving 186.
            edwardsMHR = (int) Math.round(214 - (age * 0.5) - (0.11 * weight));
        } else {
            edwardsMHR = (int) Math.round(210 - (age * 0.5) - (0.11 * weight));
        }
        return edwardsMHR;
    }

    public int tanakaFormula() {
        // 208 minus 0.7 times age, rounded; age 30 gives 208 − 21 = 187.
        int tanakaMHR = (int) Math.round(208 - ((0.7) * getAge(Integer.parseInt(pref.getString("selectedYear", null)), Integer.parseInt(pref.getString("selectedMonth", null)), Integer.parseInt(pref.getString("selectedDay", null)))));
        return tanakaMHR;
    }

    public int MHRpercentage(int percentage, int selectedMHR) {
        // Plain share of the maximum, rounded: 75% of 190 is 142.5, which becomes 143.
        double resultedPercentage = ((double) percentage / 100) * selectedMHR;
        return (int) Math.round(resultedPercentage);
    }

    public int MHRKarvonenPercentage(int percentage, int selectedMHR, int RHR) {
        // Adds the intensity share of the reserve above resting rate. For MHR 190, RHR 60 and 75%,
        // that is 130 × 0.75 + 60 = 157.5, and the cast truncates it to 157.
        double karvonenValue = (selectedMHR - RHR) * ((double) percentage / 100) + RHR;
        return (int) karvonenValue;
    }

    /**
     * Counts whole years from the given date to today, taking one off when today's day of year
     * comes before that of this year's birthday.
     */
    private int getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Calendar months are zero-based, the entered month is 1-12
        dob.set(year, month - 1, day);

        // Example: years differ by 31; if today's day of year is 100 and the birthday falls on day
        // 200, the check below lowers the result to 30.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Within one year, so that a leap day before the birthday shifts neither side.
        dob.set(Calendar.YEAR, today.get(Calendar.YEAR));

        if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }

        return age;
    }

    private View.OnClickListener wrapperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Indexes 0, 1 and 2 follow the order of the arrays in karvonenUpdate.
            switch (v.getId()) {
                case R.id.general_wrapper:
                    karvonenUpdate(0);
                    selectedBorder(general_wrapper);
                    break;

                case R.id.edwards_wrapper:
                    karvonenUpdate(1);
                    selectedBorder(edwards_wrapper);
                    break;

                case R.id.tanaka_wrapper:
                    karvonenUpdate(2);
                    selectedBorder(tanaka_wrapper);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Only one step back exists, so the flag is cleared after returning to the inputs.
        if (hasMoved) {
            viewSwitcher.showPrevious();
            hasMoved = false;
        } else super.onBackPressed();

    }
}
