/*
 * Fetches a calendar feed in the background and pushes its text form to Kustom through broadcasts.
 * Each run reads the app's default preferences, first announces whether syncing is on, and stops
 * there when it is off. With a network connection, checkLastModified decides whether to fetch,
 * getData builds the text, and the text is sent as the variable "rapla". The stored Last-Modified
 * value links runs: checkLastModified writes it, and onHandleIntent clears it when the fetch
 * fails.
 */
package de.calvitix.rapla2kustom;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.calvitix.rapla2kustom.ical.IcalToStr;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class ToKservice extends IntentService {

    public static final String KUSTOM_ACTION = "org.kustom.action.SEND_VAR";
    public static final String KUSTOM_ACTION_EXT_NAME = "org.kustom.action.EXT_NAME";
    public static final String KUSTOM_ACTION_VAR_NAME = "org.kustom.action.VAR_NAME";
    public static final String KUSTOM_ACTION_VAR_NAME_ARRAY = "org.kustom.action.VAR_NAME_ARRAY";
    public static final String KUSTOM_ACTION_VAR_VALUE = "org.kustom.action.VAR_VALUE";
    public static final String KUSTOM_ACTION_VAR_VALUE_ARRAY = "org.kustom.action.VAR_VALUE_ARRAY";

    public ToKservice(String name) {
        super(name);
    }

    public ToKservice() {
        super("ToKWPservice");
    }

    /**
     * Runs on the IntentService worker thread, so the network calls below do not block the main
     * thread.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        String prefs_name = getPackageName() + "_preferences";
        SharedPreferences sharedpreferences = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        boolean isEnabled = sharedpreferences.getBoolean("sync", true);
        sendToKustom("rapla-active", Boolean.toString(isEnabled));
        if (!isEnabled) return;
        // An empty url makes new URL throw MalformedURLException, which is only printed.
        String urlString = sharedpreferences.getString("url", "");
        Log.d("calvitix", "start toKservice");
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        // Without an active network nothing is fetched, and only "rapla-active" has been sent this
        // run.
        if (isConnected) {
            try {
                URL url = new URL(urlString);
                boolean shouldUpdate = checkLastModified(url);
                if (shouldUpdate) {
                    String data = getData(url);
                    // getData returns null on any failure, and then no update is sent and the stored
                    // Last-Modified is dropped, so that the next run fetches again.
                    if (data != null) {
                        sendToKustom("rapla", data);
                    } else {
                        sharedpreferences.edit().remove(getString(R.string.saved_last_modified_key)).commit();
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Broadcasts one variable, named by key, under the extension name "calvitix".
     */
    public void sendToKustom(String key, String message) {
        Log.d("calvitix", "sendToKustom");
        Log.d("calvitix", "sendToKustom " + message);
        // The extension name, variable name and value travel as extras under the Kustom keys
        // defined above.
        final Intent int_vb = new Intent(KUSTOM_ACTION);
        int_vb.putExtra(KUSTOM_ACTION_EXT_NAME, "calvitix");
        int_vb.putExtra(KUSTOM_ACTION_VAR_NAME, key);
        int_vb.putExtra(KUSTOM_ACTION_VAR_VALUE, message);
        sendBroadcast(int_vb);
    }

    /**
     * Reads ignore_classes on every call and hands it to IcalToStr. Any exception, network errors
     * included, is logged and turns into null.
     */
    public String getData(URL url) {
        String result = null;
        IcalToStr icalToStr = new IcalToStr();
        try {
            String prefs_name = getPackageName() + "_preferences";
            SharedPreferences sharedpreferences = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
            String ignore_classes = sharedpreferences.getString("ignore_classes", "");
            result = icalToStr.icalToSting(url, ignore_classes);

        } catch (Exception e) {
            Log.d("error", String.valueOf(e));
        }
        return result;
    }

    /**
     * Returns true when the feed should be fetched. With disable_cache set, which is the default,
     * it returns true without any request.
     */
    public boolean checkLastModified(URL url) {


        String prefs_name = getPackageName() + "_preferences";
        SharedPreferences sharedpreferences = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);

        boolean disable_cache = sharedpreferences.getBoolean("disable_cache", true);
        if (disable_cache) return disable_cache;
        try {
            String lastModifiedOld = sharedpreferences.getString(getString(R.string.saved_last_modified_key), "");
            // This connection is opened only to read headers. getData later downloads the feed
            // through a new stream.
            URLConnection conn = url.openConnection();

            Map<String, List<String>> map = conn.getHeaderFields();
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();

            List<String> lastModified = map.get("last-modified");

            if (lastModified == null) return true;
            // only the first Last-Modified header is considered
            for (String header : lastModified) {
                // An equal value means the feed is unchanged. A new value is saved before
                // returning true, so the next run compares against it.
                if (header.equals(lastModifiedOld)) {
                    return false;
                } else {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(getString(R.string.saved_last_modified_key), header);
                    editor.commit();
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }
}
