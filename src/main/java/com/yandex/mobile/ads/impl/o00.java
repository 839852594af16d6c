/*
 * Converts a JSON array into a list of i00 values, passing each element in order as a JSON object
 * to one e00 instance built with a new q61.
 */
package com.yandex.mobile.ads.impl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

public final class o00 {

    @NotNull
    private final e00 a = new e00(new q61());

    @NotNull
    public final List<i00> a(@NotNull JSONArray jsonArray) throws ah0, JSONException {
        List<i00> imageValues = new ArrayList<i00>();
        int length = jsonArray.length();
        for (int i = 0; i < length; ++i) {
            i00 imageValue = a.a(jsonArray.getJSONObject(i));
            imageValues.add(imageValue);
        }
        return imageValues;
    }
}
