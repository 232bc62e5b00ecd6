package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.common.FileStorage;
import com.galvera.Galvera.data.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Turns an image chosen from the gallery into JPEG bytes for listener. Exactly one of onStreamData
 * or onStreamEnd is called.
 */
final class GalleryImageCallback implements ActivityResultListener {
    final ImageOptions options;
    final StreamListener listener;
    GalleryImageCallback(ImageOptions options, StreamListener listener) {
        this.options = options;
        this.listener = listener;
    }
    @Override
    public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            // Needs the result Intent. The data URI supplies both the image and the file name used
            // for EXIF.
            Uri dataUri = data.getData();
            try {
                // A null current activity or URI leads to onStreamEnd through the
                // NullPointerException branch.
                Bitmap b = MediaStore.Images.Media.getBitmap(GalveraActivityCallbacks.getCurrentActivity().getContentResolver(), dataUri);
                String finalPath = dataUri.getLastPathSegment();
                if (options.scale < 1) {
                    b = Bitmap.createScaledBitmap(b, (int)Math.round(b.getWidth()*options.scale), (int)Math.round(b.getHeight()*options.scale), true);
                }
                // Looks for EXIF under the storage directory using the URI's last segment. If
                // reading fails, the image stays unrotated.
                b = ImageProcessor.rotateByExif(b, FileStorage.getStorageDirectory() + "/" + finalPath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(CompressFormat.JPEG, options.quality, stream);
                byte[] result = stream.toByteArray();
                this.listener.onStreamData(result);
            } catch (NullPointerException e) {
                listener.onStreamEnd();
            } catch (FileNotFoundException e) {
                listener.onStreamEnd();
            } catch (IOException e) {
                listener.onStreamEnd();
            }
        } else {
            listener.onStreamEnd();
        }
    }
}
