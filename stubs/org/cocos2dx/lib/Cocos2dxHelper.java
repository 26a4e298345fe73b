// Stand-in for the Cocos2d-x engine's Cocos2dxHelper, with only what this project calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager.OnActivityResultListener;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {

    static Activity activity;
    static final List<OnActivityResultListener> listeners = new ArrayList<>();

    public static Activity getActivity() {
        return activity;
    }

    public static void addOnActivityResultListener(OnActivityResultListener listener) {
        // Keeps duplicates, unlike the engine's set of listeners.
        listeners.add(listener);
    }
}
