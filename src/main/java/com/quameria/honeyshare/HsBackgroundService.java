/*
 * Keeps the signed-in user's session alive as a started and bound service. It holds the login
 * token in shared preferences, fetches profile, wallet, referral and advert data with JSON POST
 * requests, and caches the replies in app-private files. Each request runs in an AsyncTask whose
 * onPostExecute, on the main thread, parses the reply with Gson and passes it to a process method,
 * so calls chain: a token leads to profile, wallet and advert requests, and a profile reply leads
 * to downline and upline requests. The token, profile and advert map are shared by these steps and
 * by clients bound through LocalBinder. Results reach the UI as in-process broadcasts named by the
 * HS_ constants.
 */
package com.quameria.honeyshare;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.adverts.Composite;
import com.quameria.honeyshare.data.types.Downlines;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The background service object for Honeyshare android client app.
 * It handles all server communication, including downloading required
 * advert images and user/wallet detail to be displayed on the GUI.
 */
public class HsBackgroundService extends Service {
    // user token from login

    private String userToken;

    // user profile data
    private UserProfile userProfile;

    /**
     * Created once per service instance and handed to every client by onBind, so all bound clients
     * reach the same token, profile and advert map.
     */
    private IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so a bound client calls the public methods directly
         * on its own thread, with no marshalling.
         */
        public HsBackgroundService getServerInstance() {
            return HsBackgroundService.this;
        }
    }

    // Broadcast actions sent by the service
    public final static String HS_LOGIN = "HsLogin";
    public final static String HS_USER_PROFILE = "HsUserProfile";
    public final static String HS_DOWNLINE = "HsDownline";
    public final static String HS_UPLINE = "HsUpline";
    public final static String HS_ADVERTS = "HsAdverts";
    public final static String HS_WALLET = "HsWallet";

    // honeyshare common name for debug Logs
    private static final String TAG = "HsBackground";

    // honeyshare server url
    private static final String SERVER = "https://www.server.example/HoneyShare/";

    // downloaded list of adverts, empty until a list is loaded or received
    private HashMap<Integer, AdvertInfo> ads = new HashMap<Integer, AdvertInfo>();

    /**
     * Each bind returns the same LocalBinder, whatever the Intent holds.
     */
    @Override
    public IBinder onBind(Intent i) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        this.getApplicationContext();
        // Reads the same private preferences file that processLogin writes and logout clears; a
        // stored UserToken is the only thing that decides whether a session is resumed here.
        SharedPreferences sp = this.getApplicationContext().getSharedPreferences("HsBackgroundService", Context.MODE_PRIVATE);
        if (sp.contains("UserToken")) {
            userToken = sp.getString("UserToken", null);
            // Restores the cached profile and advert list before any request, so clients have data
            // at once, even offline or before the server answers.
            userProfile = UserProfile.load(getApplicationContext());
            ads = loadAdvertsInfo();
            // loadAdvertsInfo returns null when the file is missing or unreadable; the empty map
            // keeps later ads.size() and ads.clear() calls from failing.
            if (ads == null) {
                ads = new HashMap<Integer, AdvertInfo>();
            }
            // The three requests run in the background and finish in any order; each reports back
            // through its own process method or saved file.
            if (WeAreOnline()){
                downloadUserProfile();
                downloadWalletDetails();
                downloadAdvertsInfo();
            }
        } else {
            // Without a stored token nothing is fetched; a session starts only when a client calls
            // login.
            userToken = null;
        }

        // need service to keep running, always, so that it can inform GUI of
        // changes in its background data
        return START_STICKY;
    }

    //
    // PUBLIC INTERFACE
    //

    /**
     * Logs the user into the honeyshare server.  If login details are correct
     * a token will be returned from the server and honeyshare specific user
     * information will be downloaded and stored.
     *
     * @param username User name/email address
     * @param password User logon password
     * @return true if a request is sent to the HoneyShare server
     */
    public boolean login(String username, String password) {

        // Reports only whether the request was started, not whether the credentials were accepted;
        // the outcome arrives later as an HS_LOGIN broadcast whose UserToken extra is null on
        // failure.
        boolean status = false;

        if (WeAreOnline()) {
            try {
                Gson json = new Gson();

                // Gson uses the two public fields as keys, giving a body like
                // {"username":"...","password":"..."}; a null argument is left out of the JSON.
                String mySon = json.toJson(new LoginData(username, password));
                Log.d(TAG, "Sending login request");
                // Returns at once because the HTTP call runs on an AsyncTask, so this try only
                // catches failures in building the JSON or starting the task.
                sendLoginRequestToServer("loginMobile", mySon);
                status = true;

            } catch (Exception ex) {
                // Such a failure reports false, the same as being offline.
                status = false;
            }
        }
        return status;
    }

    /**
     * Logs the user out.
     */
    public void logout() {
        // The cached profile file is removed through the profile object, so this must run before
        // the field is set to null below.
        if (userProfile != null) {
            userProfile.remove(getApplicationContext());
        }

        this.getApplicationContext();
        SharedPreferences sp = this.getApplicationContext().getSharedPreferences("HsBackgroundService", Context.MODE_PRIVATE);
        // commit writes synchronously, so a restart right after logout finds no token and
        // onStartCommand skips every download.
        sp.edit().remove("UserToken").commit();

        // erase local data
        userToken = null;
        userProfile = null;

        // erase downloaded data
        ads.clear();
    }

    /**
     * Get the saved user token from last login
     *
     * @return user token from login response
     */
    public String getUserToken() {
        return userToken;
    }


    /**
     * Get the local user profile data
     *
     * @return the user profile, or null if not yet downloaded or login
     * failed
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }


    /**
     * Returns list of adverts for current user detail.
     */
    public AdvertInfo[] getAdvertsInfo() {

        // check if we have adverts downloaded
        if (ads.size() < 1) {
            // The download is asynchronous: this call still returns the current, possibly empty,
            // array, and the new list arrives later with an HS_ADVERTS broadcast, after which
            // calling again returns it.
            downloadAdvertsInfo();
        }

        // Copies the values into a new array in HashMap iteration order, which is not necessarily
        // the order the server sent.
        return ads.values().toArray(new AdvertInfo[0]);
    }

    /**
     * Returns field info regarding requested advert.
     */
    public AdvertInfo getAdvertInfo(int id) {
        // Returns null for an id not in the current map, for example after logout or before the
        // first list arrives.
        return ads.get(id);
    }

    /**
     * Uploads new user profile photo to honeyshare server.
     * Image will be uploaded and remote user profile will be
     * updated and downloaded on success.
     *
     * @param bmp bitmap to upload
     */
    public void submitNewProfilePhoto(Bitmap bmp) {
        submitUserProfilePhoto(bmp);
    }

    /**
     * Returns composite images for current advert.
     *
     * @param id advert id
     * @return composite of bitmaps
     */
    public Composite getAdvertImages(int id) {
        // Reads three files named from the id; for example id 7 gives 7_back.png, 7_product.png
        // and 7_companyLogo.png, and any image not yet downloaded or not decodable leaves its
        // field null.
        Composite comp = new Composite();

        String fn = String.valueOf(id) + "_back.png";
        comp.backgroundImage = loadAdvert(fn);

        fn = String.valueOf(id) + "_product.png";
        comp.productImage = loadAdvert(fn);

        fn =  String.valueOf(id) + "_companyLogo.png";
        comp.companyLogo = loadAdvert(fn);

        return comp;
    }

    /**
     * Downloads a new list of adverts and removes the old one.
     */
    public void refreshAdverts() {
        // Files are deleted first so that downloadAdvert finds no local copy and fetches every
        // image again; the map itself is replaced only when processAdverts receives the new list.
        removeAdvertsFromStorage();
        downloadAdvertsInfo();
    }

    /**
     * Returns true if we have any form of network connection.
     */
    public boolean WeAreOnline() {
        // A network that is still connecting counts as online, so a request started after this
        // check can still fail; a null NetworkInfo means there is no active network.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }


    /**
     * Saves downloaded advert info data to file.
     */
    public void saveAdvertsInfo()
    {
        try {
            // Writes the whole map with Java object serialization, replacing the previous file, so
            // every AdvertInfo must be Serializable; any IOException from the write is caught here
            // and only printed.
            FileOutputStream fos = this.getApplicationContext().openFileOutput("AdvertsInfo.obj", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(ads);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads downloaded advert info from file.
     */
    @SuppressWarnings("unchecked")
    public HashMap<Integer, AdvertInfo> loadAdvertsInfo()
    {
        FileInputStream fis = null;
        try {
            // A missing file is the normal first-run case and yields null, which onStartCommand
            // swaps for an empty map.
            fis = this.getApplicationContext().openFileInput("AdvertsInfo.obj");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ObjectInputStream is = null;
        HashMap<Integer, AdvertInfo> as = null;

        // A class mismatch or a corrupt stream leaves as null, so the caller sees the same null as
        // for a missing file.
        try {
            is = new ObjectInputStream(fis);
            try {
                as = (HashMap<Integer, AdvertInfo>) is.readObject();
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
            }
            is.close();
            fis.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        if (as != null) {
            Log.d(TAG, "Loaded " + as.size() + " adverts from file");
        }

        // Returns null on any failure; otherwise the map holds whatever was last saved, keyed by
        // advert id.
        return as;
    }

    //
    // PRIVATE INTERFACE
    //

    /**
     * Removes the advert images saved by downloadAdvert in the
     * applications data folder
     */
    private void removeAdvertsFromStorage() {

        // Matches only the three suffixes that downloadAdvert writes; for example 12_back.png is
        // deleted, while AdvertsInfo.obj and any other file stays.
        File directory = this.getApplicationContext().getFilesDir();
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                // Only the names downloadAdvert writes are deleted. Other files in the app's files
                // folder are kept.
                return name.endsWith("_back.png") || name.endsWith("_product.png") || name.endsWith("_companyLogo.png");
            }});

        // The result of delete is ignored; a file that remains is treated as an existing local
        // copy on the next download pass.
        for (File f: files) {
            f.delete();
        }

    }

    /**
     * Stores the login token and downloads remaining user details if the
     * server call was successful, otherwise broadcasts a failed login.
     */
    private void processLogin(String token) {
        // Logs only whether a token came back, not its value.
        Log.d(TAG, "Got a token : " + (token != null));
        // Cleared first so that a failed login leaves no earlier token in the field, and the
        // failure broadcast carries null.
        userToken = null;

        // A token of -1 and a null token both count as failure; null comes from a failed request
        // or an empty reply.
        if (token == null || token.equals("-1"))
        {
            // failed to login, broadcast login message with no token
            Intent i = new Intent(HsBackgroundService.HS_LOGIN);
            // Receivers tell failure from success only by this extra being null.
            i.putExtra("UserToken", userToken);

            // Because the Intent carries the DEFAULT category, a receiver's IntentFilter must
            // include that category to match.
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Delivered only to receivers registered with LocalBroadcastManager in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }

        else if (token != null && !token.equals("-1")) {
            // Login success, download remaining user info

            // store token to reduce login needs
            userToken = token;

            this.getApplicationContext();
            SharedPreferences sp = this.getApplicationContext().getSharedPreferences("HsBackgroundService", Context.MODE_PRIVATE);
            // Persisted so that onStartCommand can resume the session after a restart; the success
            // HS_LOGIN broadcast is sent later, from processUserProfile.
            sp.edit().putString("UserToken", userToken).commit();

            // get more details now, any further token usage is "seamless"
            downloadUserProfile();
            // The three requests go out together and may complete in any order; only the profile
            // reply leads to the login broadcast.
            downloadWalletDetails();
            downloadAdvertsInfo();
        }
    }

    /**
     * Downloads user info from the server.
     */
    private void downloadUserProfile() {

        // When offline nothing is sent and no broadcast follows, so clients keep the cached
        // profile.
        if (WeAreOnline()) {

            try {
                Gson json = new Gson();
                // Gson omits null fields, so with no token the body is just {}.
                String mySon = json.toJson(new GenericRequest(userToken));
                Log.d(TAG, "Sending request: mobileGetProfile");
                sendUserProfileRequestToServer("mobileGetProfile", mySon);
            } catch (Exception ex) {
                return;
            }
        }
    }


    /**
     * Downloads user wallet details from the server.
     */
    private void downloadWalletDetails() {

        // Same request shape as the profile fetch, but the reply is only saved as a Wallet and
        // nothing is broadcast.
        if (WeAreOnline()) {

            try {
                Gson json = new Gson();
                String mySon = json.toJson(new GenericRequest(userToken));
                Log.d(TAG, "Sending request: mobileGetProfileDetail");
                sendWalletRequestToServer("mobileGetProfileDetail", mySon);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Needs a loaded profile: if userProfile is null, reading userCode throws inside the try and
     * the request is silently skipped.
     */
    private void downloadDownline() {

        if (WeAreOnline()) {

            try {
                Gson json = new Gson();
                String mySon = json.toJson(new UsercodeRequest(userProfile.userCode));
                Log.d(TAG, "JSON to send: " + mySon);
                // Downline and upline use the same server path; they differ only in the code
                // placed in the body and in where the reply is saved.
                sendDownlineRequestToServer("mobileReferralForMobile", mySon);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * For example, a referralCode of AB12 (4 characters) skips the request, as does a null profile
     * or code.
     */
    private void downloadUpline() {

        // a referral code of at least 8 characters means the user has an upline
        if (userProfile != null && userProfile.referralCode != null
                && userProfile.referralCode.length() >= 8) {
            Log.d(TAG, "User have upline. Downliad now.");
            if (WeAreOnline()) {

                try {
                    Gson json = new Gson();
                    // The referral code goes into the userCode field, so one UsercodeRequest shape
                    // serves both lookups.
                    String mySon = json.toJson(new UsercodeRequest(userProfile.referralCode));
                    Log.d(TAG, "JSON to send: " + mySon);
                    sendUplineRequestToServer("mobileReferralForMobile", mySon);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Uploads new user profile photo to honeyshare server.
     * Image will be uploaded and remote user profile will
     * be updated and downloaded on success. Local copy will
     * be served til then.
     *
     * @param img bitmap to be used as new profile photo
     */
    private void submitUserProfilePhoto(Bitmap img) {
        // When offline the photo is dropped, with no retry and no broadcast.
        if (WeAreOnline()) {

            try {
                Gson json = new Gson();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 JPEG; the whole image is held in memory, then Base64-encoded, which
                // grows it by about a third, inside one JSON string.
                img.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();

                // Base64.DEFAULT inserts line breaks every 76 characters; Gson escapes them as \n
                // inside the JSON string.
                String mySon = json.toJson(new ProfilePhotoData(userToken, Base64.encodeToString(bytes, Base64.DEFAULT)));
                Log.d(TAG, "Sending request: mobileUpdateProfileImage");
                // Goes through the profile sender, so the reply is parsed as a UserProfile and
                // processUserProfile runs again: the profile is replaced and saved, HS_LOGIN and
                // HS_USER_PROFILE are broadcast, and downline and upline are fetched anew.
                sendUserProfileRequestToServer("mobileUpdateProfileImage", mySon);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Do something with user profile data if server call was successful.
     * Also do other steps required to make app ready.
     */
    private void processUserProfile(UserProfile upr) {

        // Assigned before downloadDownline and downloadUpline at the end of this method, which
        // read userCode and referralCode from this field. A null response also replaces the held profile with null, and in that case
        // save is not called.
        userProfile = upr;
        // local copy of user profile
        if (userProfile != null) {
            // The file on disk then keeps the last good profile, which onStartCommand restores on
            // the next start.
            userProfile.save(getApplicationContext());
        }

        // inform "GUI"
        Log.d(TAG, "Broadcasting HS_LOGIN");
        // HS_LOGIN is broadcast on every profile reply, including those started by onStartCommand
        // and by photo uploads, not only after login.
        Intent i = new Intent(HsBackgroundService.HS_LOGIN);
        // Carries the current token, which is non-null when this path starts from a successful
        // login or a restored session.
        i.putExtra("UserToken", userToken);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Delivered only in this process, like the HS_USER_PROFILE broadcast below, so no other
        // app reads the token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // inform local activities who process new user profile with real data
        Intent userProfileIntent = new Intent(HsBackgroundService.HS_USER_PROFILE);
        // The extra holds fixed text only; no profile data travels with the broadcast, and the
        // profile itself is available from getUserProfile.
        userProfileIntent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(userProfileIntent);

        // Download downline and upline, which read this profile's codes
        downloadDownline();
        // Neither reply is broadcast; both are only saved to local storage by their senders'
        // onPostExecute.
        downloadUpline();

    }




    /**
     * Requests the advert list for the current token; the reply replaces the whole map in
     * processAdverts.
     */
    private void downloadAdvertsInfo() {

        if (WeAreOnline()) {

            try {
                Gson json = new Gson();
                // AdvertsRequest sends gps and request as empty strings alongside the token.
                String mySon = json.toJson(new AdvertsRequest(userToken));
                Log.d(TAG, "Sending request: getAdvert");
                sendAdvertsRequestToServer("getAdvert", mySon);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Runs on the main thread with the parsed list, rebuilds the map, starts the image downloads
     * and then broadcasts HS_ADVERTS, whether or not the map was changed.
     */
    private void processAdverts(AdvertInfo[] advertsInfo) {

        // The online check is repeated because connectivity may have dropped while the request
        // ran; with a null list or no network the old map is kept unchanged.
        if (advertsInfo != null && WeAreOnline()) {

            // remove any existing adverts
            if (ads != null) {
                // Cleared in place, so the field keeps pointing to the same map object.
                ads.clear();
            } else {
                // create a new dictionary for adverts
                ads = new HashMap<Integer, AdvertInfo>();
            }

            // Each advert starts up to three image downloads of its own, which run in the
            // background while this loop continues.
            for (AdvertInfo advert: advertsInfo) {
                // Keys are advert ids, so a duplicate id overwrites the earlier entry; for example
                // two adverts with id 5 leave only the later one.
                ads.put(advert.id, advert);
                Log.d(TAG, "Downloading Advert: " + advert.id);
                // download all the bitmaps
                downloadAdvert(
                        ads.get(advert.id));
            }

            // save what we found
            saveAdvertsInfo();
        }

        // inform GUI of new adverts
        Intent i = new Intent(HsBackgroundService.HS_ADVERTS);

        i.addCategory(Intent.CATEGORY_DEFAULT);

        // HS_ADVERTS carries no extras. Receivers fetch the list through getAdvertsInfo. Sent
        // locally, as LoginActivity listens for it with HS_LOGIN.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

    }

    /**
     * For each of the three images, a local file named from the id counts as already downloaded;
     * otherwise an AsyncTask fetches the advert's URL with a GET, decodes it, saves it under that
     * name on the main thread and records the name in the matching composite field.
     */
    private void downloadAdvert(final AdvertInfo advertInfo) {

        if (WeAreOnline()) {

            // check local copy
            String fn = String.valueOf(advertInfo.id) + "_back.png";
            try {
                // openFileInput throws FileNotFoundException when no copy exists, which is what
                // starts the download; an existing file is only closed.
                FileInputStream fis = openFileInput(fn);
                fis.close();
            } catch (FileNotFoundException fnf) {

                // download it
                new AsyncTask<String, Void, Bitmap>()
                {
                    @Override
                    protected Bitmap doInBackground(String... params)
                    {
                        java.net.URL url = null;
                        HttpURLConnection urlc= null;
                        InputStream url_is;
                        Bitmap bmp = null;

                        try {
                            // A null or malformed URL gives MalformedURLException, so no image is
                            // fetched and compositeBackground stays unset.
                            url = new java.net.URL(advertInfo.backgroundImage);
                        }
                        catch (MalformedURLException e) {
                            Log.d(TAG, e.getMessage());
                            return null;
                        }

                        try {
                            Log.d(TAG, "Connect to: " + url.toString());

                            urlc = (HttpURLConnection) url.openConnection();
                            // With output off and no method set, HttpURLConnection sends a GET.
                            urlc.setDoOutput(false);
                            urlc.setDoInput(true);
                            urlc.setUseCaches(false);
                            urlc.connect();

                            try {
                                // getInputStream throws for error status codes such as 404, so
                                // those end here with no image.
                                url_is = urlc.getInputStream();
                            } catch (IOException ioex) {
                                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                                return null;
                            }

                            // create bitmap
                            bmp = BitmapFactory.decodeStream(url_is);

                            Log.d(TAG, "Received: advert background from host");

                            // decodeStream returns null for data it cannot decode, which
                            // onPostExecute treats like a failed download.
                            return bmp;
                        }
                        catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            return bmp;
                        }
                        finally {
                            // Runs on every exit path, including the early returns, releasing the
                            // connection.
                            if (urlc != null) urlc.disconnect();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bgImg)
                    {
                        // Runs on the main thread after doInBackground; a null bitmap writes no
                        // file, so the next download pass tries this image again.
                        if (bgImg != null) {

                            // save locally
                            String fn = String.valueOf(advertInfo.id) + "_back.png";
                            // Saved as JPEG under a .png name; BitmapFactory detects the format
                            // from the content, so getAdvertImages still decodes it.
                            saveAdvertJpg(fn, bgImg);
                            // The composite field holds the local file name, for example
                            // 7_back.png, not the remote URL kept in backgroundImage.
                            advertInfo.compositeBackground = fn;
                        }

                    }
                }.execute();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }


            // check local copy
            fn = String.valueOf(advertInfo.id) + "_product.png";
            // Same cache check for the product image; each image is checked and fetched on its
            // own, so one failure does not stop the others.
            try {
                FileInputStream fis = openFileInput(fn);
                fis.close();
            } catch (FileNotFoundException fnf) {

                // download it
                new AsyncTask<String, Void, Bitmap>()
                {
                    @Override
                    protected Bitmap doInBackground(String... params)
                    {
                        java.net.URL url = null;
                        HttpURLConnection urlc= null;
                        InputStream url_is;
                        Bitmap bmp = null;

                        try {
                            // Product images come from productImage; a bad URL here returns null
                            // without logging.
                            url = new java.net.URL(advertInfo.productImage);
                        }
                        catch (MalformedURLException e) {
                            return null;
                        }

                        try {
                            Log.d(TAG, "Connect to: " + url.toString());

                            urlc = (HttpURLConnection) url.openConnection();
                            urlc.setDoOutput(false);
                            urlc.setDoInput(true);
                            urlc.setUseCaches(false);
                            urlc.connect();

                            try {
                                url_is = urlc.getInputStream();
                            } catch (IOException ioex) {
                                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                                return null;
                            }

                            // create bitmap
                            bmp = BitmapFactory.decodeStream(url_is);

                            Log.d(TAG, "Received: advert product from host");

                            return bmp;
                        }
                        catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            return bmp;
                        }
                        finally {
                            if (urlc != null) urlc.disconnect();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap pImg)
                    {
                        if (pImg != null) {

                            // save locally
                            String fn = String.valueOf(advertInfo.id) + "_product.png";
                            // Product images are stored as PNG, which keeps any transparency,
                            // while background and logo go through saveAdvertJpg.
                            saveAdvertPng(fn, pImg);
                            advertInfo.compositeProduct = fn;
                        }

                    }
                }.execute();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }


            // check local copy
            fn =  String.valueOf(advertInfo.id) + "_companyLogo.png";
            // Same check for the company logo, which is fetched from companyLogoFile.
            try {
                FileInputStream fis = openFileInput(fn);
                fis.close();
            } catch (FileNotFoundException fnf) {

                // download it
                new AsyncTask<String, Void, Bitmap>()
                {
                    @Override
                    protected Bitmap doInBackground(String... params)
                    {
                        java.net.URL url = null;
                        HttpURLConnection urlc= null;
                        InputStream url_is;
                        Bitmap bmp = null;

                        try {
                            url = new java.net.URL(advertInfo.companyLogoFile);
                        }
                        catch (MalformedURLException e) {
                            Log.d(TAG, e.getMessage());
                            return null;
                        }

                        try {
                            Log.d(TAG, "Connect to: " + url.toString());

                            urlc = (HttpURLConnection) url.openConnection();
                            urlc.setDoOutput(false);
                            urlc.setDoInput(true);
                            urlc.setUseCaches(false);
                            urlc.connect();

                            try {
                                url_is = urlc.getInputStream();
                            } catch (IOException ioex) {
                                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                                return null;
                            }

                            // create bitmap
                            bmp = BitmapFactory.decodeStream(url_is);

                            Log.d(TAG, "Received: advert company logo from host");

                            return bmp;
                        }
                        catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            return bmp;
                        }
                        finally {
                            if (urlc != null) urlc.disconnect();
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap clImg)
                    {
                        if (clImg != null) {

                            // save locally
                            String fn =  String.valueOf(advertInfo.id) + "_companyLogo.png";
                            // Saved under the same name that the cache check and getAdvertImages
                            // use, so the next download pass skips this logo.
                            saveAdvertJpg(fn, clImg);
                            advertInfo.compositeCompanyLogo = fn;
                        }

                    }
                }.execute();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

    }

    /**
     * Saves advert bitmat to local app file storage
     *
     * @param filename filename to identify file
     * @param bmp advert bitmap to be saved
     */
    private void saveAdvertJpg(String filename, Bitmap bmp)
    {
        // Writes into the app's private files folder, replacing any file of that name; errors are
        // only printed and may leave a missing or partial file.
        FileOutputStream out = null;

        try {
            getApplicationContext();
            out = openFileOutput(filename, Context.MODE_PRIVATE);
            // Quality 100 is the highest JPEG setting; JPEG keeps no alpha channel.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not compress succeeded.
            try{
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves advert bitmat to local app file storage
     *
     * @param filename filename to identify file
     * @param bmp advert bitmap to be saved
     */
    private void saveAdvertPng(String filename, Bitmap bmp)
    {
        // Same as saveAdvertJpg but in PNG, which is lossless, so the quality argument has no
        // effect.
        FileOutputStream out = null;

        try {
            getApplicationContext();
            out = openFileOutput(filename, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded; getAdvertImages passes that on
     * as an empty image slot.
     */
    private Bitmap loadAdvert(String filename)
    {
        Bitmap bmp = null;
        try {
            FileInputStream fi = this.getApplicationContext().openFileInput(filename);
            bmp = BitmapFactory.decodeStream(fi);
        }
        catch(Exception ex) {
            Log.e(TAG,"Error reading advert: " + ex.getMessage());
        }

        return bmp;
    }

    /**
     * Sends login details to honeyshare server and eventually
     * triggers more http requests to the server to populate local
     * client copy of user profile.
     *
     * @param request honeyshare server path to which request will be send
     * @param json login details in json format to be send to server
     */
    private void sendLoginRequestToServer(String request, String json)
    {
        // All senders below follow this pattern: doInBackground posts params[1] as JSON to SERVER
        // plus params[0] and returns the reply text or null, then onPostExecute parses it on the
        // main thread.
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                // Raises this worker thread's Java priority to 9, one below Thread.MAX_PRIORITY.
                Thread.currentThread().setPriority(9);

                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    // The path is appended directly to SERVER, which ends with a slash, for
                    // example giving the base followed by loginMobile.
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    // Only the login request sets timeouts: connecting or waiting for data for
                    // more than 7000 ms (7 seconds) throws, and this usually ends with a null
                    // reply, which counts as a failed login.
                    urlc.setReadTimeout(7000);
                    urlc.setConnectTimeout(7000);
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    // writeBytes keeps only the low eight bits of each char, so the body matches
                    // the JSON text byte for byte only for characters up to U+00FF.
                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    Log.d(TAG, "URL is : " + urlc.getURL().toString());

                    try {
                        // Error status codes make getInputStream throw; returning null here turns
                        // them into a failed login.
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to login server: " + ioex.getMessage());
                        Log.d(TAG, "URL is : " + urlc.getURL().toString());
                         ioex.printStackTrace();
                        return null;
                    }

                    Log.d(TAG, "Received stream: " + url_is.toString());
                    is = new BufferedInputStream(url_is);
                    // convertStreamToString reads to the end of the stream and closes it.
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received login response from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();
                // Gson returns null for a null or empty response instead of throwing, so no
                // LoginResponse is built then.
                LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);

                // no response is handled as a failed login
                String token = loginResponse != null ? loginResponse.userToken : null;

                // processLogin chooses between the failure broadcast and the follow-up downloads.
                processLogin(token);
            }

        }.execute(request, json);
    }

    /**
     * json is the request body. The response goes through processUserProfile even when it is
     * null.
     */
    private void sendUserProfileRequestToServer(String request, String json)
    {
        // Used for both the profile fetch and the photo upload; only the path and the body differ.
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                Thread.currentThread().setPriority(9);

                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    try {
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        return null;
                    }

                    is = new BufferedInputStream(url_is);
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received: " + ans + " from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();

                // Gson fills the UserProfile fields whose names match JSON keys; keys with no
                // matching field are ignored.
                UserProfile up = gson.fromJson(response, UserProfile.class);

                processUserProfile(up);
            }

        }.execute(request, json);
    }

    /**
     * Sends request for downline for specified user to honeyshare server
     *
     * @param request honeyshare server path to which request will be send
     * @param json request body in json format
     */
    private void sendDownlineRequestToServer(String request, String json)
    {
        // Fetches the downline data; the reply is saved to local storage but neither broadcast nor
        // kept in a field.
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                Thread.currentThread().setPriority(9);

                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    try {
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        return null;
                    }

                    is = new BufferedInputStream(url_is);
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received: " + ans + " from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();

                // A null or empty reply gives null here instead of an exception.
                Downlines downlines = gson.fromJson(response, Downlines.class);

                // Save downline to local storage
                if (downlines != null) {
                    // Skipped for a null reply, so the last saved downline stays.
                    downlines.save(getApplicationContext());
                }
            }

        }.execute(request, json);
    }

    /**
     * Sends request for upline for specified user to honeyshare server
     *
     * @param request honeyshare server path to which request will be send
     * @param json request body in json format
     */
    private void sendUplineRequestToServer(String request, String json)
    {
        // Same request flow as the downline sender, with the reply parsed as an Upline.
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                Thread.currentThread().setPriority(9);

                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    try {
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        return null;
                    }

                    is = new BufferedInputStream(url_is);
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received: " + ans + " from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();

                Upline upline = gson.fromJson(response, Upline.class);

                // Save upline to local storage
                if (upline != null) {
                    // Skipped for a null reply, leaving the previously saved upline in place.
                    upline.save(getApplicationContext());
                }
            }

        }.execute(request, json);
    }

    /**
     * Posts the token to the profile-detail path and saves the reply as a Wallet; nothing is
     * broadcast.
     */
    private void sendWalletRequestToServer(String request, String json)
    {
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                Thread.currentThread().setPriority(9);

                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    try {
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        return null;
                    }

                    is = new BufferedInputStream(url_is);
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received: " + ans + " from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();

                Wallet wallet = gson.fromJson(response, Wallet.class);

                //Check for null to prevent null pointer exception
                if (wallet != null){
                    // Save wallet to local storage
                    Log.d(TAG, "Wallet : " + wallet.wallet);
                    Log.d(TAG, "Task : " + wallet.taskWallet);
                    Log.d(TAG, "Point : " + wallet.pointWallet);
                    // Saved only after the three wallet amounts are logged; a null reply saves
                    // nothing.
                    wallet.save(getApplicationContext());
                }
            }

        }.execute(request, json);
    }

    /**
     * Unlike the other senders, this one leaves the worker thread's priority unchanged, and its
     * reply is read as a JSON array.
     */
    private void sendAdvertsRequestToServer(String request, String json)
    {
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                java.net.URL url = null;
                HttpURLConnection urlc= null;
                InputStream url_is;
                InputStream is;
                String ans = null;

                try {
                    url = new java.net.URL(SERVER+params[0]);
                }
                catch (MalformedURLException e) {
                    Log.d(TAG, e.getMessage());
                    return null;
                }

                try {
                    Log.d(TAG, "Connect to: " + url.toString());

                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setRequestMethod("POST");
                    urlc.setRequestProperty("Content-Type", "application/json");

                    DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
                    os.writeBytes(params[1]);
                    os.flush();
                    os.close();
                    urlc.connect();

                    try {
                        url_is = urlc.getInputStream();
                    } catch (IOException ioex) {
                        Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                        return null;
                    }

                    is = new BufferedInputStream(url_is);
                    ans = convertStreamToString(is);

                    Log.d(TAG, "Received: " + ans + " from host");

                    return ans;
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return ans;
                }
                finally {
                    if (urlc != null) urlc.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String response)
            {
                Gson gson = new Gson();

                // The reply must be a JSON array; for example [] gives an empty array, so
                // processAdverts clears the map and saves an empty list, while a null reply gives
                // null and keeps the old map.
                AdvertInfo[] adverts = gson.fromJson(response, AdvertInfo[].class);

                processAdverts(adverts);
            }

        }.execute(request, json);
    }

    /**
     * Reads line by line with the platform default charset and adds \n after every line, so a
     * reply of {} comes back as {}\n, which Gson accepts; an empty body gives an empty string,
     * which Gson parses to null.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            // A read error stops the loop, and the text read so far is returned, possibly cut
            // short.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here, so callers must not read from it afterwards.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Login request body; Gson uses the field names as JSON keys, so renaming a field changes what
     * the server receives.
     */
    private class LoginData {

        public String username;
        public String password;

        public LoginData(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Shape of the login reply; only userToken is read, and any other keys are ignored.
     */
    private class LoginResponse {
        public String userToken;
    }

    /**
     * Body for requests that need only the token; a null token is left out of the JSON.
     */
    private class GenericRequest {
        public String userToken;

        public GenericRequest(String token) {
            this.userToken = token;
        }
    }

    /**
     * Photo upload body; the constructor always replaces the empty default of profileImage.
     */
    private class ProfilePhotoData {
        public String userToken;
        public String profileImage = "";

        public ProfilePhotoData(String token, String image) {
            this.userToken = token;
            this.profileImage = image;
        }
    }

    /**
     * Body for the downline and upline lookups, carrying either the user's own code or the
     * referral code.
     */
    private class UsercodeRequest {
        public String userCode;

        public UsercodeRequest(String userCode) {
            this.userCode = userCode;
        }
    }

    /**
     * Advert list request body; gps and request default to empty strings, so they are always sent,
     * since Gson leaves out null fields.
     */
    private class AdvertsRequest {
        public String userToken;
        public String gps = "";
        public String request = "";

        public AdvertsRequest(String token) {
            this.userToken = token;
        }

    }
}
