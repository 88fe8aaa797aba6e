/*
 * Shows the stored user profile's name, gender and date of birth, and copies edits into the shared
 * HoneyShareApplication.user_profile object and into this class's static fields. onCreateView
 * loads the profile if it is absent, fills the name box, the gender radio group and the date text,
 * and then attaches listeners. The name watcher writes fullname on every keystroke. The date
 * picker writes a zero-padded yyyy-MM-dd string and calls saveInfo, and a gender change also calls
 * saveInfo. saveInfo gathers the current name, date, phone and checked gender into the static
 * fields. Because each listener is attached after its view is filled, filling the form does not
 * count as a change.
 */
package com.quameria.honeyshare.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.types.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A Fragment named ProfileFragment shows and captures basic user information
 * (name, gender and date of birth).
 *
 */

public class ProfileFragment extends Fragment {


    private static final String TAG = "ProfileFragment";
    /**
     * Set to true by the name watcher and by saveInfo. Nothing in this class sets it back to
     * false.
     */
    public static Boolean detailsChanged=false;

    /**
     * These are read once, when the class loads, and stay null if user_profile is not set by then.
     * Later profile edits reach them only through saveInfo or the name watcher.
     */
    public static String nameNew=HoneyShareApplication.user_profile != null ? HoneyShareApplication.user_profile.fullname : null;
    public static String dobNew=HoneyShareApplication.user_profile != null ? HoneyShareApplication.user_profile.dateOfBirth : null;
    public static String genderNew=HoneyShareApplication.user_profile != null ? HoneyShareApplication.user_profile.gender : null;
    public static String phone=HoneyShareApplication.user_profile != null ? HoneyShareApplication.user_profile.phoneNumber : null;

    /**
     * Takes no arguments, because all displayed state comes from the application's shared profile.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    /**
     * Root view inflated in onCreateView. The listeners keep it so they can pass it to saveInfo.
     */
    View vi;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vi=  inflater.inflate(R.layout.fragment_profile, container, false);
        // Storage is read only when no profile is held yet. Everything below dereferences
        // user_profile, so this has to run first.
        if(HoneyShareApplication.user_profile == null){
            HoneyShareApplication.user_profile = UserProfile.load(HoneyShareApplication.getContext());
        }

        // ================================================================ Name =========================================
        EditText name = (EditText)vi.findViewById(R.id.setup_name);
        // A null fullname is shown as an empty box rather than the text "null".
        String Name = "";
        if(HoneyShareApplication.user_profile.fullname != null){
            Name = HoneyShareApplication.user_profile.fullname;
        }
        // The text is set before the watcher is attached, so filling the box does not set
        // detailsChanged.
        name.setText(Name);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke, so fullname gets the untrimmed text, while
                // saveInfo later stores a trimmed copy in nameNew.
                detailsChanged= true;
                nameNew= s.toString();
                HoneyShareApplication.user_profile.fullname = nameNew;
                Log.e("NameChanged", String.valueOf(detailsChanged));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // ================================================================ Gender =========================================
        RadioGroup rg = (RadioGroup)vi.findViewById(R.id.setup_gender_rg);
        // Only "m", in either case, selects male. Null, empty or any other value selects female.
        if(HoneyShareApplication.user_profile.gender != null && HoneyShareApplication.user_profile.gender.toLowerCase().equals("m")){
            rg.check(R.id.setup_male_rb);
        }else{
            rg.check(R.id.setup_female_rb);
        }
        // ================================================================ Birthday =========================================
        TextView dobText = (TextView)vi.findViewById(R.id.setup_dob_txt);

