/*
 * Base key-value store over SharedPreferences. The constructor only keeps the context, so a
 * subclass must assign preferences before getString or putString is used.
 */
package com.jalnefen.mobile.pguidea.login;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore
{
    Context context;
    protected SharedPreferences preferences;

    protected PreferenceStore(Context ctx)
    {
        this.context = ctx;
    }

    public String getString(String key)
    {
        // A key that was never written yields an empty string rather than null.
        return preferences.getString(key, "");
    }

    public void putString(String key, String val)
    {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(key, val);
        // apply saves to memory at once and writes to disk in the background.
        ed.apply();
    }
}
