/*
 * Provides the app's HTTP plumbing and an account-token lookup, plus a base type whose subclasses
 * implement read and write. SendRequestToBackend first checks connectivity with WeAreOnline, then
 * runs HttpRequest on the AsyncTask thread pool and hands the response text to a
 * BackgroundCallback on the main thread. The HTTP helpers each open one HttpURLConnection, turn
 * the body into a String, Bitmap or file, and return null or false on any failure instead of
 * throwing. getAuthToken asks AccountManager for a token, stores it in the shared
 * HoneyShareApplication.mAuthToken and then calls the caller's AuthDone.
 */
package com.quameria.honeyshare.data.communications;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Subclasses hold an optional per-instance token and implement read and write. The static helpers
 * need no instance and are called directly.
 */
public abstract class DataHandler {
    private static final String TAG = "DataHandler";

    /**
     * Starts as "" so getAuthToken() never returns null for objects built with the no-argument
     * constructor. This is separate from the shared HoneyShareApplication.mAuthToken.
     */
    private String authtoken = "";

    /**
     * Base URL that HttpPostRequest prefixes to relative request paths. It ends in '/', so callers
     * pass paths without a leading slash.
     */
    private static final String SERVER = "https://api.honeyshare.example/HoneyShare/";

    protected DataHandler() {
    }

    protected DataHandler(String authToken) {
        authtoken = authToken;
    }

    protected String getAuthToken() {
        return authtoken;
    }

    protected String getServer() {
        return SERVER;
    }

