/*
 * Runs the first screen shown before sign-in: four intro slides in a ViewFlipper that the user
 * pages with horizontal swipes, a row of four dots that follow the current slide, and buttons for
 * login, a tutorial web page and registration. onCreate wires the buttons and calls flipImage,
 * which fills the flipper and installs the layout listener that keeps the dots in step, so
 * mViewFlipper is set before onTouchEvent can use it. Login opens LoadingActivity and then calls
 * getToken, whose callback stores the token, opens LauncherActivity and finishes this screen.
 */
package com.quameria.honeyshare.setup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.LauncherActivity;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.utils.InternalWebActivity;
import com.quameria.honeyshare.utils.LoadingActivity;

import java.util.Locale;

public class IntroActivity extends AppCompatActivity {


    /**
     * X coordinate of the latest ACTION_DOWN; onTouchEvent compares it with the X of the following
     * ACTION_UP to pick the swipe direction.
     */
    private float initialX;

    private final static String TAG = IntroActivity.class.getSimpleName();

    private static final long SYNC_INTERVAL_IN_MINUTES = 30L;

    private UserProfile mUserProfile;

    private ViewFlipper mViewFlipper;
    private LocationManager locationManager;
    private OpenWeatherMap owm;

    public IntroActivity() {super();}

    private String tutorial_link = "https://www.service-host.example/HoneyShare/m/tutorial?lang=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.login_btn_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoadingActivity is started before the token request begins; getToken's callback
                // later opens LauncherActivity on its own.
                startActivity(new Intent(IntroActivity.this, LoadingActivity.class));
                getToken();
            }
        });

        findViewById(R.id.tutorial_btn_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntroActivity.this, InternalWebActivity.class);
                // Only the first two characters of the app language key are sent, e.g. "CN_SC"
                // becomes "CN". getLang must return at least two characters or substring throws.
                // The key "DEFAULT" stands for the device language, sent in the same form, with
                // "zh" as "CN" as in DashboardActivity's notice request.
                String lang = HoneyShareApplication.getLang().substring(0,2);
                if (HoneyShareApplication.getLang().equals("DEFAULT"))
                    lang = Locale.getDefault().getLanguage().equals("zh") ? "CN" : Locale.getDefault().getLanguage().toUpperCase();
                // The chosen language code becomes the value of the tutorial link's lang query
                // parameter.
                intent.setData(Uri.parse(tutorial_link + lang));
                startActivity(intent);
            }
        });

        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, RegisterActivity.class));
            }
        });

        // flipImage runs here, before any touch can reach onTouchEvent, which needs mViewFlipper
        // to be set.
        flipImage();
        // The login and register buttons get both a click and a touch listener;
        // CustomTouchListener returns false, so the click listeners still fire.
        findViewById(R.id.login_btn_intro).setOnTouchListener(new CustomTouchListener());
        findViewById(R.id.register_btn).setOnTouchListener(new CustomTouchListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {
        // Only down and up are handled and moves are ignored, so direction depends on the two end
        // points alone. Example: down at x=300 and up at x=120 is a leftward swipe that shows the
        // next slide; up at x=300 or further right shows the previous one.
        switch (touchevent.getAction())
        {
            // when user first touches the screen we get the x coordinate
            case MotionEvent.ACTION_DOWN:
            {
                initialX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                float finalX = touchevent.getX();
                if (initialX > finalX)
                {
                    // Index 3 is the last of the four slides added in flipImage, so a leftward
                    // swipe there does nothing; this bound must change if slides are added.
                    if (mViewFlipper.getDisplayedChild() != 3){
                        // The next slide enters from the right and the current one leaves to the
                        // left; the backward case below uses the platform's built-in slide
                        // animations instead.
                        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
                        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
                        mViewFlipper.showNext();
                    }
                } else {
                    // Index 0 is the first slide, so a rightward swipe there does nothing.
                    if (mViewFlipper.getDisplayedChild() != 0){
                        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
                        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
                        mViewFlipper.showPrevious();
                    }

                }
                break;
            }
        }
        return false;
    }

    /**
     * Adds the slides in display order, so child index i holds slide i+1 and matches the dot ids
     * chosen in imageChangeListener. Auto-start is off, so slides change only on a swipe.
     */
    private void flipImage()
    {
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.flipperView);
        mViewFlipper.addView(getImage(R.drawable.slide_1));
        mViewFlipper.addView(getImage(R.drawable.slide_2));
        mViewFlipper.addView(getImage(R.drawable.slide_3));
        mViewFlipper.addView(getImage(R.drawable.slide_4));

        mViewFlipper.setAutoStart(false);
        mViewFlipper.getDisplayedChild();
        mViewFlipper.addOnLayoutChangeListener(imageChangeListener);

    }

    /**
     * Runs whenever the flipper is laid out, reads the index of the displayed child and lights the
     * matching dot: index 2 lights in_3. Any index outside 0 to 3 leaves the dots as they are.
     */
    private View.OnLayoutChangeListener imageChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ViewFlipper vf = (ViewFlipper) v;
            switch (vf.getDisplayedChild()){
                case 0:{
                    doIndicator(R.id.in_1);
                    break;
                }
                case 1:{
                    doIndicator(R.id.in_2);
                    break;
                }
                case 2:{
                    doIndicator(R.id.in_3);
                    break;
                }
                case 3:{
                    doIndicator(R.id.in_4);
                    break;
                }
            }
        }
    };


    /**
     * Builds one slide; CENTER_CROP scales the drawable to fill the view while keeping its aspect
     * ratio and trims whatever overflows.
     */
    private ImageView getImage(int id)
    {
        ImageView image= new ImageView(this);
        Drawable d = ContextCompat.getDrawable(this, id);
        image.setImageDrawable(d);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    private View getView(int id)
    {
        View view = new View(this);
        Drawable d = ContextCompat.getDrawable(this, id);
        view.setBackground(d);
        return view;
    }

    /**
     * Takes a view id, not a slide index: every dot is first set inactive and then only the given
     * one active, so exactly one dot shows as current.
     */
    private void doIndicator(int i){
        findViewById(R.id.in_1).setBackgroundResource(R.drawable.intro_round_inactive);
        findViewById(R.id.in_2).setBackgroundResource(R.drawable.intro_round_inactive);
        findViewById(R.id.in_3).setBackgroundResource(R.drawable.intro_round_inactive);
        findViewById(R.id.in_4).setBackgroundResource(R.drawable.intro_round_inactive);
        findViewById(i).setBackgroundResource(R.drawable.intro_round_active);
    }

    /**
     * Requests an auth token through DataHandler; the callback stores it in HSData, opens
     * LauncherActivity and finishes this activity so back does not return to the intro.
     */
    public void getToken(){
        DataHandler.getAuthToken(IntroActivity.this, new HSSyncAdapter.AuthDone() {
            @Override
            public void authDone(String authToken) {
                // Store the token and open the launcher
                HSData.setAuthToken(authToken);
                startActivity(new Intent(IntroActivity.this, LauncherActivity.class));
                finish();
            }
        });
    }

    /**
     * Gives a pressed look: on down or cancel the text turns black over the border drawable, on up
     * it turns white over the filled drawable. It casts the view to Button, so it suits only
     * buttons, and returns false so clicks still go through.
     */
    public class CustomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable up = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.yellow_button_short);
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.yellow_border_short);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackground(up);
                    break;
            }
            return false;
        }
    }
}
