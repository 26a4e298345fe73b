package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The start, playing the host around the picker: mvn -B test -Dtest=ImagePickerExample -Dimage=PATH */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {

    @Test
    public void run() throws Exception {
        AppActivity activity = startApp();
        Cocos2dxImagePicker.openImage(1);
        System.out.println("The app asked for " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        crop(activity, pick(activity, open(activity, 1), new File(System.getProperty("image"))));
        Bitmap image = received();
        System.out.println("The game received " + ShadowCocos2dxImagePicker.received.length + " bytes: "
                + image.getWidth() + " x " + image.getHeight());
    }

    /** Starts the game afresh: its native side has received nothing yet. */
    static AppActivity startApp() {
        ShadowCocos2dxImagePicker.received = null;
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void grant(Activity activity, String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /** The game's native side opens the picker; returns what the picker started. */
    static IntentForResult open(Activity activity, int type) {
        Cocos2dxImagePicker.openImage(type);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The gallery returns the picture; returns the crop screen that the picker started. */
    static IntentForResult pick(Activity activity, IntentForResult gallery, File picture) {
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the crop screen, presses Done and hands its result back. */
    static void crop(Activity activity, IntentForResult crop) throws InterruptedException {
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            Thread.sleep(100);
        }
        shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static Bitmap received() {
        return BitmapFactory.decodeByteArray(ShadowCocos2dxImagePicker.received, 0, ShadowCocos2dxImagePicker.received.length);
    }
}
