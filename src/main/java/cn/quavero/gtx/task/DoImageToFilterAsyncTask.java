/*
 * Runs DoImageSync.doImageFilter on the background thread on the bitmap as given, with no scaling,
 * and reports only the filtered bitmap on the main thread.
 */
package cn.quavero.gtx.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.data.ImageData;
import cn.quavero.gtx.listener.OnImageToFilterListener;

/**
 * Filters a bitmap, as DoImageSync.doImageFilter does, off the main thread.
 */
public class DoImageToFilterAsyncTask extends ImageAsyncTask {
    Context mContext;
    Bitmap bitmap;
    int filterType;
    OnImageToFilterListener listener;

    public DoImageToFilterAsyncTask(Context context, Bitmap bitmap, int filterType, Dialog pd) {
        super(pd);
        this.mContext = context;
        this.bitmap = bitmap;
        this.filterType = filterType;
    }

    public void setOnTaskReturnListener(OnImageToFilterListener listener) {
        this.listener = listener;
    }

    @Override
    protected ImageData doInBackground(Void... voids) {
        // The dialog goes as null because ImageAsyncTask shows and dismisses it around this call.
        return DoImageSync.doImageFilter(mContext, bitmap, filterType, null);
    }

    @Override
    void returnResult(ImageData imageData) {
        // Freed before the listener runs, so it may start another filter; the code is always 1.
        GTX.setDoImageToFilterAsyncTask(null);
        if (listener != null) {
            listener.returnResult(imageData.getBitmap(), 1);
        }
    }
}
