// Stand-in for the PlayMad ad-tracking SDK: only logs the events it is given (tag "PlayMad").
package cn.playmad.ads.gtch.google.com.playmadsdk;

import android.content.Context;
import android.util.Log;

public class PlayMad {
    private static final String TAG = "PlayMad";
    private static final PlayMad INSTANCE = new PlayMad();

    public static PlayMad getInstance() {
        return INSTANCE;
    }

    public PlayMad init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
        return this;
    }

    public void sendOpenEvent() {
        Log.d(TAG, "open");
    }

    public void sendSignupEvent() {
        Log.d(TAG, "signup");
    }

    public void sendSigninEvent() {
        Log.d(TAG, "signin");
    }
}
