package com.pelriro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;

import es.itbook.rockaxis.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    private Context context;

    public Utils(Context context) {
        this.context = context;
    }

    private int screenSize() {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** Large and extra large screens. */
    public boolean isTablet() {
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Extra large screens. */
    public boolean isBig() {
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Scales a text size by the screen's shorter side against a 320dp phone, so 24 stays 24 there
     * and becomes 48 on a 640dp tablet.
     */
    public float getScaledTextSize(int size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        return size * shortSide / 320f;
    }

    /** The "Categoria" names of the categories JSON. */
    public ArrayList<String> splitCategories(JSONArray categories) throws JSONException {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < categories.length(); i++) {
            names.add(categories.getJSONObject(i).getString("Categoria"));
        }
        return names;
    }

    /** The file name at the end of a URL or path. */
    public static String obtenerFile(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /** The file name at the end of a URL or path, without its extension. */
    public static String obtenerFileName(String url) {
        String name = obtenerFile(url);
        return name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
    }

    /** Starts the installed app of that package; false when there is none. */
    public static boolean openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Names of the PDFs in the external folder where DownloadPDF saves the issues. */
    public static ArrayList<String> getDownloadedPDF(Context context) {
        ArrayList<String> pdfs = new ArrayList<String>();
        File folder = new File(Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name));
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".pdf")) {
                    pdfs.add(name);
                }
            }
        }
        return pdfs;
    }
}
