/*
 * Removes one element of an org.json array in place and hands back the same array, so callers can
 * pass the result on.
 */
package com.welrodor.eumatchcenter.util;

import org.json.JSONArray;

/**
 * Helpers for org.json arrays.
 */
public class JsonArrayUtils {

    /**
     * Removes the element at index from the array itself, so the object holding the array sees
     * the change, and returns the same array. The elements after it move down by one.
     */
    public static JSONArray removeAt(int index, JSONArray array) {
        array.remove(index);
        return array;
    }
}
