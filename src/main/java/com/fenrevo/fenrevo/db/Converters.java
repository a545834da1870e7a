/*
 * Lets Room store SpecialUserDetails in one text column. Null stays null, writing uses the
 * object's toString, and reading parses the text with Gson. toString must therefore produce JSON
 * that Gson can read back.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.TypeConverter;

import com.fenrevo.fenrevo.objects.SpecialUserDetails;
import com.google.gson.Gson;

/** Column types Room cannot store itself: SpecialUserDetails as its JSON. */
public class Converters {
    @TypeConverter
    public static String fromSpecialUserDetails(SpecialUserDetails details) {
        return details == null ? null : details.toString();
    }

    @TypeConverter
    public static SpecialUserDetails toSpecialUserDetails(String json) {
        return json == null ? null : new Gson().fromJson(json, SpecialUserDetails.class);
    }
}
