/*
 * Returns true only when the key is present, not null and holds a non-empty string; a
 * JSONException is printed and yields false.
 */
package com.galtedor.sharedoffline.uutils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public boolean has(JSONObject jobj, String by) {
        boolean hasEmpty = false;
        try {
            if (jobj.has(by) && !jobj.isNull(by)) {
                hasEmpty = !jobj.getString(by).isEmpty();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasEmpty;
    }
}
