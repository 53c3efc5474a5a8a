package com.talvoto.androidservices;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the JSON payload of a saved game. Two meta keys store a tag and a version code next to the
 * game's own keys.
 */
class DataSnapshot
{
    public static final Charset CHAR_SET = Charset.forName("UTF-8");

    public static String SNAPSHOT_TAG_KEY = "cpnp-snapshot-tag-key";
    public static String SNAPSHOT_VERSION_CODE_KEY = "cpnp-snapshot-version-code-key";

    JSONObject data;

    private static boolean isNullOrEmpty(String str)
    {
        // The literal text "null" also counts as empty, so a payload of "null" gives an empty
        // object.
        return (str == null || str.equals("") || str.equals("null"));
    }

    public DataSnapshot(byte[] inputDataBytes)
    {
        /*Input data can be either a plain JSON string or a JSON string
        encoded using Base64. So these two can be distinguished by trying
        to read non-Base64 encoded JSON from the input, and only if this
        fails try the b64 route.*/

        String inputDataStr = "";
        if (inputDataBytes != null) {
            inputDataStr = new String(inputDataBytes, CHAR_SET);
        }

        // Null or empty input gives an empty object instead of a parse attempt.
        if (isNullOrEmpty(inputDataStr)) {
            setData(new JSONObject());
            return;
        }

        //Try to read the input as a normal JSON string.
        try {
            JSONObject object = new JSONObject(inputDataStr);
            setData(object);
            return;
        } catch (Exception e) {
            //Not a normal JSON string, so try to decode from base64 now.
            try {
                // Reached only when the text is not plain JSON.
                byte[] rawData = Base64.decode(inputDataStr, Base64.DEFAULT);
                JSONObject object = new JSONObject(new String(rawData, "UTF-8"));
                setData(object);
                return;
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e2) {
                //Could not decode, so setting an empty default data.
                setData(new JSONObject());
                return;
            }
        }
    }

    public DataSnapshot(JSONObject object)
    {
        setData(object);
    }

    private void setData(JSONObject data)
    {
        this.data = data;
    }

    public long getTag()
    {
        // A missing tag reads as 0 and a missing version code reads as 1.
        return data.optLong(SNAPSHOT_TAG_KEY, 0);
    }

    public int getVersionCode()
    {
        return data.optInt(SNAPSHOT_VERSION_CODE_KEY, 1);
    }

    /**
     * Strips the meta keys so callers see only game data keys. Each call removes one occurrence of
     * each key.
     */
    public static void removeMetaKeys(List<String> keys)
    {
        keys.remove(SNAPSHOT_TAG_KEY);
        keys.remove(SNAPSHOT_VERSION_CODE_KEY);
    }

    public void setVersionCode(int version)
    {
        try {
            data.put(SNAPSHOT_VERSION_CODE_KEY, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTag(long tag)
    {
        try {
            data.put(SNAPSHOT_TAG_KEY, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
