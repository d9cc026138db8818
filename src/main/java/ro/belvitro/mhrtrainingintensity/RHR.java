/*
 * Measures resting heart rate by counting taps over a 15-second countdown, then returns the result
 * to the caller. An intro page leads via a ViewSwitcher to the tapping page. There, the first tap
 * starts the timer, and each tap bumps the count. When the timer finishes, taps are detached, a
 * sound plays under transient audio focus, and the count times four is shown. "Use" returns that
 * number as the restingHeartRate string extra with RESULT_OK. Restart and back reset the tapping
 * state.
 */
package ro.belvitro.mhrtrainingintensity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class RHR extends AppCompatActivity {

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    CountDownTimer countDownTimer;
    /**
     * Ticks once a second to show the remaining whole seconds, then hands off to finishedCounting.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long startTime, long interval)
        {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            seconds.setText("0");
            finishedCounting();
        }

        @Override
        public void onTick(long millisUntilFinished) {
         // Subtracts 100 ms before dividing, so 15000 shows 14 and 9050 shows 8.
         seconds.setText(String.valueOf((millisUntilFinished - 100) / 1000));
        }

    }


    LinearLayout getReady;
    RelativeLayout tappingVisual;
    /**
     * True while the tapping page is showing, so back returns to the intro.
     */
    boolean hasMoved=false;

    TextView seconds;
    TextView got_it;

    ViewSwitcher vs;
    Animation slide_in, slide_out;

    TextView tapCountText;

    LinearLayout tapReceiver, tappingFinished;

    TextView restart, use_rhr, yourRHR;

    int tapCount = 0;

    private long stopTime=15000;//startTime length
    private final long interval = 1000;//interval for onTick

    int rhr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rhr);

        vs = findViewById(R.id.view_switcher);
        slide_in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        vs.setInAnimation(slide_in);
        vs.setOutAnimation(slide_out);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Built once; the first tap starts it and back or destroy cancel it.
        countDownTimer = new MyCountDownTimer(stopTime, interval);

        seconds = findViewById(R.id.seconds);

        got_it = findViewById(R.id.begin);
        got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vs.showNext();
            hasMoved=true;

            }
        });

        tapCountText = findViewById(R.id.tap_count);

        tapReceiver = findViewById(R.id.tap_receiver);
        tappingVisual = findViewById(R.id.tapping_visual);
        tappingFinished = findViewById(R.id.tapping_finished);

        getReady = findViewById(R.id.get_ready);

        yourRHR = findViewById(R.id.your_rhr);

        tapReceiver.setOnClickListener(tapClickListener);

        restart = findViewById(R.id.restart);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });
        use_rhr = findViewById(R.id.use_rhr);
        use_rhr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent resultIntent = new Intent();
                resultIntent.putExtra("restingHeartRate", String.valueOf(rhr));
                setResult(Activity.RESULT_OK, resultIntent);
                finish();

            }
        });



    }

    /**
     * Ensures only the first tap of a round starts the timer; restart clears it.
     */
    boolean startedCounting = false;
    View.OnClickListener tapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first tap of a round swaps the get-ready prompt for the running count.
            if(tapCount == 0) {
                getReady.setVisibility(View.GONE);
                tapCountText.setVisibility(View.VISIBLE);

            }
            if(!startedCounting) {
            startedCounting = true;
            countDownTimer.start();
            }
            tapCount++;
            tapCountText.setText(String.valueOf(tapCount));
        }
    };

    public void finishedCounting() {
        // Detaching the listener stops later taps from changing the result until restart
        // reattaches it.
        tapReceiver.setOnClickListener(null);
        // Drops any earlier player and its focus before a new one is created.
        releaseMediaPlayer();
        requestAndPlaySound();
        // Fifteen seconds is a quarter minute, so 18 taps give 72 beats per minute.
        rhr = tapCount*4;
        yourRHR.setText(String.valueOf(rhr));
        tappingVisual.setVisibility(View.GONE);
        tappingFinished.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the tapping page to its pre-tap state and reattaches the tap listener.
     */
    public void restart(){
        tappingVisual.setVisibility(View.VISIBLE);
        getReady.setVisibility(View.VISIBLE);
        tappingFinished.setVisibility(View.GONE);
        tapCountText.setVisibility(View.GONE);
        tapCount=0;
        startedCounting=false;
        tapReceiver.setOnClickListener(tapClickListener);
    }

    private void requestAndPlaySound(){

        // Transient focus lets other audio resume after the short cue.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            mMediaPlayer = MediaPlayer.create(this, R.raw.countdown_ended);
            mMediaPlayer.start();

            // Frees the player once the cue ends.
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
        }
    }

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // Short losses pause and rewind, a regain resumes, and a permanent loss frees
                    // the player.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

                        mMediaPlayer.pause();
                        mMediaPlayer.seekTo(0);

                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Resume playback
                        mMediaPlayer.start();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                        releaseMediaPlayer();
                    }
                }
            };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            releaseMediaPlayer();
        }
    };

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;

            // Focus is abandoned only when a player existed, matching the request that created it.
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseMediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from running after the activity is gone.
        countDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Leaving the tapping page abandons the round: the timer is cancelled and the counters
        // reset.
        if(hasMoved){
            vs.showPrevious();
            hasMoved=false;
            countDownTimer.cancel();
            stopTime=15000;
            restart();
        } else super.onBackPressed();

    }


}
