/*
 * Loads the image in the background, taking the bitmap if one was given or else decoding the file,
 * and passes it to DoImageSync. On the main thread it frees its GTX slot and reports the result,
 * or -1004.
 */
package cn.quavero.gtx.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.data.ImageData;
import cn.quavero.gtx.listener.OnImageToDataListener;
import cn.quavero.gtx.util.ImageScaler;

import java.io.File;

/**
 * Turns an image file or a bitmap into print data, imageInfo dots wide: type 0 dithered, type 1
 * black and white. A file that isn't an image gives -1004.
 */
public class DoImageToDataAsyncTask extends ImageAsyncTask {
    Context mContext;
    File imageFile;
    Bitmap bitmap;
    int imageInfo;
    int type;
    OnImageToDataListener listener;

    public DoImageToDataAsyncTask(Context context, File imageFile, int imageInfo, Dialog pd, int type) {
        // The cast picks the Bitmap constructor, and the null bitmap makes doInBackground decode
        // the file instead.
        this(context, (Bitmap) null, imageInfo, pd, type);
        this.imageFile = imageFile;
    }

    public DoImageToDataAsyncTask(Context context, Bitmap bitmap, int imageInfo, Dialog pd, int type) {
        super(pd);
        this.mContext = context;
        this.bitmap = bitmap;
        this.imageInfo = imageInfo;
        this.type = type;
    }

    public void setOnTaskReturnListener(OnImageToDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ImageData doInBackground(Void... voids) {
        // BitmapFactory.decodeFile gives null for a missing or undecodable file, which returns
        // null here and is reported as -1004.
        Bitmap image = bitmap != null ? bitmap : BitmapFactory.decodeFile(imageFile.getPath());
        if (image == null) {
            return null;
        }
        if (type == 0) {
            // Type 0 dithers without the gray filter, and doImageDither scales to imageInfo
            // itself.
            return DoImageSync.doImageDither(mContext, image, null, imageInfo, false);
        }
        // Every other type is scaled first, then thresholded as filter type 1.
        return DoImageSync.doImageFilter(mContext, ImageScaler.scaleToWidth(image, imageInfo), 1, null);
    }

    @Override
    void returnResult(ImageData imageData) {
        // The slot is freed before the listener runs, so the listener may start another image
        // task.
        GTX.setDoImageToDataAsyncTask(null);
        if (listener == null) {
            return;
        }
        if (imageData == null) {
            listener.returnResult(null, null, -1004);
        } else {
            listener.returnResult(imageData.getBitmap(), imageData.getScript(), 1);
        }
    }
}
