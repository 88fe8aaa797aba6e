/*
 * Shows a checklist of favourite advert categories, plus select-all and deselect-all radio
 * buttons, all backed by a Favorites object. onCreateView loads Favorites locally or fetches it
 * through HSData. initialiseAdapter then builds the FavItem rows by pairing the favorites string
 * array with simpleAdsCategoryRestList flags by index. Row taps and the two buttons change both
 * the flags and the rows, save Favorites with the auth token, and set the radio buttons from the
 * count of checked rows. A static instance exposes that count through getSelected.
 */
package com.quameria.honeyshare.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.data.communications.HSDataModule;
import com.quameria.honeyshare.data.types.Favorites;

import java.util.ArrayList;
import java.util.Arrays;

public class FavoritesFragment extends Fragment {

    private static final String TAG = "FavoritesFragment";
    private ListView mListview;
    private Context mContext;
    private View mView;
    private Favorites mFavorites;
    private static final boolean DEFAULT_SELECT_ALL = false;
    private Handler handler;

    /**
     * Assigned by each constructor call, so getSelected reports on the most recently created
     * fragment, and gives 0 before any exists.
     */
    private static FavoritesFragment instance = null;
    private FavoriteAdapter favAdaptor;
    /**
     * The adapter is built over this same list, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<FavItem> al = new ArrayList<>();



    public FavoritesFragment() { // default constructor needed by Android
        instance = this;
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    public static int getSelected() {
        return instance == null ? 0 : instance.getSelectedCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        if (instance == null) {
            instance = this;
        }

        // Created in onCreate on the main thread, so the delayed radio updates posted from row
        // clicks run there too.
        handler = new Handler();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_setup_favorites, container, false);

        favAdaptor = new FavoriteAdapter(mContext, al);
        mListview = (ListView) mView.findViewById(R.id.favorites_listview);
        mListview.setAdapter(favAdaptor);

        setupButtons();

        // When the local load returns null, the rows are filled from the HSData callback once the
        // data arrives.
        mFavorites = Favorites.load(getContext());
        if (mFavorites == null) {
            HSData.getAs("Favorites", Favorites.class, new DataHandler.DataHandlerTypedCallback() {
                @Override
                public void callback(HSDataModule data) {
                    mFavorites = (Favorites) data;
                    initialiseAdapter();
                }
            });
        } else {
            initialiseAdapter();
        }

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }



    private void initialiseAdapter() {

        // Returns early when detached, because getResources needs an attached fragment; this
        // matters for an HSData reply that arrives after the screen has gone.
        if (getActivity() == null) {
            return;
        }

        // Names are paired by index with simpleAdsCategoryRestList, so that array needs at least
        // as many entries as names; any extra entries get no row.
        ArrayList<String> fList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.favorites)));

        al.clear();
        if (mFavorites != null && mFavorites.simpleAdsCategoryRestList != null) {
            for (int i = 0; i < fList.size(); i++) {
                // A row is checked only when isActive equals "y" ignoring case, so "Y" and "y"
                // both check it and any other value unchecks it.
                al.add(new FavItem(fList.get(i), mFavorites.simpleAdsCategoryRestList[i].isActive.toLowerCase().equals("y") ? true : false));
            }
            // getSelected counts through the static instance. With an empty list both counts are
            // 0, so the first branch checks select-all.
            favAdaptor.notifyDataSetChanged();

            // set radio button if all/none
            if (getSelected() == favAdaptor.getCount()) {
                ((RadioButton) mView.findViewById(R.id.select_all_rb)).setChecked(true);
            } else if (getSelected() == 0) {
                ((RadioButton) mView.findViewById(R.id.deselect_all_rb)).setChecked(true);
            } else {
                ((RadioButton) mView.findViewById(R.id.select_all_rb)).setChecked(false);
                ((RadioButton) mView.findViewById(R.id.deselect_all_rb)).setChecked(false);
            }
        }
    }

    /**
     * Stamps the current auth token onto Favorites before every save made in this class.
     */
    private void updateBackend() {
        mFavorites.userToken = HoneyShareApplication.mAuthToken;
        mFavorites.save(getContext());
    }

