package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /** The app's preferences file of that name, as Context.getSharedPreferences(name, 0) gives it. */
    public static SharedPreferences newInstance(String name) {
        return MRGService.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
