/*
 * Static helpers for reading JSON text from app assets and for pulling a single string field out
 * of a JSON object. It also holds shared date and time formatters built with the device's default
 * locale. The parse helpers return null instead of throwing when the text is not valid JSON or the
 * key is absent.
 */
package com.veldatro.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Parses local timestamps with a literal T between date and time and no fractional part; the
     * next formatter expects a dot and milliseconds after the seconds.
     */
    public static SimpleDateFormat dateParseFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat dateParseFormatterWithMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    public static SimpleDateFormat dateFormatterEU = new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault());
    public static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final String TAG = "JsonParser";

    /**
     * Sizes the buffer from available(), fills it with a single read, and decodes it as UTF-8; any
     * I/O error prints the stack trace and yields null.
     */
    public static String loadJSONFromAsset(Context context, String asset_name) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(asset_name);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns null both for text that is not a JSON object and for an object without a status key,
     * so callers cannot tell the two apart.
     */
    public static String parseJsonStatus(String json) {
        String status = null;
        try {
            JSONObject jObj= new JSONObject(json);
            if (jObj.has("status")) {
                status = jObj.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    public static String parseJsonItem(String json, String item) {
        String value = null;
        try {
            JSONObject jObj= new JSONObject(json);
            if (jObj.has(item)) {
                value = jObj.getString(item);
            }
        } catch (JSONException e) {
            // do nothing, just return null
        }
        return value;
    }
}
