/*
 * Holds the dither inputs and runs DoImageSync.doImageDither on the background thread with no
 * dialog, since ImageAsyncTask shows and dismisses it. The result is reported on the main thread.
 */
package cn.quavero.gtx.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.data.ImageData;
import cn.quavero.gtx.listener.OnImageToDitherListener;

/**
 * Dithers a bitmap for the printer, as DoImageSync.doImageDither does, off the main thread.
 */
public class DoImageToDitherAsyncTask extends ImageAsyncTask {
    Context mContext;
    Bitmap bitmap;
    int deviceImgPixel;
    boolean useGrayFilter;
    OnImageToDitherListener listener;

    public DoImageToDitherAsyncTask(Context context, Bitmap bitmap, Dialog pd, int deviceImgPixel, boolean useGrayFilter) {
        super(pd);
        this.mContext = context;
        this.bitmap = bitmap;
        this.deviceImgPixel = deviceImgPixel;
        this.useGrayFilter = useGrayFilter;
    }

    public void setOnTaskReturnListener(OnImageToDitherListener listener) {
        this.listener = listener;
    }

    @Override
    protected ImageData doInBackground(Void... voids) {
        return DoImageSync.doImageDither(mContext, bitmap, null, deviceImgPixel, useGrayFilter);
    }

    @Override
    void returnResult(ImageData imageData) {
        // Frees the GTX slot before reporting, so the listener may start a new dither. The code is
        // always 1, because doImageDither always builds an ImageData.
        GTX.setDoImageToDitherAsyncTask(null);
        if (listener != null) {
            listener.returnResult(imageData.getBitmap(), imageData.getScript(), 1);
        }
    }
}
