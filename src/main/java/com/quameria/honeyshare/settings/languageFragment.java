/*
 * Lets the user choose the app language from four radio buttons and applies the choice.
 * onCreateView only inflates the layout. onResume finds the radio group, checks the button
 * matching the code from HoneyShareApplication.getLang, and then attaches listeners. Clicking a
 * row checks its radio button. The group listener maps the checked button to a Locale, applies it
 * through changeLang, which also recreates the activity, and stores a matching code with
 * HoneyShareApplication.setLang.
 */
package com.quameria.honeyshare.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;

import java.util.Locale;

/**
 * A Fragment named languageFragment displays the content of the fragment xml
 * which uses a Radio Group for selection input.
 *
 */

public class languageFragment extends Fragment {


    private SharedPreferences sp;
    /**
     * Language radio group, assigned in onResume before setLang and the listeners use it.
     */
    private RadioGroup rg;
    /**
     * Root view from onCreateView, reused in onResume to find the group and rows.
     */
    private View v;

    public languageFragment() {
        // Required empty public constructor
    }

    public static languageFragment newInstance() {
        languageFragment fragment = new languageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.v = inflater.inflate(R.layout.fragment_setup_language, container, false);
        return this.v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // functions runs before buttons attaches the listener, so checking the stored language
        // does not run changeLang. setLang uses rg, so it is assigned first. Both run on every
        // resume.
        rg = (RadioGroup)v.findViewById(R.id.lang_rg);
        functions(v);
        buttons(v);
    }

    private
    void functions(View v){

        //  ====================================== Set All values after init =====================================
        setLang();
    }

    private
    void buttons(View v){

        // This reassigns the same group already set in onResume.
        rg = (RadioGroup)v.findViewById(R.id.lang_rg);

        // Each row's click only checks its radio button; the group listener below does the actual
        // switch.
        v.findViewById(R.id.default_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rg.check(R.id.defaul_lang_rb);
            }
        });
        v.findViewById(R.id.en_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rg.check(R.id.en_rb);
            }
        });
        v.findViewById(R.id.cn_sc_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rg.check(R.id.cn_sc_rb);
            }
        });
        v.findViewById(R.id.cn_tra_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rg.check(R.id.cn_tra_rb);
            }
        });

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unrecognised button id leaves the locale unchanged and stores DEFAULT.
                String lang = "DEFAULT";
                switch(rg.getCheckedRadioButtonId()){
                    //  =============================================== Default ==================
                    case R.id.defaul_lang_rb:
                        // The system resources' locale is used, so Default follows the device
                        // language even after the app overrode its own resources.
                        changeLang(Resources.getSystem().getConfiguration().locale);
                        lang = "DEFAULT";
                        break;
                    case R.id.en_rb:
                        changeLang(new Locale("en"));
                        lang = "EN";
                        break;
                    case R.id.cn_sc_rb:
                        // Locale uppercases the country, so this gives zh_CN here and zh_TW below,
                        // matching the simplified and traditional Chinese codes.
                        changeLang(new Locale("zh","cn"));
                        lang = "CN_SC";
                        break;
                    case R.id.cn_tra_rb:
                        changeLang(new Locale("zh", "tw"));
                        lang = "CN_TRA";
                        break;
                    default:
                        //  Nothing
                        break;
                }
                // The stored code is what setLang reads back to pick the checked button on the
                // next resume.
                HoneyShareApplication.setLang(lang);
            }
        });
    }



    /*
    Applies the given locale to the app resources and recreates the activity
     */
    public void changeLang(Locale language) {
        // Changing the JVM default also changes date formats that use Locale.getDefault, such as
        // the birthday text in ProfileFragment.
        Locale.setDefault(language);
        // A fresh Configuration carries only the locale into updateConfiguration. API 24 and later
        // take it as a LocaleList, older versions through the locale field.
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll = new LocaleList(language);
            config.setLocales(ll);
        } else {
            config.locale = language;
        }
        Context con = HoneyShareApplication.getContext();
        // The application context's resources are updated so strings loaded afterwards use the new
        // locale.
        con.getResources().updateConfiguration(config, con.getResources().getDisplayMetrics());
        // Recreating the activity re-inflates its views, so text already on screen is reloaded in
        // the new language.
        getActivity().recreate();
    }

    private
    void setLang(){
        // An unknown code leaves the group as it is, so no button is checked by this method.
        String lang = HoneyShareApplication.getLang();
        switch(lang){
            case "DEFAULT":
                rg.check(R.id.defaul_lang_rb);
                break;
            case "EN":
                rg.check(R.id.en_rb);
                break;
            case "CN_SC":
                rg.check(R.id.cn_sc_rb);
                break;
            case "CN_TRA":
                rg.check(R.id.cn_tra_rb);
                break;
            default:
                break;
        }
    }

}
