/*
 * Builds a lock-screen view with a background image, a localized date clock, weather location
 * text, and a profile photo and QR code decoded from Base64 profile fields. It also adds two alert
 * buttons. The ring button opens a dialog with a 5-second countdown and then plays a looping
 * ringtone until the dialog is dismissed. The SMS button runs a similar countdown and then texts
 * each SOS contact a help message with coordinates taken from the latest weather data. Static
 * fields hold the last inflated view so that static ShowLocationInfo can refresh the weather text
 * from elsewhere; it does nothing until onCreateView has run.
 */
package com.quameria.honeyshare;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quameria.honeyshare.data.types.SOS;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.data.weather.Weather;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.settings.AppSOSActivity;
import com.quameria.honeyshare.utils.RoundedImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosted either on the lock screen or inside AppSOSActivity; onCreateView adjusts which
 * controls are shown depending on that host.
 */
public class LockscreenFragment extends Fragment {

    /**
     * Empty public constructor so the framework can re-create the fragment; callers normally go
     * through newInstance.
     */
    public LockscreenFragment() {
    }

    /**
     * SOS contacts, loaded in onCreateView and reloaded on every getSOSNames call, so the SMS
     * button sees the latest saved contacts; may be null if nothing could be loaded.
     */
    SOS sm;
    private static final String TAG = "LSFragment";
    /**
     * Built on each SMS button click and read later by SendSMS when the countdown finishes, so the
     * text sent is the one built at click time.
     */
    private String sms_msg;
    /**
     * Set by newInstance, and by onCreateView only when it is still null, so it keeps the first
     * fragment created.
     */
    private static LockscreenFragment instance = null;
    /**
     * Last inflated layout, shared with the static ShowLocationInfo and with dateFormater; each
     * onCreateView overwrites it, so only the newest view gets updated.
     */
    private static View view = null;
    /**
     * Latest weather snapshot, replaced on every ShowLocationInfo call and every SMS click.
     */
    private static Weather w = null;

    /**
     * Factory that also records the new fragment in the static instance field before it has a
     * view.
     */
    public static LockscreenFragment newInstance() {
        LockscreenFragment fragment = new LockscreenFragment();
        instance = fragment;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_lockscreen, container, false);

        // Must be assigned before function(v), because dateFormater and ShowLocationInfo look up
        // their views through this static field rather than through v.
        view = v;
        if (instance == null) {
            instance = this;
        }

        // Contacts are loaded before buttons(v), which calls getSOSNames and reloads them again.
        sm = SOS.load(this.getContext());

        // Listeners are wired first, then function fills in images, date, weather and profile
        // content.
        buttons(v);
        function(v);

        // Fonts are applied after content so that the clocks and text views already exist in the
        // inflated layout.
        changeFont(v);

