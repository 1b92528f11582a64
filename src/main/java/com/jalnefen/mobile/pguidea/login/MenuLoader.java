/*
 * Reads the bundled asset setting/menu.json and turns its "MenuDepthNew" tree into Guide, Section
 * and PageItem objects, or returns single entries of its "APPSCHEMA" object. loadMenu parses the
 * file once through loadMenuJson and keeps it in menuJson for later calls, while the static
 * loadAppSchema rereads the file on every call. Read and parse errors are logged and give empty
 * results rather than exceptions.
 */
package com.jalnefen.mobile.pguidea.login;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.model.Guide;
import com.jalnefen.mobile.pguidea.model.PageItem;
import com.jalnefen.mobile.pguidea.model.Section;

public class MenuLoader {

    /**
     * Null until loadMenuJson runs; after that it is never null, even when reading failed.
     */
    JSONObject menuJson;
    Context context;

    public MenuLoader(Context context) {
        this.context  = context;
    }

    /**
     * menu.json의 APPSCHEMA에서 지정된 이름의 json값 가져오기
     * @param context
     * @param className
     * @return
     */
    public static JSONObject loadAppSchema(Context context, String className) {
        String json = "";
        JSONObject jsonObject = new JSONObject(), resultJsonObject = new JSONObject();
        try {
            InputStream is = context.getAssets().open("setting/menu.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

            jsonObject = new JSONObject(json);

            // If APPSCHEMA or the className entry is missing, the JSONException is caught and the
            // empty object created above is returned, so callers never get null.
            resultJsonObject = jsonObject.getJSONObject("APPSCHEMA").getJSONObject(className);
        } catch (IOException | JSONException ex) {
            Logger.d(ex.toString());
        }

        return resultJsonObject;
    }

    /**
     * 메뉴 읽어들임
     * @param menus
     * @return
     */
    public ArrayList<Guide> loadMenu(ArrayList<Guide> menus) {

        if (menuJson == null) {
            loadMenuJson();
        }

        // A list passed in is cleared and refilled in place, so holders of that list see the new
        // menu; for null a new list is made.
        if (menus == null) {
            menus = new ArrayList<>();
        } else {
            menus.clear();
        }

        try {
            // With an empty or unreadable menu file this throws; the error is logged and the list
            // comes back empty.
            JSONArray jArrMenuJson = menuJson.getJSONArray("MenuDepthNew");

            for (int i = 0; i < jArrMenuJson.length(); i++) {
                JSONObject gobj = jArrMenuJson.getJSONObject(i);

                // Each key of each array element is a guide name whose value is an array of
                // section objects, e.g. {"G": [{"S": [{"P": "code"}]}]}.
                Iterator iteratorGuide = gobj.keys();

                while (iteratorGuide.hasNext()) {
                    Guide guide = new Guide();
                    String guidename = (String)iteratorGuide.next();
                    guide.name = guidename;

                    guide.sections = new ArrayList<>();

                    try {
                        JSONArray jArrSectionsJson = gobj.getJSONArray(guidename);

                        for (int j = 0; j < jArrSectionsJson.length(); j++) {
                            JSONObject sectionObj = jArrSectionsJson.getJSONObject(j);

                            Iterator iteratorSection = sectionObj.keys();

                            while (iteratorSection.hasNext()) {
                                Section section = new Section();
                                String key = (String) iteratorSection.next();
                                section.title = key;

                                Object secObj = sectionObj.get(key);

                                // A section value is either an array of page objects, where each
                                // key is a page title and its string value the body, or a plain
                                // string used as both summary and pageCode.
                                if (secObj instanceof JSONArray) {

                                    JSONArray subJArr = (JSONArray) secObj;

                                    section.pages = new ArrayList<>();

                                    for (int k = 0; k < subJArr.length(); k++) {

                                        JSONObject pageObj = subJArr.getJSONObject(k);

                                        Iterator iteratorPage = pageObj.keys();

                                        while (iteratorPage.hasNext()) {

                                            PageItem page = new PageItem();

                                            String skey = (String) iteratorPage.next();

                                            page.title = skey;

                                            page.body = pageObj.getString(skey);

                                            section.pages.add(page);
                                            // Each body is appended followed by ';', so pages with
                                            // bodies A and B add "A;B;".
                                            section.pageCode += page.body + ";";

                                        }

                                    }
                                } else {
                                    section.summary = section.pageCode = (String)secObj;
                                }
                                guide.sections.add(section);
                            }

                        }
                    } catch (Exception e) {
                        gobj.getString(guidename);
                    }

                    menus.add(guide);

                }



            }
        } catch (JSONException e) {
            Logger.d(e.toString());
        }

        return menus;
    }

    /**
     * 메뉴 형식의 Json값 읽어들임
     */
    public void loadMenuJson() {
        String json = "";
        // Set to an empty object first so a read failure still leaves menuJson non-null, and
        // loadMenu then does not try to load the file again.
        menuJson = new JSONObject();
        try {
            InputStream is = context.getAssets().open("setting/menu.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

            menuJson = new JSONObject(json);
        } catch (IOException | JSONException ex) {
            Logger.e(ex.toString());
        }
    }







}