        if(HoneyShareApplication.user_profile.dateOfBirth != null && HoneyShareApplication.user_profile.dateOfBirth.length() > 0){
            try{
                // One-digit parts are padded so the strict pattern parses: "1990-3-7" becomes
                // "1990-03-07" and is written back to the profile, then shown in medium local
                // style. A value with fewer than three parts throws an index exception, which
                // lands in the catch and clears the text.
                String[] dobParts = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                if(dobParts[1].length()==1){
                    dobParts[1] = "0"+dobParts[1];
                }
                if(dobParts[2].length()==1){
                    dobParts[2] = "0"+dobParts[2];
                }
                HoneyShareApplication.user_profile.dateOfBirth = dobParts[0]+"-"+dobParts[1]+"-"+dobParts[2];
                Date ds = new SimpleDateFormat("yyyy-MM-dd").parse(HoneyShareApplication.user_profile.dateOfBirth);
                // The default locale is used here, and languageFragment.changeLang changes that
                // default, so the shown date follows the chosen app language.
                String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(ds);
                dobText.setText(dateString);
            }catch(Exception pe){
                pe.printStackTrace();
                dobText.setText("");
            }
        }else{
            dobText.setText("");
        }

        vi.findViewById(R.id.setup_dob_layout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View vc) {
                String[] dob_array;
                // The pattern accepts one-to-four-digit years and one-or-two-digit months and
                // days, so both padded and unpadded stored forms reopen the picker at the saved
                // date.
                if(HoneyShareApplication.user_profile.dateOfBirth != null && HoneyShareApplication.user_profile.dateOfBirth.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}")){
                    dob_array = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                }else{
                    // No date is saved yet, or the saved one is not three numeric parts. Calendar
                    // month 1 is February, but the string carries 1 and the picker later gets
                    // 1 - 1 = 0, so the dialog opens on 1 January 1999.
                    Calendar c = Calendar.getInstance();
                    c.set(1999,1,1);
                    dob_array = (c.get(Calendar.YEAR)+"-"+c.get(Calendar.MONTH)+"-"+c.get(Calendar.DAY_OF_MONTH)).split("-");
                }
                // DatePickerDialog months are zero-based, so the stored one-based month is reduced
                // by one.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker month is zero-based. Picking 7 March 1990 gives month 2, so
                        // the string is "1990-3-7" before the padding below turns it into
                        // "1990-03-07".
                        HoneyShareApplication.user_profile.dateOfBirth = year+"-"+(month+1)+"-"+dayOfMonth;
                        try{
                            String[] dobParts = HoneyShareApplication.user_profile.dateOfBirth.split("-");
                            if(dobParts[1].length()==1){
                                dobParts[1] = "0"+dobParts[1];
                            }
                            if(dobParts[2].length()==1){
                                dobParts[2] = "0"+dobParts[2];
                            }
                            HoneyShareApplication.user_profile.dateOfBirth = dobParts[0]+"-"+dobParts[1]+"-"+dobParts[2];
                            Date ds = new SimpleDateFormat("yyyy-MM-dd").parse(HoneyShareApplication.user_profile.dateOfBirth);
                            String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(ds);
                            dobText.setText(dateString);
                            // saveInfo runs only after the date has been parsed and shown; a parse
                            // failure skips it.
                            saveInfo(vi);
                        }catch(Exception pe){
                            pe.printStackTrace();
                            dobText.setText("");
                        }
                    }
                },Integer.valueOf(dob_array[0]),Integer.valueOf(dob_array[1])-1,Integer.valueOf(dob_array[2]));
                dpd.show();
            }
        });

        // This is the same group as rg above, and its listener is attached after the initial
        // check, so the startup selection does not call saveInfo.
        RadioGroup radioGroup= (RadioGroup) vi.findViewById(R.id.setup_gender_rg);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveInfo(vi );
            }
        });


        return vi;

    }

    /**
     * Reads from the views and the shared profile instead of taking arguments. The name is
     * trimmed, and a null phone becomes an empty string. Gender is not written into user_profile
     * here, only into genderNew.
     */
    private void saveInfo(View vi ){
        detailsChanged= true;
        nameNew= ((EditText) vi.findViewById(R.id.setup_name)).getText().toString().trim();
        dobNew=HoneyShareApplication.user_profile.dateOfBirth;
        phone= HoneyShareApplication.user_profile.phoneNumber!=null? HoneyShareApplication.user_profile.phoneNumber:"";
        RadioGroup radioGroup= (RadioGroup) vi.findViewById(R.id.setup_gender_rg);

        // Gender is taken from the checked radio button's tag, uppercased, so each button in the
        // group needs a tag and one button must be checked.
        genderNew=vi.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString().toUpperCase();


    }







}
