/*
 * Robolectric tests drive the picker through the helpers in ImagePickerExample. open starts the
 * gallery or camera, answer returns a red 400 x 300 picture, crop presses Done on the crop screen,
 * and the shadowed native entry point keeps the bytes it is handed. Each test builds a fresh
 * activity through startApp, which also clears those shared bytes, so no test sees another's
 * result. Besides checking the intents the helpers return, tests read the activity's record of
 * every started intent through started().
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.ImagePickerExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxImagePickerTest {

    /**
     * assertSquareRedCut checks only the red channel, within 8 of 200, so small shifts from
     * scaling and re-encoding still pass.
     */
    private static final int RED = Color.rgb(200, 30, 30);
    /**
     * JUnit makes a new instance for each test, so each test starts its own activity and begins
     * with no received bytes.
     */
    private final AppActivity activity = startApp();

    /** A 400 x 300 red PNG. */
    private File picture() throws Exception {
        // The picture is wider than it is tall, so a square result shows that the 1:1 crop ran.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        File file = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A 1:1 cut of the 400 x 300 picture must be square and no wider than 300, its shorter side,
     * and its center pixel must still be red.
     */
    private static void assertSquareRedCut() {
        Bitmap image = received();
        assertEquals(image.getWidth(), image.getHeight());
        assertTrue(image.getWidth() <= 300);
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertEquals(Color.red(RED), Color.red(pixel), 8);
    }

    /** What the activity started, oldest first: actions, or classes where there is none. */
    private List<String> started() {
        List<String> started = new ArrayList<>();
        // The loop ends when the shadow has no more started intents. Inserting each one at the
        // front reverses the order the shadow returns them in. Explicit intents such as the crop
        // screen's have no action, so their class name is listed instead.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void galleryPictureIsCroppedSquareAndHandedToNativeCode() throws Exception {
        // Type 1 opens the gallery: ACTION_GET_CONTENT for any image, with request code 31.
        IntentForResult gallery = open(activity, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(31, gallery.requestCode);

        // The gallery answers with the file's Uri as data, and the picker must then start a 1:1
        // crop that writes to a file named cropped in the cache dir.
        IntentForResult crop = answer(activity, gallery, picture());
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")),
                crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        crop(activity, crop);
        assertSquareRedCut();
    }

    @Test
    public void cameraPhotoIsCroppedSquareAndHandedToNativeCode() throws Exception {
        // Both the permission and a camera app are needed; without either, the picker asks for
        // permission or starts nothing.
        grant(activity, Manifest.permission.CAMERA);
        addCamera(activity);
        IntentForResult camera = open(activity, 2);
        assertEquals(32, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a content Uri from the app's provider. answer copies the picture
        // there and returns no data.
        assertTrue(output.toString().startsWith("content://org.cocos2dx.cpp.provider/"));
        crop(activity, answer(activity, camera, picture()));
        assertSquareRedCut();
    }

    @Test
    public void withoutPermissionItIsAskedForAndNothingStarts() throws Exception {
        // Runs as API 32, where the gallery path asks for WRITE_EXTERNAL_STORAGE.
        setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        addCamera(activity);
        Cocos2dxImagePicker.openImage(1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Cocos2dxImagePicker.REQUEST_ID_Storage, shadowOf(activity).getLastRequestedPermission().requestCode);
        Cocos2dxImagePicker.openImage(2);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Cocos2dxImagePicker.REQUEST_ID_Camera, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Android shows one permission request at a time; nothing else starts.
        assertEquals(List.of(PackageManager.ACTION_REQUEST_PERMISSIONS), started());
    }

    @Test
    public void withoutCameraAppNothingStarts() {
        grant(activity, Manifest.permission.CAMERA);
        // With the permission granted but no app handling ACTION_IMAGE_CAPTURE, nothing is started
        // for a result, so open returns null.
        assertNull(open(activity, 2));
    }

    @Test
    public void cancelledPickStartsNoCrop() {
        // A cancelled gallery result with no data; the only started intent is still the gallery's.
        shadowOf(activity).receiveResult(open(activity, 1).intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Intent.ACTION_GET_CONTENT), started());
    }

    @Test
    public void secondOpenImageRegistersNoSecondListener() throws Exception {
        // The first gallery request is left unanswered. Answering the second must start exactly
        // one crop screen, so a listener registered twice would show as a second crop.
        open(activity, 1);
        answer(activity, open(activity, 1), picture());
        assertEquals(List.of(Intent.ACTION_GET_CONTENT, Intent.ACTION_GET_CONTENT, CropImageActivity.class.getName()),
                started());
    }

    @Test
    public void failedOrCancelledCropHandsNothingToNativeCode() throws Exception {
        IntentForResult crop = answer(activity, open(activity, 1), picture());
        // Crop.RESULT_ERROR carries an exception under the extra error, and the picker shows that
        // exception's message as a toast.
        shadowOf(activity).receiveResult(crop.intent, Crop.RESULT_ERROR, new Intent().putExtra("error", new Exception("No room")));
        assertEquals("No room", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // Neither the error nor the cancel reached ImagePickerResult, so the bytes cleared by
        // startApp are still null.
        assertNull(ShadowCocos2dxImagePicker.received);
    }

    @Test
    public void getImageUriStoresTheBitmapInTheMediaStore() throws Exception {
        // A 40 x 30 bitmap goes in, and decoding what the returned media Uri holds must give back
        // the same size.
        Uri uri = new Cocos2dxImagePicker().getImageUri(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertTrue(uri.toString().startsWith("content://media/"));
        Bitmap stored = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        assertEquals(40, stored.getWidth());
        assertEquals(30, stored.getHeight());
    }
}
