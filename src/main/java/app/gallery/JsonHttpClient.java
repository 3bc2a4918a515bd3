/*
 * Sends one form-encoded HTTP request and parses the reply as a single JSON object. performRequest
 * builds the pairs from the map, then opens a POST connection that carries them as the body, or a
 * GET that carries them in the URL. It reads the whole reply and parses it. Errors at each stage
 * are printed or logged rather than thrown, so callers get null on failure. The connection,
 * stream, buffers and result are instance fields, and each call overwrites them.
 */
package app.gallery;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHttpClient {

    public HttpURLConnection conn;
    public DataOutputStream os;
    public StringBuilder sb;
    public StringBuilder params;
    public String urlParameters;
    public JSONObject jObj = null;

    public final JSONObject performRequest(String address, String method, HashMap<String, String> map) {

        this.params = new StringBuilder();
        // Nothing of an earlier call is kept: a failed call gives null.
        conn = null;
        jObj = null;
        int i = 0;
        // Pairs are joined with & in the map's iteration order. Only values are URL-encoded, so a
        // map {q: "a b"} gives q=a+b.
        for (String key : map.keySet()) {
            try {
                if (i != 0) {
                    params.append("&");
                }
                params.append(key).append("=").append(URLEncoder.encode(map.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }

        // Only the exact strings "POST" and "GET" open a new connection; otherwise null is returned.
        if (method.equals("POST")) {
            // request method is POST
            try {
                URL url = new URL(address);
                conn = (HttpURLConnection) url.openConnection();

                // Output is enabled before connect() so that the encoded pairs can be written as
                // the request body.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.connect();

                urlParameters = this.params.toString();

                os = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes the low eight bits of each char, which carries URL-encoded
                // text unchanged.
                os.writeBytes(urlParameters);

                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (method.equals("GET")) {
            // request method is GET
            String requestUrl = address;
            // An empty map adds no question mark to the address.
            if (this.params.length() != 0) {
                requestUrl = address + "?" + this.params.toString();
            }

            try {
                URL url = new URL(requestUrl);

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setConnectTimeout(15000);

                conn.connect();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is null only when the method string matched neither branch. An exception after
        // openConnection leaves conn set, so reading is still attempted and fails into the catch
        // below.
        if (conn == null) {
            return null;
        }
        sb = new StringBuilder();
        try {
            BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined without their line breaks; JSON parsing does not depend on them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            Log.d("JSON Parser", "result: " + sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Disconnecting before parsing is fine because the whole body is already in sb.
        conn.disconnect();
        // try parse the string to a JSON object
        try {
            // Parse errors, and a failed connection's empty body, are logged, not thrown; jObj then
            // stays null.
            jObj = new JSONObject(sb.toString());
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return jObj;
    }
}
