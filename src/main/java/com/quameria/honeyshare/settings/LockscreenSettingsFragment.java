/*
 * Lets the user configure the lockscreen and the emergency alert: two switches, three emergency
 * contact slots, a wallpaper and a ringtone. onCreateView fills the contact slots from the saved
 * SOS record, restores the switches from SharedPreferences and wires every button, and only then
 * decides which slots show a contact and which show a chooser. Each picker reports back through
 * onActivityResult, which routes by request code to the contact, wallpaper, crop and ringtone
 * handlers. Before each contact pick, the clicked slot's views are stored in the currentContact
 * fields, and handleContactResult writes into whichever slot was stored last. Every contact change
 * ends in updateSOS, which rereads all three slots, saves them locally and sends them to the
 * backend.
 */
package com.quameria.honeyshare.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.types.SOS;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The fragment holds no arguments, so newInstance and the default constructor produce the same
 * thing.
 */
public class LockscreenSettingsFragment extends Fragment {
    private static final String TAG = "LSFragment";
    /**
     * These request codes are what onActivityResult switches on to tell the three pickers apart;
     * the crop result arrives under Crop.REQUEST_CROP instead.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int WALLPAPER_PICKER_RESULT = 1002;
    private static final int RINGTONE_PICKER_RESULT = 1003;
    /**
     * These four fields name the slot a pending contact pick belongs to. They stay null until a
     * slot button is clicked. The picker's result arrives later in onActivityResult with no slot
     * information, so handleContactResult relies on them.
     */
    private TextView currentContactName = null;
    private TextView currentContactNumber = null;
    private View currentContactView = null;
    private View currentContactChooser = null;
    /**
     * Assigned in onCreateView, then used for the keys "lockscreen", "alert" and "ringtone".
     */
    private SharedPreferences sp;
    /**
     * Loaded by setSwitchData from preferences, defaulting to true; the alert switch's current
     * state is read from the view, not from this field.
     */
    private Boolean alert;

    /**
     * Snapshot of the three slots' texts, refreshed by updateSOS just before it builds the SOS
     * record.
     */
    private String con_1_num, con_2_num, con_3_num, con_1_name, con_2_name, con_3_name;
    /**
     * Root view kept so that updateSOS, which result callbacks call without a view argument, can
     * find the slot TextViews.
     */
    private View vw;
    private Boolean lockscreen;
    public static LockscreenSettingsFragment newInstance() {
        LockscreenSettingsFragment fragment = new LockscreenSettingsFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_setup_lockscreen, container, false);
        // The preferences file is named after the package. It has to be opened before
        // setSwitchData, which reads it immediately; the listeners read it only when clicked.
        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        buttons(v);
        setSwitchData(v);
        // getAlertInfo must run before functions, because functions chooses each slot's visibility
        // from the name text that getAlertInfo fills in.
        getAlertInfo(v);
        functions(v);