    /**
     * If the device is offline, nothing is sent and bc is never called, so callers must not wait
     * on it. The request is a path relative to SERVER, and data becomes the POST body.
     */
    public static void SendRequestToBackend(final String request, final String data, final BackgroundCallback bc) {

        if (DataHandler.WeAreOnline()) {
            // data carries the user's token (a sync request, say), so only the request is logged
            Log.v("DataHandler",request);
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    // Raises this worker thread's priority for the duration of the request. Pool
                    // threads are reused, so the raised priority stays with the thread afterwards.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                    byte[] postData;
                    try {
                        // A null data string throws here, and the catch turns that into a null
                        // result, so bc receives "".
                        postData = params[1].getBytes("UTF8");
                    } catch (Exception ex) {
                        return null;
                    }
                    return DataHandler.HttpRequest(params[0], postData);
                }

                @Override
                protected void onPostExecute(String result) {
                    // Maps a failed request (null) to "", so bc cannot tell an error apart from an
                    // empty response body.
                    if (result == null) {
                        result = "";
                    }

                    if (bc != null) {
                        bc.backgroundCallback(result);
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets several requests run at once rather than queueing on
            // AsyncTask's serial default. Responses may therefore arrive in any order.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, data);
        }
    }

    /**
     * Unlike the overload above, request here must be a complete URL because HttpRequest(String)
     * does not prefix SERVER. The request is sent as a POST with no body, and it is dropped
     * silently when offline.
     */
    public static void SendRequestToBackend(final String request, final BackgroundCallback bc) {

        if (DataHandler.WeAreOnline()) {
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                    return DataHandler.HttpRequest(params[0]);
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        result = "";
                    }

                    if (bc != null) {
                        bc.backgroundCallback(result);
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Reads line by line and appends '\n' after every line, so any non-empty result ends with a
     * newline and CRLF endings become LF. For example, "ok\r\n" returns "ok\n". An empty stream
     * gives "". A read error returns whatever text was read before it. The stream is closed in
     * every case.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        // InputStreamReader without a charset decodes with the platform default charset.
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static boolean WeAreOnline() {
        // Uses the application context so it can be called from anywhere without an Activity.
        ConnectivityManager connMgr = (ConnectivityManager) HoneyShareApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a request can start before the
        // link is usable.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static boolean OnlineAndUsingMobileData() {
        ConnectivityManager connMgr = (ConnectivityManager) HoneyShareApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE));
    }

    /**
     * Classifies speed from ConnectivityManager and TelephonyManager constants. For example,
     * (TYPE_MOBILE, NETWORK_TYPE_LTE) returns true and (TYPE_MOBILE, NETWORK_TYPE_EDGE) returns
     * false. Any type other than Wi-Fi or mobile returns false.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends data as a POST body to SERVER + request. For example, request "sync" posts to the base
     * URL followed by "sync".
     */
    public static String HttpRequest(final String request, final byte[] data) {
        return HttpPostRequest(request, data, SERVER);
    }

    /**
     * server and request are joined with no separator, so the caller supplies any slash. The
     * result is the response text, or null on a bad URL, a failed request or an error status.
     */
    public static String HttpPostRequest(final String request, final byte[] data, final String server) {
        java.net.URL url;

        String response = null;
        HttpURLConnection urlc = null;

        try {
            // A malformed combined URL returns null before any connection exists, so the finally
            // block below has nothing to release.
            url = new java.net.URL(server + request);
        } catch (java.net.MalformedURLException mex) {
            Log.d(TAG, mex.getMessage());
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

            // getOutputStream connects implicitly, so the body is sent here. The later connect()
            // call has no further effect.
            java.io.DataOutputStream output = new java.io.DataOutputStream(urlc.getOutputStream());
            output.write(data);
            output.flush();
            output.close();
            urlc.connect();

            InputStream is;
            java.io.InputStream url_is;
            try {
                // HttpURLConnection throws here for error statuses such as 404 or 500, so error
                // bodies are never read and the method returns null.
                url_is = urlc.getInputStream();
            } catch (IOException ioex) {
                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                // Returning from inside the outer try still runs the finally block, so the
                // connection is released on this path too.
                return null;
            }

            is = new BufferedInputStream(url_is);
            response = convertStreamToString(is);
            is.close();
            url_is.close();
            Log.d(TAG, "Received: " + response + " from host");

        } catch (Exception ex) {
            // Any other failure, including a failed write of the body, leaves response null.
            Log.e(TAG, ex.getMessage());
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
        return response;
    }

    /**
     * Sends a POST with no body to request, which must be a complete URL. The return rules match
     * HttpPostRequest.
     */
    public static String HttpRequest(final String request) {
        java.net.URL url;

        String response = null;
        HttpURLConnection urlc = null;

        try {
            url = new java.net.URL(request);
        } catch (java.net.MalformedURLException mex) {
            Log.d(TAG, request + " :: " + mex.getMessage());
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
            urlc.connect();

            InputStream is;
            java.io.InputStream url_is;
            try {
                url_is = urlc.getInputStream();
            } catch (IOException ioex) {
                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                return null;
            }

            is = new BufferedInputStream(url_is);
            response = convertStreamToString(is);
            is.close();
            url_is.close();
            Log.d(TAG, "Received: " + response + " from host");

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
        return response;
    }

    /**
     * Sends a GET to the complete URL in request. It returns the body text, or null on a bad URL,
     * an error status or an exception.
     */
    public static String HttpGETRequest(final String request) {
        java.net.URL url;

        String response = null;
        HttpURLConnection urlc = null;

        try {
            url = new java.net.URL(request);
        } catch (java.net.MalformedURLException mex) {
            Log.d(TAG, request + " :: " + mex.getMessage());
            return null;
        }

        try {
            Log.d(TAG, "Connect to: " + url.toString());
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(false);
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("GET");
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.connect();

            InputStream is;
            java.io.InputStream url_is;
            try {
                url_is = urlc.getInputStream();
            } catch (IOException ioex) {
                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                return null;
            }

            is = new BufferedInputStream(url_is);
            response = convertStreamToString(is);
            is.close();
            url_is.close();
            Log.d(TAG, "Received: " + response + " from host");

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
        return response;
    }

    /**
     * Receives the response text on the main thread. It gets "" when the request failed.
     */
    public interface BackgroundCallback {
        void backgroundCallback(String data);
    }

    public interface DataHandlerCallback {
        void callback(String data);
    }

    /**
     * Typed variant, limited to HSDataModule subclasses.
     */
    public interface DataHandlerTypedCallback<T extends HSDataModule> {
        void callback(T data);
    }

    /**
     * Subclasses decide how payload is written.
     */
    protected abstract void write(String payload);

    protected abstract void read(DataHandlerCallback callback);

    /**
     * Overload for subclasses whose read needs extra arguments. Their meaning is defined by each
     * subclass.
     */
    protected abstract void read(DataHandlerCallback callback, Object... args);

    /**
     * Fetches and decodes an image in memory. It returns null on a bad URL, an error status, an
     * image too large for memory, or data BitmapFactory cannot decode, since decodeStream itself
     * returns null in that case.
     */
    public static Bitmap DownloadImageBitmap(final String request) {
        java.net.URL url;

        Bitmap response = null;
        HttpURLConnection urlc = null;

        try {
            url = new java.net.URL(request);
        } catch (java.net.MalformedURLException mex) {
            Log.d(TAG, mex.getMessage());
            return null;
        }

        try {
            Log.d(TAG, "Connect to: " + url.toString());
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(false);
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("GET");
            urlc.connect();

            java.io.InputStream is;
            java.io.InputStream url_is;
            try {
                url_is = urlc.getInputStream();
            } catch (IOException ioex) {
                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                return null;
            }

            is = new BufferedInputStream(url_is);
            try {

                response = BitmapFactory.decodeStream(is);
                is.close();
                url_is.close();

            } catch (OutOfMemoryError oex) {
                Log.e(TAG, "Out of memory converting image from " + request);
                if (is != null) {
                    is.close();
                }
                if (url_is != null) {
                    url_is.close();
                }
                return null;
            } catch (Exception ex) {
                if (is != null) {
                    is.close();
                }
                if (url_is != null) {
                    url_is.close();
                }
                Log.e(TAG, "Exception occurred converting image from " + request + "(" + ex.getMessage() + ")");
                return null;
            }
            Log.d(TAG, "Received Bitmap from host");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }

        return response;
    }


    /**
     * Saves the bytes from request as fileName under the app's private files directory, replacing
     * any existing file of that name. It returns true only after the file has been fully written,
     * and false on any failure.
     */
    public static boolean DownloadImage(final String request, String fileName) {
        java.net.URL url;

        HttpURLConnection urlc = null;

        try {
            url = new java.net.URL(request);
        } catch (java.net.MalformedURLException mex) {
            Log.d(TAG, mex.getMessage());
            return false;
        }
        try {
            Log.d(TAG, "Connect to: " + url.toString());
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(false);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("GET");
            urlc.connect();

            InputStream url_is;
            try {
                // getContent returns the response body as a stream for the content types seen
                // here. The cast assumes that, and a ClassCastException falls through to the outer
                // catch, which returns false.
                url_is = (InputStream) urlc.getContent();
            } catch (IOException ioex) {
                Log.d(TAG, "Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                return false;
            }

            try {
                String path = HoneyShareApplication.getContext().getFilesDir().getPath();

                // Buffer the whole download before writing it to the app's files directory
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The 8192-byte buffer bounds each read, not the total size. A 20000-byte image
                // needs at least three reads, for example 8192, 8192 and 3616 bytes.
                byte[] dataBytes = new byte[8192];

                int bytes;
                int len = 0;
                while ((bytes = url_is.read(dataBytes)) != -1) {
                    os.write(dataBytes, 0, bytes);
                    len += bytes;
                }
                url_is.close();

                // fileName is added to the path as given, so a name containing '/' refers to a
                // subdirectory that must already exist.
                String filepath = path + '/' + fileName;
                FileOutputStream fos = new FileOutputStream(filepath);
                // The file is opened only after the whole download has arrived. A network failure
                // mid-download therefore leaves any earlier file untouched, but a failure during
                // this write can leave it partly written.
                fos.write(os.toByteArray());
                fos.close();
                Log.d(TAG, "success - " + String.valueOf(len) + " bytes");

            } catch (OutOfMemoryError oex) {
                if (urlc != null)
                    urlc.disconnect();
                if (url_is != null) {
                    url_is.close();
                }
                Log.e(TAG, "Out of memory converting image from " + request);
                return false;
            } catch (Exception ex) {
                if (urlc != null)
                    urlc.disconnect();
                if (url_is != null) {
                    url_is.close();
                }
                Log.e(TAG, "Exception occurred converting image from " + request + "(" + ex.getMessage() + ")");
                return false;
            }

        } catch (Exception ex) {

            if (urlc != null) {
                urlc.disconnect();
            }
            Log.e(TAG, ex.getMessage());
            return false;
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }

        return true;
    }

    /**
     * Shares the name of the instance getAuthToken() but does something different: it fetches the
     * token through AccountManager. The result is delivered asynchronously, and the callback runs
     * on the main thread because the handler argument is null.
     */
    public static void getAuthToken(Activity activity, final HSSyncAdapter.AuthDone authDoneCallback) {
        final AccountManager am = AccountManager.get(HoneyShareApplication.getContext());
        Account hsAccount = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        // With no account of this type, addAccount runs the sign-up flow through activity.
        // Otherwise a token is requested for the existing account.
        if (hsAccount == null) {

            am.addAccount(HSLoginActivity.ACCOUNT_TYPE, "full_access", null, new Bundle(), activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {

                    Bundle bundle;
                    try {

                        // getResult throws if the flow was cancelled, failed to authenticate or
                        // hit an I/O error. In each case the shared token is cleared and the
                        // callback receives null.
                        bundle = future.getResult();

                    } catch (Exception e) {
                        HoneyShareApplication.mAuthToken = null;
                        if (authDoneCallback != null)
                            authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                        return;
                    }

                    if (future.isDone() && !future.isCancelled()) {

                        // KEY_INTENT means the user still has to act before a token exists, so
                        // this is reported as null rather than waiting.
                        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                            HoneyShareApplication.mAuthToken = null;
                            if (authDoneCallback != null)
                                authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                            return;
                        } else {

                            // The shared field is set before authDone runs, so code reading
                            // HoneyShareApplication.mAuthToken inside the callback sees the new
                            // value.
                            HoneyShareApplication.mAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        }
                    }

                    if (authDoneCallback != null)
                        authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                }
            }, null);
        } else {
            // Same result handling as the addAccount branch, applied to the existing account.
            AccountManager.get(HoneyShareApplication.getContext()).getAuthToken(hsAccount, HSLoginActivity.ACCOUNT_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {

                    Bundle bundle;
                    try {

                        bundle = future.getResult();

                    } catch (Exception e) {
                        HoneyShareApplication.mAuthToken = null;
                        if (authDoneCallback != null)
                            authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                        return;
                    }

                    if (future.isDone() && !future.isCancelled()) {

                        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                            HoneyShareApplication.mAuthToken = null;
                            if (authDoneCallback != null)
                                authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                            return;
                        } else {

                            HoneyShareApplication.mAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        }
                    }

                    if (authDoneCallback != null)
                        authDoneCallback.authDone(HoneyShareApplication.mAuthToken);
                }
            }, null);
        }
    }
}
