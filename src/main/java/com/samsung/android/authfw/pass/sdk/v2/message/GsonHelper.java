package com.samsung.android.authfw.pass.sdk.v2.message;

import f.b.c.f_2;
import f.b.c.g_2;

import java.lang.reflect.Type;

/**
 * One shared instance is built when the class loads, so every message's toJson and fromJson use
 * the same settings.
 */
public class GsonHelper {
    private final static f_2 gson;

    static {
        g_2 gsonBuilder = new g_2();
        gsonBuilder.c();
        gson = gsonBuilder.b();
    }

    public static <T extends Message> T fromJson(String json, Class<T> classOfT) {
        return gson.j(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.k(json, typeOfT);
    }

    public static f_2 getGson() {
        return gson;
    }

    public static String toJson(Message object) {
        return gson.s(object);
    }
}
