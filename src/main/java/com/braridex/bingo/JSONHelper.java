/*
 * Sends the caller's query to the game server as a GET request, with the device's Android ID and
 * the venue id saved in "bingoPrefs" added. The whole reply body is parsed as a JSON array, and
 * any exception along the way becomes the single-element array whose response is "FAILED".
 */
package com.braridex.bingo;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a query to the bingo game server with this device's id and the stored venue, and gives
 * the reply as a JSON array; any failure gives [{"response":"FAILED"}].
 */
public class JSONHelper
{
    public JSONArray getJSON(Context context, String query)
    {
        try
        {
            String did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String vid = context.getSharedPreferences("bingoPrefs", Context.MODE_PRIVATE).getString("venue_id", null);
            // The caller's query goes in raw, so the caller must encode its own values. Only did
            // and vid are encoded here.
            URL url = new URL("http://bingo.example/app/api.php?" + query + "&did=" + Uri.encode(did) + "&vid=" + Uri.encode(vid));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                InputStream in = connection.getInputStream();
                // The "\A" delimiter makes the first token the whole stream. An empty body makes
                // next() throw, which falls through to the FAILED reply.
                return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            finally
            {
                // The connection is released whether parsing returns normally or throws.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            return new JSONArray().put(new JSONObject(Collections.singletonMap("response", "FAILED")));
        }
    }

    public boolean JSONFailed(JSONArray rootArray)
    {
        // This returns false for an empty array, because optJSONObject(0) gives null and the check
        // short-circuits before reading response.
        JSONObject first = rootArray.optJSONObject(0);
        return first != null && "FAILED".equals(first.optString("response"));
    }
}