    private void setupButtons () {

        // Select all and deselect all set every flag to "Y" or "N", rebuild the rows from those
        // flags, and then save. Nothing happens until Favorites has loaded.
        View selectAllBtn = mView.findViewById(R.id.select_all_rb);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFavorites != null && mFavorites.simpleAdsCategoryRestList != null) {
                    for (int i = 0; i < mFavorites.simpleAdsCategoryRestList.length; i++) {
                        mFavorites.simpleAdsCategoryRestList[i].isActive = "Y";
                    }
                    initialiseAdapter();
                    updateBackend();
                }
            }
        });

        View deselectAllBtn = mView.findViewById(R.id.deselect_all_rb);
        // findViewById on the button itself returns the button, so this listener is set on the
        // same view as deselectAllBtn.
        deselectAllBtn.findViewById(R.id.deselect_all_rb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFavorites != null && mFavorites.simpleAdsCategoryRestList != null) {
                    for (int i = 0; i < mFavorites.simpleAdsCategoryRestList.length; i++) {
                        mFavorites.simpleAdsCategoryRestList[i].isActive = "N";
                    }
                    initialiseAdapter();
                    updateBackend();
                }
            }
        });
    }

    /**
     * Counts from the row list, not from Favorites; the click handlers keep the two in step.
     */
    private int getSelectedCount() {
        int count = 0;
        for (FavItem fi : al) {
            if (fi.active == true) {
                count++;
            }
        }
        return count;
    }

    class FavItem {
        public String item;
        public boolean active;
        public FavItem(String item, boolean active) {
            this.item = item;
            this.active = active;
        }
    }

    /**
     * Resource id 0 is passed because getView inflates favorites_listitem itself.
     */
    public class FavoriteAdapter extends ArrayAdapter<FavItem> {

        public FavoriteAdapter(Context context, ArrayList<FavItem> cat) {
            super(context, 0, cat);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            FavViewHolder fvh;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Only a freshly inflated view gets a click listener, bound to its holder. Reused
                // views keep that listener.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.favorites_listitem, parent, false);
                fvh = new FavViewHolder();
                fvh.everything = convertView.findViewById(R.id.favorite_cat_all);
                fvh.favItem = (TextView) convertView.findViewById(R.id.favorite_cat_name);
                fvh.favActive = (CheckBox) convertView.findViewById(R.id.favorite_cat_checkbox);
                final FavViewHolder holder = fvh;
                fvh.everything.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the position written at the end of getView, so a recycled
                        // row acts on whichever item it currently shows.
                        int index = (int) holder.favActive.getTag();
                        // The checkbox is toggled by hand because the tap lands on the whole-row
                        // view; the new state then updates Favorites and al at the same index.
                        holder.favActive.setChecked(!holder.favActive.isChecked());
                        if (holder.favActive.isChecked()) {
                            mFavorites.simpleAdsCategoryRestList[index].isActive = "Y";
                            al.get(index).active = true;
                        } else {
                            mFavorites.simpleAdsCategoryRestList[index].isActive = "N";
                            al.get(index).active = false;
                        }
                        favAdaptor.notifyDataSetChanged();
                        updateBackend();

                        // update radio button if all/none
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                // Runs 100 ms after the tap on handler. With 5 rows, 5 checked
                                // selects all, 0 selects none, and 1 to 4 clears the group so
                                // neither button shows.
                                if (getSelected() == getCount()) {
                                    ((RadioButton) mView.findViewById(R.id.select_all_rb)).setChecked(true);
                                } else if (getSelected() == 0) {
                                    ((RadioButton) mView.findViewById(R.id.deselect_all_rb)).setChecked(true);
                                } else if (getSelected() < getCount() && getSelected() > 0) {
                                    ((RadioGroup) mView.findViewById(R.id.select_rg)).clearCheck();
                                }
                            }
                        }, 100);

                    }
                });
                convertView.setTag(fvh);
            } else {
                fvh = (FavViewHolder) convertView.getTag();
            }
            // Get the data item for this position
            FavItem item = getItem(position);
            // Populate the data into the template view using the data object
            fvh.favItem.setText(item.item);
            fvh.favActive.setChecked(item.active);
            // Rewritten on each bind, so the row's click listener always reads the position that
            // row currently shows.
            fvh.favActive.setTag(position);
            // Return the completed view to render on screen
            return convertView;
        }
    }

    static class FavViewHolder {
        TextView favItem;
        CheckBox favActive;
        View everything;
    }

}
