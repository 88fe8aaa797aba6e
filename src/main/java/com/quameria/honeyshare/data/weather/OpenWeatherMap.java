/*
 * Fetches current weather for the device's location from the OpenWeatherMap HTTP API, parses it
 * into a Weather, keeps it in a static field and writes it to the private file Weather.obj. The
 * first instance constructed becomes a static singleton, and the static entry points getWeather
 * and locationUpdated forward to it only once it exists. Each request appends lon/lat parameters
 * to the fixed request URL and runs on an AsyncTask thread. After a successful parse the result is
 * saved and HS_LOCATION_CHANGED is broadcast. getWeather falls back to the saved file when nothing
 * is held in memory.
 */
package com.quameria.honeyshare.data.weather;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSDataModule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public class OpenWeatherMap implements Serializable {

    private static String TAG = "OpenWeatherMap";

    /**
     * Coordinate query suffix, rebuilt before every request and shared by both request paths.
     */
    private static String locationCoords  = "";

    /**
     * Base URL with metric units; it ends in '&' so the coordinate parameters can be appended
     * directly.
     */
    private static String WEATHER_REQUEST = "http://api.openweathermap.org/data/2.5/weather?units=metric&lang=en&type=accurate&appid=YOUR_OPENWEATHERMAP_APP_ID&";

    /**
     * Last parsed weather, shared across instances; written from background and main threads and
     * read by getWeather and save.
     */
    private static Weather owmWeather = null;

    /**
     * Null until the first constructor call, so static calls that forward to it do nothing before
     * then.
     */
    private static OpenWeatherMap instance = null;

    /**
     * Location pushed in through locationUpdated; doWeatherNow prefers it over any provider's
     * last-known fix.
     */
    private static Location updatedLocation = null;

    /**
     * Returns null if no instance has been constructed yet.
     */
    public static OpenWeatherMap getInstance() {
        return instance;
    }

    /**
     * When memory is empty, loads Weather.obj, which may itself yield null, and if an instance
     * exists starts a fresh request; that result arrives later, so this call returns the stored or
     * null value.
     */
    public static Weather getWeather() {
        if(owmWeather == null) {
            owmWeather = load(HoneyShareApplication.getContext());
            if(instance != null)
                instance.doWeatherNow();
        }

        return owmWeather;
    }

    /**
     * The location is recorded even without an instance, so a later doWeatherNow uses it; with an
     * instance a request goes out at once.
     */
    public static void locationUpdated(Location loc) {
        updatedLocation = loc;
        if(instance != null)
            instance.onLocationChanged(loc);
    }

    public static final String HS_LOCATION_CHANGED = "com.quameria.honeyshare.location_changed";

    private LocationManager lMngr; // location manager

    /**
     * Only the first instance becomes the singleton. On API 23 and above a request starts only
     * when both fine and coarse location permissions are granted; otherwise nothing is fetched
     * here. Below API 23 these permissions are granted at install time.
     */
    public OpenWeatherMap(Context context, LocationManager lMngr) {
        if(instance == null) instance = this;
        this.lMngr  = lMngr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                doWeatherNow();
            }
        } else {
            // permission has been granted, continue as usual
            doWeatherNow();
        }
    }

    /**
     * Uses the pushed location if there is one, else the best last-known fix; with no location or
     * when offline nothing happens. The callback runs on the main thread, and on a JSONException
     * the previous weather and file stay as they were. Example query suffix: "lon=13.4&lat=52.5".
     */
    private void doWeatherNow() {
        Location location = updatedLocation!=null ? updatedLocation : getLastKnownLocation();

        if(location != null) {
            locationCoords = "lon=" + location.getLongitude();
            locationCoords += "&lat=" + location.getLatitude();

            Log.v(TAG, locationCoords);
            if(DataHandler.WeAreOnline())
            {
                SendWeatherRequest(WEATHER_REQUEST + locationCoords,  new DataHandler.BackgroundCallback() {
                    @Override
                    public void backgroundCallback(String data)
                    {
                        try {
                            owmWeather = JSONWeatherParser.getWeather(data);
                            save(HoneyShareApplication.getContext());
                            HoneyShareApplication.getContext().sendBroadcast(new Intent(HS_LOCATION_CHANGED));
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * Keeps the fix with the smallest accuracy radius among enabled providers, skipping providers
     * with no cached fix; returns null if none has one. Example: gps at 20 m and network at 500 m
     * gives the gps fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = lMngr.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = lMngr.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Parses, saves and broadcasts on a pool thread via THREAD_POOL_EXECUTOR, and skips null or
     * empty responses; parse errors are dropped silently. The task reads the static locationCoords
     * when it runs, so a later call can change the query first.
     */
    public void onLocationChanged(Location loc) {
        locationCoords = "&lon=" + loc.getLongitude();
        locationCoords += "&lat=" + loc.getLatitude();

        Log.v(TAG, locationCoords);
        if(DataHandler.WeAreOnline()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String json = HttpRequest(WEATHER_REQUEST + locationCoords);
                    if (json != null && json.length() > 0) {
                        try {
                            owmWeather = JSONWeatherParser.getWeather(json);
                            save(HoneyShareApplication.getContext());
                            HoneyShareApplication.getContext().sendBroadcast(new Intent(HS_LOCATION_CHANGED));
                        } catch (JSONException jex) {
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Blocking GET, so it must run off the main thread. Returns null on a malformed URL, when the
     * response stream cannot be opened (HttpURLConnection throws for error statuses) or on any
     * other exception; the connection is disconnected in every case.
     */
    private String HttpRequest(String urlStr)
    {
        URL url;
        HttpURLConnection urlc = null;

        String result = null;

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException mex) {
            Log.d(this.TAG, mex.getMessage());
            return null;
        }

        try {
            // the query holds the app id, so it is left out of the log
            Log.d(this.TAG, "Connect to: " + url.getProtocol() + "://" + url.getHost() + url.getPath());
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(false);
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("GET");
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.connect();

            InputStream url_is;
            try {
                url_is = urlc.getInputStream();
            } catch (IOException ioex) {
                Log.d(TAG, "Weather: Unable to connect to server: " + ioex.getMessage());
                ioex.printStackTrace();
                return null;
            }

            InputStream is = new BufferedInputStream(url_is);
            result = convertStreamToString(is);

            // Logs the whole response body.
            Log.d(this.TAG, "Received: " + result + " from host");

        } catch(Exception ex){
            Log.e(this.TAG, ex.getMessage());
        }
        finally {
            if(urlc != null) {
                urlc.disconnect();
                urlc = null;
            }
        }
        return result;
    }

    /**
     * Runs HttpRequest through execute, which uses AsyncTask's serial executor, and passes the
     * body to the callback on the main thread.
     */
    public void SendWeatherRequest(final String request, final DataHandler.BackgroundCallback bc) {

        // send the command on a back-ground thread
        AsyncTask<String, Void, String> backgroundAsynchronousTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Raises this worker's priority to one below the maximum for the fetch.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                return HttpRequest(params[0]);
            }

            @Override
            protected void onPostExecute(java.lang.String result)
            {
                // A failed request reaches the callback as an empty string, never null.
                if (result == null) result = "";
                bc.backgroundCallback(result);
            }

        };

        backgroundAsynchronousTask.execute(request);
    }

    /**
     * Reads with the platform default charset and appends '\n' after every line, so the result
     * always ends in a newline when non-empty. The stream is closed in every case; a read error
     * returns what was read so far.
     */
    private String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the
         * BufferedReader return null which means there's no more
         * data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(is);
        }
        return sb.toString();
    }

    /**
     * True only when a file of that name exists in the app's private files directory.
     */
    public static boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if(file!=null && file.exists()) return true;
        return false;
    }

    /**
     * Overwrites Weather.obj in private storage with the static weather, which may be null.
     * Failures are only logged. Synchronized, since the main thread and a pool thread both save.
     */
    public synchronized void save(Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("Weather.obj", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // A null weather is written as well and later loads back as null.
            os.writeObject(owmWeather);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HSDataModule.close(fos);
        }
    }

    /**
     * Deletes only the file; the in-memory weather stays, so getWeather keeps returning it.
     */
    public void remove(Context context) {
        if(fileExists(context, "Weather.obj")) {
            File file = context.getFileStreamPath("Weather.obj");
            file.delete();
        }
    }

    /**
     * Returns null when Weather.obj is missing. A null result from deserialisation makes the
     * success log line throw NullPointerException, which is caught, so null is returned; an
     * IOException also returns null.
     */
    private static Weather load(Context context) {
        FileInputStream fis;
        try
        {
            fis = context.openFileInput("Weather.obj");
        }
        catch(FileNotFoundException fnfex)
        {
            Log.e("Weather", "Error : " + fnfex.getMessage());
            return null;
        }

        Weather w = null;
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            try {
                w = (Weather) is.readObject();
            } catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                Log.e("Weather", "Error : " + cnfex.getMessage());
            }catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                Log.e("Weather", "Out of memory error: " + oom.getMessage());
            }
            is.close();
            fis.close();

            Log.e("Weather", "Reading is successful : " + w.location.getCity());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return w;
    }

}
