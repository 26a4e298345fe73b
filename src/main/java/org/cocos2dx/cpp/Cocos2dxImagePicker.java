/*
 * Lets native game code get an image from the gallery or the camera, crop it to a square, and
 * receive the cropped file's bytes through a native callback. openImage checks the needed
 * permission and starts the picker or capture activity. Results come back through
 * onActivityResult, which hands the picked Uri, or the stored photoUri for a capture, to the crop
 * library. The crop result then arrives there as well and is read fully into memory for
 * ImagePickerResult. photoUri and destination are static and shared, so a new capture replaces the
 * Uri that a pending capture result would crop.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Cocos2dxImagePicker implements PreferenceManager.OnActivityResultListener {

    /**
     * Request code that onActivityResult matches to recognise a gallery result; the next constant
     * does the same for a camera result.
     */
    static private final int IMAGE_PICKER_ACTIVITY = 31;
    static private final int IMAGE_CAPTURE_ACTIVITY = 32;
    /**
     * Passed to requestPermissions; no code in this class reads the permission result, so the user
     * has to call openImage again after granting.
     */
    static final int REQUEST_ID_Storage = 501; // Define Request ID for Storage
    static final int REQUEST_ID_Camera = 502; // Define Request ID for Camera
    /**
     * Ensures one listener instance is registered; without it each openImage call would add
     * another and every result would start the crop once per listener.
     */
    static private boolean initialized = false;
    static public Uri photoUri;
    static public Uri destination;
    static private final int PERMISSIONS_REQUEST_CAPTURE_IMAGE = 1;


    /**
     * Entry point for native code; it only launches activities, and the image reaches native code
     * later through ImagePickerResult.
     */
    public static void openImage(int type) {
        if (initialized == false) {

            Cocos2dxHelper.addOnActivityResultListener(new Cocos2dxImagePicker());
            initialized = true;

        }
        // Type 1 picks from the gallery and type 2 uses the camera; other values do nothing.
        // Without a needed permission, only the request is made and this class does not reopen the picker
        // after the grant.
        if (type == 1) {
            int checkWritePermission = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // From API 33 (TIRAMISU) the picker opens without the write-permission check; below
            // that the grant is required first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkWritePermission == PermissionChecker.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);
            } else {
                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ID_Storage);
            }
        } else if (type == 2) {
            int checkCameraPermission = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.CAMERA);
            if (checkCameraPermission == PermissionChecker.PERMISSION_GRANTED) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app handles image capture, nothing happens and native code gets no
                // callback.
                if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Cleared first so that a failed file creation does not leave the previous
                    // capture's Uri behind.
                    photoUri = null;
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        photoUri = Uri.fromFile(photoFile);
                        // Before API 24 the file Uri is handed over directly; from API 24 a file
                        // Uri sent to another app is rejected, so a FileProvider content Uri for
                        // the same file is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        } else {
                            File myFile = new File(photoUri.getPath());
                            // getUriForFile throws if no FileProvider with the authority
                            // "<package>.provider" covers the pictures directory.
                            Uri authUri = FileProvider.getUriForFile(
                                    Cocos2dxHelper.getActivity().getApplicationContext(),
                                    Cocos2dxHelper.getActivity().getApplicationContext().getPackageName() + ".provider",
                                    myFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, authUri);
                        }
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) != null) {
                            Cocos2dxHelper.getActivity().startActivityForResult(takePictureIntent, IMAGE_CAPTURE_ACTIVITY);
                        }
                    }
                }
            } else {
                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_ID_Camera);
            }
        }
    }

    /**
     * Creates the empty file that the camera app writes into, in the app's own external pictures
     * directory.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random digits after the 15-character timestamp, so two captures in
        // the same second still get different files.
        return File.createTempFile(timeStamp, ".jpg", Cocos2dxHelper.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    //crop image
    private void performCrop(Uri uri) {
        // Every crop goes to the same cache file "cropped", overwriting the previous result.
        destination = Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped"));

        Crop.of(uri, destination).asSquare()
                .start(Cocos2dxHelper.getActivity());
    }

    // to convert image bitmap
    public Uri getImageUri(Bitmap bmp) {
        // Saves the bitmap into the media store under the title "Title" and returns the Uri string
        // that insertImage gives back, parsed.
        return Uri.parse(MediaStore.Images.Media.insertImage(Cocos2dxHelper.getActivity().getContentResolver(), bmp, "Title", null));
    }

    private void beginCrop(Uri source) {
        Log.d("Crop", "Crop Method");
        // The crop activity reports back to onActivityResult with Crop.REQUEST_CROP, where
        // handleCrop picks it up.
        Crop.of(source, Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped")))
                .asSquare()
                .start(Cocos2dxHelper.getActivity());
    }

    /**
     * Reads the cropped image and passes it to native code on success; cancelled crops, which are
     * neither OK nor an error, do nothing.
     */
    private void handleCrop(int resultCode, Intent result)
    {
        if (resultCode == Activity.RESULT_OK) {
            // The output Uri is taken from the result intent rather than assumed, and stored in
            // the shared destination field.
            destination = Crop.getOutput(result);
            System.out.println("outputUri===" + destination);
            try {
                InputStream is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(destination);
                ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

                // The whole file is copied in 10 KB chunks; for example, a 25,000-byte file takes
                // reads of 10240, 10240 and 4520 bytes before read returns -1.
                int buffSize = 1024 * 10;
                byte[] buff = new byte[buffSize];

                int len = 0;
                while ((len = is.read(buff)) != -1) {
                    byteBuff.write(buff, 0, len);
                }
                is.close();
                // Sends the raw bytes of the cropped file, not decoded pixels, so native code must
                // decode the image format itself.
                ImagePickerResult(byteBuff.toByteArray());
            } catch (Exception ex) {
                // a failed read of the cropped image is ignored
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            // Shows the crop library's error message as a short toast.
            Toast.makeText(Cocos2dxHelper.getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("Crop", "Crop Method Resalt");
        // The three checks are independent; a picker or camera result starts a crop, and the crop
        // result is then delivered to this same method.
        if (requestCode == IMAGE_PICKER_ACTIVITY && resultCode == Activity.RESULT_OK) {
            beginCrop(intent.getData());
        }
        if (requestCode == IMAGE_CAPTURE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // The capture intent was given an output location, so the photo is taken from the
            // stored photoUri, not from the returned intent.
            beginCrop(photoUri);
        }
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, intent);
        }
        // Returning false reports the result as not consumed.
        return false;
    }

    /**
     * Implemented in native code; called once per successful crop with the complete file contents.
     */
    public native void ImagePickerResult(byte[] bytes);

}
