/*
 * Runs one pick configured by system properties and holds the helpers the tests share, which act
 * as the game's native side, the gallery or camera app and the user on the crop screen. The picker
 * is opened by type. If it asked for a permission, that permission is granted and the open
 * repeated. The file named by the image property is returned as the chosen picture, the crop
 * screen is run to Done, and the bytes the shadow kept are decoded and printed.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The start (see README): plays the host around the picker. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {

    @Test
    public void run() throws Exception {
        // The type property picks the source, 1 for gallery or 2 for camera, and defaults to 1.
        // The image property must name a file, or new File throws NullPointerException.
        int type = Integer.getInteger("type", 1);
        AppActivity activity = startApp();
        addCamera(activity);
        IntentForResult app = open(activity, type);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A null request means no permission was needed and app already holds the started intent.
        // Otherwise the first open started nothing, so it is repeated after the grant.
        if (asked != null) {
            System.out.println("The app asked for " + asked.requestedPermissions[0]);
            grant(activity, asked.requestedPermissions[0]);
            app = open(activity, type);
        }
        crop(activity, answer(activity, app, new File(System.getProperty("image"))));
        Bitmap image = received();
        System.out.println("The game received " + ShadowCocos2dxImagePicker.received.length + " bytes: "
                + image.getWidth() + " x " + image.getHeight());
    }

    /** Starts the game; its native side has received nothing yet. */
    static AppActivity startApp() {
        // received is static, so each start clears what an earlier run left.
        ShadowCocos2dxImagePicker.received = null;
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void grant(Activity activity, String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /** The game's native side opens the picker; returns what the picker started. */
    static IntentForResult open(Activity activity, int type) {
        Cocos2dxImagePicker.openImage(type);
        // Null when the picker asked for a permission or found no app, since then nothing was
        // started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Gives the device a camera app. */
    static void addCamera(Activity activity) throws Exception {
        // An implicit intent resolves only to activities whose filter has the default category, so
        // without it the picker would find no camera.
        ComponentName camera = new ComponentName("device.camera", "device.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** The gallery or camera returns the picture; returns the crop screen that the picker started. */
    static IntentForResult answer(Activity activity, IntentForResult app, File picture) throws IOException {
        // A camera intent carries EXTRA_OUTPUT, so the picture is written there and the result has
        // no data. A gallery intent has none, so the result's data is the file's Uri.
        Uri output = app.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(picture.toPath(), out);
            }
        }
        shadowOf(activity).receiveResult(app.intent, Activity.RESULT_OK,
                output != null ? null : new Intent().setData(Uri.fromFile(picture)));
        // The crop screen the picker started in reply, or null if it started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the crop screen, presses Done and hands its result back. */
    static void crop(Activity activity, IntentForResult crop) throws InterruptedException {
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Done is pressed again, with the main looper idled before each press, until the screen
        // finishes, so a press that does nothing yet is retried. After 600 tries of 100 ms, about
        // a minute, it gives up and hands back whatever result the screen set.
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            Thread.sleep(100);
        }
        // The screen's result code and intent reach the picker's activity as if the crop screen
        // had returned.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static Bitmap received() {
        // Throws NullPointerException when nothing was received, so a test that expects a picture
        // fails here.
        return BitmapFactory.decodeByteArray(ShadowCocos2dxImagePicker.received, 0, ShadowCocos2dxImagePicker.received.length);
    }
}
