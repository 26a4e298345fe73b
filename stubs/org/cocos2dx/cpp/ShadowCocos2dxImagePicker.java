// Stand-in for the game's native code: a Robolectric shadow that keeps the bytes handed to it.
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxImagePicker.class)
public class ShadowCocos2dxImagePicker {

    public static byte[] received;

    @Implementation
    protected void ImagePickerResult(byte[] bytes) {
        received = bytes;
    }
}
