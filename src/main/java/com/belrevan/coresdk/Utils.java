/*
 * Holds the null check that turns a missing argument into PARAM_ERROR, and the form encoding used
 * for requests, replies and the text that codes are computed over.
 */
package com.belrevan.coresdk;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Utils {
    public static void paramNotNullCheck(Object param) throws CoreException {
        if (param == null) {
            throw new CoreException(CoreException.PARAM_ERROR, "param is null");
        }
    }

    /** Form-encodes the pairs, e.g. {a=1, b=x y} gives "a=1&b=x+y". */
    static String toForm(Map<String, String> pairs) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            builder.appendQueryParameter(pair.getKey(), pair.getValue());
        }
        // Pairs appear in the map's iteration order.
        return builder.build().getEncodedQuery();
    }

    /** Reads a form-encoded text back into its pairs. */
    static Map<String, String> fromForm(String form) {
        // The "?" makes the text a query that Uri can parse.
        Uri uri = Uri.parse("?" + form);
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // Values come back decoded; for a repeated name only its first value is kept.
            pairs.put(name, uri.getQueryParameter(name));
        }
        return pairs;
    }
}
