package com.welnevo.affirmation;

import android.app.Application;

import com.pixplicity.easyprefs.library.Prefs;
import com.welnevo.affirmation.utils.PicassoUtil;

/**
 * Sets up Prefs over the app's SharedPreferences and the app's one Picasso.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        PicassoUtil.init(this);
    }
}
