package com.welnevo.affirmation.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Hands out the app's one Picasso, which the Application sets up with init.
 */
public class PicassoUtil {

    private static PicassoUtil instance;
    private final Picasso picasso;

    private PicassoUtil(Context context) {
        picasso = new Picasso.Builder(context).build();
    }

    public static void init(Context context) {
        instance = new PicassoUtil(context);
    }

    public static PicassoUtil getInstance() {
        return instance;
    }

    public Picasso get() {
        return picasso;
    }
}
