// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: it becomes the helper's activity and hands
// each activity result to the helper's listeners.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;

public abstract class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the engine's onCreate, this only records the activity: no native library, no GL
        // view.
        Cocos2dxHelper.activity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OnActivityResultListener listener : Cocos2dxHelper.listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
