/*
 * Logs the given string under the tag "Echo" and returns it unchanged.
 */
package com.fentavel.plugins.utils;

import android.util.Log;

public class Generics {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