        // Initial snapshot taken after the saved SOS names and numbers have been written into the
        // views.
        con_1_name = ((TextView) v.findViewById(R.id.contact_1_name)).getText().toString();
        con_1_num = ((TextView) v.findViewById(R.id.contact_1_number)).getText().toString();
        con_2_name = ((TextView) v.findViewById(R.id.contact_2_name)).getText().toString();
        con_2_num = ((TextView) v.findViewById(R.id.contact_2_number)).getText().toString();
        con_3_name = ((TextView) v.findViewById(R.id.contact_3_name)).getText().toString();
        con_3_num = ((TextView) v.findViewById(R.id.contact_3_number)).getText().toString();
        vw = v;
        return v;
    }

    @Override
    @Nullable
    public View getView() {
        return super.getView();
    }

    /**
     * Applies the same rule to each slot: a non-empty name shows the contact row and hides the
     * chooser, otherwise the reverse. For example, with no saved slot 2 name the text is "", so
     * contact_2 is GONE and contact_2_chooser is VISIBLE.
     */
    private void functions(View v){
        String con1 = ((TextView) v.findViewById(R.id.contact_1_name)).getText().toString();
        String con2 = ((TextView) v.findViewById(R.id.contact_2_name)).getText().toString();
        String con3 = ((TextView) v.findViewById(R.id.contact_3_name)).getText().toString();
        if(con1 != null && !con1.equals("")){
            v.findViewById(R.id.contact_1).setVisibility(View.VISIBLE);
            v.findViewById(R.id.contact_1_chooser).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.contact_1).setVisibility(View.GONE);
            v.findViewById(R.id.contact_1_chooser).setVisibility(View.VISIBLE);
        }
        if(con2 != null && !con2.equals("")){
            v.findViewById(R.id.contact_2).setVisibility(View.VISIBLE);
            v.findViewById(R.id.contact_2_chooser).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.contact_2).setVisibility(View.GONE);
            v.findViewById(R.id.contact_2_chooser).setVisibility(View.VISIBLE);
        }
        if(con3 != null && !con3.equals("")){
            v.findViewById(R.id.contact_3).setVisibility(View.VISIBLE);
            v.findViewById(R.id.contact_3_chooser).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.contact_3).setVisibility(View.GONE);
            v.findViewById(R.id.contact_3_chooser).setVisibility(View.VISIBLE);
        }
    }

    /**
     * select_contact_N_btn and choose_N act the same way for slot N: both record that slot's views
     * and open the contact picker. delete_contact_N_btn clears slot N.
     */
    private void buttons(final View v) {
        v.findViewById(R.id.select_contact_1_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                // The slot is recorded before the picker starts because the result comes back
                // asynchronously and must know where to land.
                currentContactName = (TextView)v.findViewById(R.id.contact_1_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_1_number);
                currentContactView = v.findViewById(R.id.contact_1);
                currentContactChooser = v.findViewById(R.id.contact_1_chooser);
                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.select_contact_2_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactName = (TextView)v.findViewById(R.id.contact_2_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_2_number);
                currentContactView = v.findViewById(R.id.contact_2);
                currentContactChooser = v.findViewById(R.id.contact_2_chooser);

                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.select_contact_3_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactName = (TextView)v.findViewById(R.id.contact_3_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_3_number);
                currentContactView = v.findViewById(R.id.contact_3);
                currentContactChooser = v.findViewById(R.id.contact_3_chooser);

                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.choose_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactName = (TextView)v.findViewById(R.id.contact_1_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_1_number);
                currentContactView = v.findViewById(R.id.contact_1);
                currentContactChooser = v.findViewById(R.id.contact_1_chooser);
                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.choose_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactName = (TextView)v.findViewById(R.id.contact_2_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_2_number);
                currentContactView = v.findViewById(R.id.contact_2);
                currentContactChooser = v.findViewById(R.id.contact_2_chooser);

                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.choose_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactName = (TextView)v.findViewById(R.id.contact_3_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_3_number);
                currentContactView = v.findViewById(R.id.contact_3);
                currentContactChooser = v.findViewById(R.id.contact_3_chooser);

                doLaunchContactPicker(v);
            }
        });

        v.findViewById(R.id.delete_contact_1_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                // Also setting the shared fields here means that later picks and deletes see the
                // same slot views; removeContact receives them directly.
                currentContactView = v.findViewById(R.id.contact_1);
                currentContactChooser = v.findViewById(R.id.contact_1_chooser);

                currentContactName = (TextView)v.findViewById(R.id.contact_1_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_1_number);

                removeContact(v, currentContactChooser,  currentContactView, currentContactName, currentContactNumber);
            }
        });

        v.findViewById(R.id.delete_contact_2_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactView = v.findViewById(R.id.contact_2);
                currentContactChooser = v.findViewById(R.id.contact_2_chooser);

                currentContactName = (TextView)v.findViewById(R.id.contact_2_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_2_number);

                removeContact(v, currentContactChooser,  currentContactView, currentContactName, currentContactNumber);
            }
        });

        v.findViewById(R.id.delete_contact_3_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                currentContactView = v.findViewById(R.id.contact_3);
                currentContactChooser = v.findViewById(R.id.contact_3_chooser);

                currentContactName = (TextView)v.findViewById(R.id.contact_3_name);
                currentContactNumber = (TextView)v.findViewById(R.id.contact_3_number);

                removeContact(v, currentContactChooser,  currentContactView, currentContactName, currentContactNumber);
            }
        });


        // Toggling hides or shows the switch's control panel, then saveSwitchData persists both
        // switches, not only this one.
        final SwitchCompat sc = (SwitchCompat)v.findViewById(R.id.lockscreen_switch);
        sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                if(!sc.isChecked()){
                    v.findViewById(R.id.lockscreen_control_layout).setVisibility(View.GONE);
                }else{
                    v.findViewById(R.id.lockscreen_control_layout).setVisibility(View.VISIBLE);
                }
                saveSwitchData(v);
            }
        });
        final SwitchCompat alert_b = (SwitchCompat)v.findViewById(R.id.alert_switch);
        alert_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vc) {
                if(!alert_b.isChecked()){
                    v.findViewById(R.id.alert_control_layout).setVisibility(View.GONE);
                }else{
                    v.findViewById(R.id.alert_control_layout).setVisibility(View.VISIBLE);
                }
                saveSwitchData(v);
            }
        });

        v.findViewById(R.id.change_wall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the content URI from the result's getData is used later; WallPaperSet hands
                // it to Crop.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.putExtra("return-data", true);
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(photoPickerIntent, WALLPAPER_PICKER_RESULT);
            }
        });

        v.findViewById(R.id.change_tone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker opens on the saved ringtone. If none is saved, or the empty string
                // stored for the silent choice is found, it opens on the system default ringtone.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
                String ringtone = sp.getString("ringtone", "");
                Uri uri = null;

                if (ringtone.length() > 0)
                    uri = Uri.parse(ringtone);
                else
                    uri = RingtoneManager.getActualDefaultRingtoneUri(HoneyShareApplication.getContext(), RingtoneManager.TYPE_RINGTONE);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                startActivityForResult(intent, RINGTONE_PICKER_RESULT);
            }
        });
    }

    /**
     * Writes both switch states on every toggle. Each write is committed synchronously and
     * separately.
     */
    private void saveSwitchData(final View v){
        Boolean lock = ((SwitchCompat)v.findViewById(R.id.lockscreen_switch)).isChecked();
        Boolean alert = ((SwitchCompat)v.findViewById(R.id.alert_switch)).isChecked();
        sp.edit().putBoolean("lockscreen", lock).commit();
        sp.edit().putBoolean("alert", alert).commit();
    }

    /**
     * Returns the display size in pixels. WallPaperSet uses it as the crop aspect ratio, so a
     * 1080x1920 screen gives a 1080:1920 (9:16) crop that matches the screen.
     */
    private Point getScreenSize(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    /**
     * Missing keys default to true, so on first run both switches are on and both control panels
     * are visible.
     */
    private void setSwitchData(View v){
        lockscreen = sp.getBoolean("lockscreen", true);
        alert = sp.getBoolean("alert", true);
        if(lockscreen) {
            ((SwitchCompat) v.findViewById(R.id.lockscreen_switch)).setChecked(true);
            v.findViewById(R.id.lockscreen_control_layout).setVisibility(View.VISIBLE);
        }else{
            ((SwitchCompat) v.findViewById(R.id.lockscreen_switch)).setChecked(false);
            v.findViewById(R.id.lockscreen_control_layout).setVisibility(View.GONE);
        }
        if(alert) {
            ((SwitchCompat) v.findViewById(R.id.alert_switch)).setChecked(true);
            v.findViewById(R.id.alert_control_layout).setVisibility(View.VISIBLE);
        }else{
            ((SwitchCompat) v.findViewById(R.id.alert_switch)).setChecked(false);
            v.findViewById(R.id.alert_control_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Empties the slot's texts before updateSOS, so the saved and uploaded record carries "" for
     * that slot's name and number.
     */
    private void removeContact(View v, View chooser, View Contact, TextView name, TextView num){
        chooser.setVisibility(View.VISIBLE);
        Contact.setVisibility(View.GONE);

        name.setText("");
        num.setText("");

        updateSOS();
    }
    /**
     * Launches the system contact picker app
     *
     * @param view requires a reference to a view
     */
    private void doLaunchContactPicker(final View view) {

        // The chosen contact comes back to onActivityResult under CONTACT_PICKER_RESULT.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, so the slot, wallpaper and ringtone stay as they
        // were. An unknown request code matches no case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    handleContactResult(data);
                    break;
                case WALLPAPER_PICKER_RESULT:
                    WallPaperSet(data);
                    break;
                case RINGTONE_PICKER_RESULT:
                    ringtoneSet(data);
                    break;
                // Crop.getOutput gives back the output URI passed to Crop.of in WallPaperSet,
                // which is the cache file "cropped".
                case Crop.REQUEST_CROP:
                    wallpaperSave(Crop.getOutput(data));
                    break;
            }
        }
    }

    /**
     * Called by onActivityResult when a contact has been picked.
     * @param data all information the requested activity has packed into an intent (URI to resource)
     */
    private void handleContactResult(final Intent data) {
        // Starts empty, so a contact with no phone rows is saved with an empty number.
        String phoneNumber = "";
        try {
            Uri result = data.getData();
            // A contact URI ends in the contact's id, for example ".../contacts/42" gives "42".
            // That id is matched against Phone.CONTACT_ID below.
            String id = result.getLastPathSegment();
            Cursor cursor = getActivity().getContentResolver().query(result, null, null, null, null);

            // An empty cursor leaves the slot unchanged, but updateSOS still runs after the try.
            if (cursor.moveToFirst()) {
                // get the contact's information by using
                // the URI
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // get the contact's first non-empty phone number
                Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                // Takes the first phone row with a non-empty number and stops there. The TYPE
                // value is read but not used.
                while (phones.moveToNext()) {
                    phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (phoneNumber.length() > 0) {
                        Log.d("Contact Name ", phoneNumber);
                        break;
                    }
                }
                phones.close();

                currentContactNumber.setText(phoneNumber);
                currentContactName.setText(name);

                currentContactChooser.setVisibility(View.GONE);
                currentContactView.setVisibility(View.VISIBLE);
            }
            cursor.close();
        }catch(Exception e){
            // Any exception, such as a null cursor, returns the slot to its chooser while leaving
            // its name and number texts unchanged.
            currentContactChooser.setVisibility(View.VISIBLE);
            currentContactView.setVisibility(View.GONE);
        }
        // Runs whether the pick succeeded, found nothing or failed, so the saved record always
        // matches what the slots now hold.
        updateSOS();
    }

    /**
     * A null intent skips cropping. Each crop writes to the same cache file "cropped", replacing
     * the previous one.
     */
    private void WallPaperSet(final Intent data) {
        if (data != null) {
            Uri pickedImage = data.getData();
            Uri output = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));

            // The crop is started for this fragment, so its result comes back to the switch above.
            Crop.of(pickedImage, output).withAspect(getScreenSize().x, getScreenSize().y).start(getContext(), this);
        }
    }

    /** Copies the cropped wallpaper to bg.png, which the lockscreen shows. */
    private void wallpaperSave(Uri cropped) {
        // Copies the cropped bytes unchanged into the app-private file bg.png, 8192 bytes at a
        // time. Any IOException is only logged, so a failed copy gives no sign in the UI.
        try {
            InputStream in = getContext().getContentResolver().openInputStream(cropped);
            FileOutputStream out = new FileOutputStream(getContext().getFileStreamPath("bg.png"));
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "wallpaperSave: " + e.getMessage());
        }
    }

    private void ringtoneSet(Intent data) {
        // Stored as a string so the change_tone listener can parse it back with Uri.parse. The
        // silent choice picks no Uri and stores "", which stands for the default ringtone.
        Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI comes from the silent choice, as the comment above explains.
        String ringtone = picked != null ? picked.toString() : "";
        sp.edit().putString("ringtone", ringtone).commit();
    }

    private void getAlertInfo(View v){
        // A null result means nothing is saved yet, and every slot keeps its empty layout text.
        SOS sos = SOS.load(HoneyShareApplication.getContext());

        if(sos != null){
            if(sos.sosNumber1 != null){
                // Debug log for slot 1 only.
                Log.d(TAG, "SOS: 1 " + sos.sosNumber1 + ", " + sos.sosName1);
            }

            // A slot is filled only when its saved name is non-empty. Its number is copied along
            // with the name.
            if(sos.sosName1 != null && !sos.sosName1.equals("")){
                ((TextView)v.findViewById(R.id.contact_1_name)).setText(sos.sosName1);
                ((TextView)v.findViewById(R.id.contact_1_number)).setText(sos.sosNumber1);
            }
            if(sos.sosName2 != null && !sos.sosName2.equals("")){
                ((TextView)v.findViewById(R.id.contact_2_name)).setText(sos.sosName2);
                ((TextView)v.findViewById(R.id.contact_2_number)).setText(sos.sosNumber2);
            }
            if(sos.sosName3 != null && !sos.sosName3.equals("")){
                ((TextView)v.findViewById(R.id.contact_3_name)).setText(sos.sosName3);
                ((TextView)v.findViewById(R.id.contact_3_number)).setText(sos.sosNumber3);
            }
        }
    }

    /**
     * Rebuilds the record from all three slots in the root view, so changing one slot resaves the
     * other two unchanged.
     */
    private void updateSOS(){
        con_1_name = ((TextView) vw.findViewById(R.id.contact_1_name)).getText().toString();
        con_1_num = ((TextView) vw.findViewById(R.id.contact_1_number)).getText().toString();
        con_2_name = ((TextView) vw.findViewById(R.id.contact_2_name)).getText().toString();
        con_2_num = ((TextView) vw.findViewById(R.id.contact_2_number)).getText().toString();
        con_3_name = ((TextView) vw.findViewById(R.id.contact_3_name)).getText().toString();
        con_3_num = ((TextView) vw.findViewById(R.id.contact_3_number)).getText().toString();
        // Null checks substitute "" so the SOS record never holds null for a slot.
        if(con_1_name == null){
            con_1_name = "";
        }
        if(con_2_name == null){
            con_2_name = "";
        }
        if(con_3_name == null){
            con_3_name = "";
        }
        if(con_1_num == null){
            con_1_num = "";
        }
        if(con_2_num == null){
            con_2_num = "";
        }
        if(con_3_num == null){
            con_3_num = "";
        }

        // The constructor takes the three names first and then the three numbers, so the order of
        // these arguments matters.
        SOS sos = new SOS(con_1_name,con_2_name,con_3_name,con_1_num,con_2_num,con_3_num);
        sos.save(getActivity());
        // The same record saved locally is sent as JSON to the backend under "updateSOSNumber".
        // The callback ignores the response.
        DataHandler.SendRequestToBackend("updateSOSNumber", new GsonBuilder().create().toJson(sos), new DataHandler.BackgroundCallback() {
            @Override
            public void backgroundCallback(String data) {
            }
        });
    }
}