        //hides the ring and sms button based on settings toggle
        if(!getActivity().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getBoolean("alert", true)){
            // The "alert" preference defaults to true, so the buttons are hidden only when it has
            // been explicitly turned off; INVISIBLE keeps their layout space.
            v.findViewById(R.id.ring_btn).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.sms_btn).setVisibility(View.INVISIBLE);
        }

        // Inside AppSOSActivity the date and wallpaper are hidden and the SOS panel is always
        // shown. The photo is disabled so its tap and long-press handlers cannot toggle the panel.
        if (getActivity() instanceof AppSOSActivity){
            v.findViewById(R.id.lockscreen_date_time).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.wallpaper_img).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.sos_alert).setVisibility(View.VISIBLE);
            v.findViewById(R.id.userProfilePhoto).setEnabled(false);
        }


        return v;
    }

    /**
     * Fills the static parts of the view in order: background image, date format, weather text,
     * profile photo, then QR code.
     */
    private void function(final View v) {

        //Sets LockscreenImage

        File imgFile = new ContextWrapper(this.getContext()).getFileStreamPath("bg.png");
        // A saved bg.png in the app's private files directory takes precedence over the system
        // wallpaper.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView myImage = (ImageView) v.findViewById(R.id.wallpaper_img);
            myImage.setImageBitmap(myBitmap);
        } else {
            // Any failure reading the system wallpaper is only logged, leaving the image view with
            // its layout default.
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.getContext());
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                ((ImageView) v.findViewById(R.id.wallpaper_img)).setImageDrawable(wallpaperDrawable);
            } catch (Exception ex) {
                // Logged locally only, unlike the QR code failures below, which go to Crashlytics.
                Log.e(TAG, "Error retrieving wallpaper from the WallpaperManager: " + ex.getMessage());
            }
        }

        //set date/time format
        dateFormater();

        //set weather data info
        ShowLocationInfo();

        //Show profile image
        if (HoneyShareApplication.user_profile != null && HoneyShareApplication.user_profile.photo != null && HoneyShareApplication.user_profile.photo.length() > 20) {

            // Decoding runs only for strings longer than 20 characters. Base64.decode throws on
            // malformed input, which is caught here; undecodable image bytes give a null bitmap
            // and an empty image.
            try {
                // Decode Base64 64 the bit map for display in ImageView
                byte[] img = Base64.decode(HoneyShareApplication.user_profile.photo, Base64.DEFAULT);
                // Decodes the whole byte array from offset 0.
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                ((RoundedImageView) v.findViewById(R.id.userProfilePhoto)).setImageBitmap(decodedByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Show QR code
        if (HoneyShareApplication.user_profile != null && HoneyShareApplication.user_profile.qrcode != null && HoneyShareApplication.user_profile.qrcode.length() > 20) {
            // Same decoding as the photo, but failures are reported to Crashlytics instead of
            // being printed.
            try {
                byte[] img = Base64.decode(HoneyShareApplication.user_profile.qrcode, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(img, 0, img.length);
                ((ImageView) v.findViewById(R.id.qr_img)).setImageBitmap(decodedByte);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, "Error decoding QR Code bitmap in ...: " + e.getMessage() + " \n" + e.getStackTrace());
            }
        } else {
            // The reason is chosen in order: missing profile, missing qrcode, otherwise too short
            // (20 characters or fewer).
            String message = "Error displaying QR Code in LockscreenFragment... ";
            if (HoneyShareApplication.user_profile == null) {
                message += "User profile is null";
            } else if(HoneyShareApplication.user_profile.qrcode == null) {
                message += "QR Code is null";
            } else {
                message += "QR Code is invalid (length <= 20)";
            }
            Crashlytics.log(Log.ERROR, TAG, message);
        }
    }

    /**
     * Uses the FULL date pattern of the default locale, which for US English spells out the
     * weekday, month, day and year. It sets both the 12-hour and 24-hour formats so that TextClock
     * shows the same date whatever the system hour setting; the cast expects the DateFormat to be
     * a SimpleDateFormat, which provides toPattern.
     */
    private void dateFormater() {

        // Locale.getDefault is read each time, so a recreated view follows a changed system
        // language.
        DateFormat formater = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        ((TextClock) view.findViewById(R.id.date_clock)).setFormat12Hour(((SimpleDateFormat) formater).toPattern());
        ((TextClock) view.findViewById(R.id.date_clock)).setFormat24Hour(((SimpleDateFormat) formater).toPattern());
    }

    /**
     * Static so that code outside the fragment can push fresh weather onto the last inflated view;
     * it is a no-op before any onCreateView.
     */
    public static void ShowLocationInfo() {
        if(view!=null){
            Log.e(TAG, "The Lockscreen is updating the weather!!");
            w = OpenWeatherMap.getWeather();

            // With weather, the city and condition text are filled and shown; without it, both
            // labels become INVISIBLE but keep their space.
            if (w != null) {
                ((TextView) view.findViewById(R.id.location_txt)).setText(w.location.getCity());
                ((TextView) view.findViewById(R.id.weather_txt)).setText(w.currentCondition.getDescr());

                // Visibility is set after the text so the labels never show stale text from an
                // earlier snapshot.
                view.findViewById(R.id.location_txt).setVisibility(View.VISIBLE);
                view.findViewById(R.id.weather_txt).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.location_txt).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.weather_txt).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Wires the refresh icon, the profile photo toggle, the ring dialog and the SMS dialog, all
     * against the layout passed in rather than the static view.
     */
    private void buttons(final View v) {
        //Refresh Location on lockscreen when clicking the rotating icon
        v.findViewById(R.id.rlButton).setOnClickListener(new View.OnClickListener() {
                                                             // Starts a location refresh in ReceiverService and
                                                             // spins the icon for visual feedback only; the
                                                             // animation does not wait for the refresh.
                                                             @Override
                                                             public void onClick(View view) {
                                                                 //start location refresh process
                                                                 ReceiverService.DoRefreshLocation();
                                                                 //rotation animation
                                                                 RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                                                 // Pivots at 0.5 of the icon's own width and height,
                                                                 // so it makes one full turn about its center over
                                                                 // 2000 ms at constant speed because of the linear
                                                                 // interpolator.
                                                                 rotate.setDuration(2000);
                                                                 rotate.setInterpolator(new LinearInterpolator());

                                                                 // This view is the clicked refresh icon, shadowing
                                                                 // the static field, so the cast applies to that icon
                                                                 // only.
                                                                 ImageView image = (ImageView) view;
                                                                 image.startAnimation(rotate);

                                                             }
                                                         }
        );

        // A tap hides the SOS panel with GONE, freeing its space; a long press shows it again.
        v.findViewById(R.id.userProfilePhoto).setOnClickListener(new View.OnClickListener() {

                     @Override
                     public void onClick(View view) {
                         v.findViewById(R.id.sos_alert).setVisibility(View.GONE);
                     }
                 }
        );
        v.findViewById(R.id.userProfilePhoto).setOnLongClickListener(new View.OnLongClickListener() {

                     @Override
                     public boolean onLongClick(View view) {
                         v.findViewById(R.id.sos_alert).setVisibility(View.VISIBLE);
                         // Returning true consumes the long press, so no tap is delivered
                         // afterwards.
                         return true;
                     }
                 }
        );
        //Ring Button
        v.findViewById(R.id.ring_btn).setOnClickListener(new View.OnClickListener() {

                                                             @Override
                                                             public void onClick(View view) {
                // Puts the host window into full screen when the ring dialog opens.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                                                 // Outside AppSOSActivity the SOS panel is hidden
                                                                 // while the dialog runs; in AppSOSActivity it stays
                                                                 // visible.
                                                                 if (!(getActivity() instanceof AppSOSActivity)) {
                                                                     v.findViewById(R.id.sos_alert).setVisibility(View.INVISIBLE);
                                                                 }

                                                                 // The dialog_frag layout is shared with the SMS
                                                                 // dialog; each one relabels the same two buttons and
                                                                 // text view.
                                                                 final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
                                                                 dialog.setContentView(R.layout.dialog_frag);

                                                                 // A fresh player is built on each click, before the
                                                                 // countdown, so it is ready when ringing starts; it
                                                                 // can be null, which every use guards against.
                                                                 final MediaPlayer mp = makeRing();

                                                                 final TextView text = (TextView) dialog.findViewById(R.id.diolog_info);
                                                                 text.setText(R.string.lockscreen_phone_ring_timer);
                                                                 final Button negetiveButton = (Button) dialog.findViewById(R.id.nege_btn);
                                                                 final Button positiveButton = (Button) dialog.findViewById(R.id.pose_btn);
                                                                 negetiveButton.setText(R.string.cancel_btn_lbl);
                                                                 positiveButton.setText(R.string.lockscreen_ring_now_btn_lbl);
                                                                 // getColor(int) is the resource lookup without a
                                                                 // theme argument, taken from the fragment's
                                                                 // resources.
                                                                 positiveButton.setTextColor(getResources().getColor(R.color.honeyShare));

                                                                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                     @Override
                                                                     public void onDismiss(DialogInterface dialogInterface) {
                                                                         // MediaPlayer.create may return null, so every use
                                                                         // of mp is guarded. The player is released here, as
                                                                         // each Ring click builds a new one through makeRing().
                                                                         if (mp != null) {
                                                                             mp.stop();
                                                                             mp.release();
                                                                         }
                                                                     }
                                                                 });

                                                                 // Shown before the timer starts, so the first tick
                                                                 // updates text that is already visible.
                                                                 dialog.show();

                                                                 // Counts down 5000 ms with a tick every 500 ms. With
                                                                 // integer division, 4500 ms left shows 4 and 800 ms
                                                                 // left shows 0.
                                                                 final CountDownTimer cdTimer = new CountDownTimer(5000, 500) {

                                                                     @Override
                                                                     public void onTick(long millisUntilFinished) {

                                                                         int sec = (int) millisUntilFinished / 1000;
                                                                         String info = getString(R.string.lockscreen_phone_ring_timer);
                                                                         text.setText(info + " " + sec);

                                                                     }

                                                                     @Override
                                                                     public void onFinish() {
                                                                         // When the countdown ends the looping player starts.
                                                                         // Cancel is then hidden and the positive button
                                                                         // becomes Stop, which dismisses the dialog so the
                                                                         // dismiss listener stops and releases the player.
                                                                         if (mp != null) {
                                                                             mp.start();
                                                                         }
                                                                         text.setText(R.string.lockscreen_ringing);

                                                                         negetiveButton.setVisibility(View.INVISIBLE);
                                                                         positiveButton.setText(R.string.stop_btn_lbl);

                                                                         positiveButton.setOnClickListener(new View.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(View view) {

                                                                                 dialog.dismiss();
                                                                             }
                                                                         });
                                                                     }
                                                                 }.start();

                                                                 // Cancel stops the timer before dismissing, so
                                                                 // onFinish cannot start ringing after the dialog is
                                                                 // gone.
                                                                 negetiveButton.setOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View view) {

                                                                         cdTimer.cancel();
                                                                         dialog.dismiss();
                                                                     }
                                                                 });

                                                                 // Covers cancels from the back key or an outside
                                                                 // touch, which skip the negative button and would
                                                                 // otherwise leave the timer running.
                                                                 dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                     @Override
                                                                     public void onCancel(DialogInterface dialogInterface) {
                                                                         cdTimer.cancel();
                                                                     }
                                                                 });

                                                                 // "Ring now" cancels the pending countdown and calls
                                                                 // onFinish directly to switch the dialog into its
                                                                 // ringing state at once.
                                                                 positiveButton.setOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View view) {

                                                                         cdTimer.cancel();
                                                                         cdTimer.onFinish();
                                                                         if (mp != null) {
                                                                             mp.start();
                                                                         }

                                                                     }
                                                                 });
                                                             }

                                                         }
        );

        //SMS Button
        getSOSNames();
        // The SMS button builds the message, then opens a countdown dialog only when there is at
        // least one named SOS contact.
        v.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View view) {

                // Weather is re-read on each click so the coordinates are current. Locale.ROOT
                // with %.4f always uses a dot separator and four decimals; for example, latitude
                // 22.54321 becomes 22.5432.
                w = OpenWeatherMap.getWeather();

                if (w != null && w.location != null) {
                    sms_msg = "我在以下地点急需援助，请马上联系我，谢谢。\ngoogle.cn/maps/?q="
                            + String.format(Locale.ROOT, "%.4f", w.location.getLatitude()) + "," + String.format(Locale.ROOT, "%.4f", w.location.getLongitude());
                }else{
                    // Without location data, the message is only the fixed help-request sentence
                    // followed by a newline.
                    sms_msg = "我在以下地点急需援助，请马上联系我，谢谢。\n";
                }

                                                                // getSOSNames reloads sm before this check is
                                                                // evaluated, so both conditions reflect freshly
                                                                // saved contacts. With no names, the click only
                                                                // rebuilds sms_msg.
                                                                if (sm!=null && getSOSNames().size()>0) {

                    // As in the ring dialog, the SOS panel is hidden only when the host is not
                    // AppSOSActivity.
                    if (!(getActivity() instanceof AppSOSActivity)) {
                        v.findViewById(R.id.sos_alert).setVisibility(View.INVISIBLE);
                    }

                                                                    final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
                                                                    dialog.setContentView(R.layout.dialog_frag);

                                                                    final TextView text = (TextView) dialog.findViewById(R.id.diolog_info);

                                                                    // The disclaimer is shown only in the SMS dialog,
                                                                    // not in the ring dialog.
                                                                    dialog.findViewById(R.id.disclaimer_txt).setVisibility(View.VISIBLE);

                                                                    final Button negetiveButton = (Button) dialog.findViewById(R.id.nege_btn);
                                                                    final Button positiveButton = (Button) dialog.findViewById(R.id.pose_btn);
                                                                    negetiveButton.setText(R.string.cancel_btn_lbl);
                                                                    positiveButton.setText(R.string.lockscreen_send_now_btn_lbl);
                                                                    positiveButton.setTextColor(getResources().getColor(R.color.honeyShare));

                                                                    dialog.show();

                    // Names are joined with ", " and the trailing two characters removed; the size
                    // check above guarantees at least one name, so the substring is in range. For
                    // example, [A, B] gives "A, B, ", then "A, B" followed by two newlines.
                    List<String> names = getSOSNames();
                    final String info = getString(R.string.lockscreen_alert_sms_lbl);
                    final String in = getString(R.string.countdown_in) + " ";
                    final String secs = " " + getString(R.string.countdown_secs);
                    String nameList = "";
                    for (String n : names) {
                        nameList += n + ", ";
                    }
                    nameList = nameList.substring(0, nameList.length() - 2);
                    nameList += "\n\n";
                    final String namesList = nameList;
                                                                    // Each tick shows the alert label, the name list,
                                                                    // then "in N secs" using the same 500 ms ticks and
                                                                    // integer seconds as the ring timer.
                                                                    final CountDownTimer cdTimer = new CountDownTimer(5000, 500) {

                                                                        @Override
                                                                        public void onTick(long millisUntilFinished) {

                                                                            int sec = (int) millisUntilFinished / 1000;

                                                                            text.setText(info +" "+ namesList + in + sec + secs);

                                                                        }

                                                                        @Override
                                                                        public void onFinish() {
                            // Sends to every complete contact slot using sms_msg from this click;
                            // the returned name list is not used here.
                            SendSMS();
                                                                            text.setText(R.string.lockscreen_sms_sent);
                                                                            // After sending, Cancel is hidden and the positive
                                                                            // button becomes OK, which only dismisses the
                                                                            // dialog.
                                                                            negetiveButton.setVisibility(View.INVISIBLE);

                                                                            positiveButton.setText(R.string.ok_btn_lbl);

                                                                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {

                                                                                    dialog.dismiss();
                                                                                }
                                                                            });
                                                                        }
                                                                    }.start();

                                                                    // Cancel stops the timer first, so no message is
                                                                    // sent after dismissal.
                                                                    negetiveButton.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            cdTimer.cancel();
                                                                            dialog.dismiss();
                                                                        }
                                                                    });

                                                                    // Back key or outside-touch cancels also stop the
                                                                    // timer, so nothing is sent.
                                                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                        @Override
                                                                        public void onCancel(DialogInterface dialogInterface) {
                                                                            cdTimer.cancel();
                                                                        }
                                                                    });

                                                                    // "Send now" cancels the timer and runs onFinish
                                                                    // directly, so messages go out once, immediately,
                                                                    // rather than again when the timer would have ended.
                                                                    positiveButton.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {

                                                                            cdTimer.cancel();
                                                                            cdTimer.onFinish();

                                                                        }
                                                                    });

                                                                }
                                                            }

                                                        }
        );
    }

    /**
     * Reloads contacts from storage on every call and stores them in the sm field, then collects
     * non-empty names in slot order 1 to 3. The result is empty when loading gives null or every
     * name is blank.
     */
    private List<String> getSOSNames() {
        List<String> names = new ArrayList<String>();
        sm = SOS.load(this.getContext());

        if (sm != null) {
            if (sm.sosName1 != null && sm.sosName1.length() > 0) {
                names.add(sm.sosName1);
            }
            if (sm.sosName2 != null && sm.sosName2.length() > 0) {
                names.add(sm.sosName2);
            }
            if (sm.sosName3 != null && sm.sosName3.length() > 0) {
                names.add(sm.sosName3);
            }
        }

        return names;
    }

    /**
     * Loads its own copy of the contacts and texts each slot where both name and number are
     * non-empty. It returns the names of the slots that were sent, in slot order.
     */
    private List<String> SendSMS() {

        List<String> name = new ArrayList<String>();

        SOS sm = SOS.load(this.getContext());

        if (sm != null) {
            if (!sm.sosName1.equals("") && !sm.sosNumber1.equals("")) {
                sendSMS(sm.sosNumber1, sms_msg);
                name.add(sm.sosName1);
            }
            if (!sm.sosName2.equals("") && !sm.sosNumber2.equals("")) {
                sendSMS(sm.sosNumber2, sms_msg);
                name.add(sm.sosName2);
            }
            if (!sm.sosName3.equals("") && !sm.sosNumber3.equals("")) {
                sendSMS(sm.sosNumber3, sms_msg);
                name.add(sm.sosName3);
            }
        }
        return name;
    }

    /**
     * Sends through the default SmsManager without sent or delivery intents, so no result is
     * reported back. The app needs the SEND_SMS permission granted.
     */
    private void sendSMS(String phoneNumber, String message) {

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Uses the "ringtone" preference as a URI when it is non-empty, otherwise the system's default
     * ringtone. MediaPlayer.create returns null when it cannot open the URI, and this method
     * passes that null on to the caller.
     */
    private MediaPlayer makeRing() {

        String ringtone = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("ringtone", "");

        Uri uri = null;
        if(ringtone.length() > 0) {
            uri = Uri.parse(ringtone);
        } else {
            uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        }
        MediaPlayer mpa = MediaPlayer.create(getActivity(), uri);

        // Looping keeps the tone playing until the dialog's dismiss listener stops it.
        if (mpa != null)
            mpa.setLooping(true);

        return mpa;
    }

    /**
     * Loads two fonts from assets on each call: the regular font goes to the date, location and
     * weather text, and the second goes to the time clock.
     */
    private void changeFont(View v) {

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "noto_regular.ttf");
        ((TextClock) v.findViewById(R.id.date_clock)).setTypeface(tf);
        ((TextView) v.findViewById(R.id.location_txt)).setTypeface(tf);
        ((TextView) v.findViewById(R.id.weather_txt)).setTypeface(tf);

        // The time clock alone gets this font, so it looks different from the date line above it.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "itc_avant_xlt.otf");
        ((TextClock) v.findViewById(R.id.time_clock)).setTypeface(tf);
    }
}
