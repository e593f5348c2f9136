package com.garvirio.core.os.utils;

import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service of the native service manager: its name and API level, travelling as JSON, and its
 * binder, which travels beside the JSON.
 */
public class BinderApiInfo {
    private static final String KEY_NAME = "name";
    private static final String KEY_API_LEVEL = "apiLevel";

    private final String mName;
    private final int mApiLevel;
    /**
     * Not final: the binder is not in the JSON, so after createFromJson it is set separately.
     */
    private IBinder mBinder;

    public BinderApiInfo(String name, int apiLevel, IBinder binder) {
        mName = name;
        mApiLevel = apiLevel;
        mBinder = binder;
    }

    public static BinderApiInfo createFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getString throws JSONException when "name" is missing. optInt gives 0 when "apiLevel" is
        // missing or not a number.
        return new BinderApiInfo(object.getString(KEY_NAME), object.optInt(KEY_API_LEVEL), null);
    }

    public String convertToJson() throws JSONException {
        // For name "foo" and level 3 this gives {"name":"foo","apiLevel":3}. The binder is left
        // out.
        return new JSONObject().put(KEY_NAME, mName).put(KEY_API_LEVEL, mApiLevel).toString();
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public void setBinder(IBinder binder) {
        mBinder = binder;
    }
}
