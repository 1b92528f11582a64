/*
 * Stores app settings in the private SharedPreferences file "pref.setting". getInstance hands out
 * one shared instance, and getDimm and setDimm read and write the "pref.dimm" key through the base
 * class.
 */
package com.jalnefen.mobile.pguidea.login;

import android.content.Context;

public class SettingsPreferences extends PreferenceStore
{
    private static SettingsPreferences instance = null;

    public SettingsPreferences(Context context)
    {
        super(context);
        this.context = context;
        this.preferences = context.getSharedPreferences("pref.setting", Context.MODE_PRIVATE);
    }

    /**
     * The whole method is synchronized on the class. The first caller's context is kept for the
     * life of the instance, and contexts from later callers are ignored.
     */
    public static SettingsPreferences getInstance(Context context)
    {
        synchronized (SettingsPreferences.class)
        {
            if (instance == null)
            {
                synchronized (SettingsPreferences.class)
                {
                    instance = new SettingsPreferences(context);
                }
            }
            return instance;
        }
    }

    public String getDimm()
    {
        // Returns an empty string until setDimm has stored a value.
        return getString("pref.dimm");
    }

    public void setDimm(String dimm)
    {
        putString("pref.dimm", dimm);
    }
}
