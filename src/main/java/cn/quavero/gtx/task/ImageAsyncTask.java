/*
 * Gives the image tasks one dialog and reporting pattern. onPreExecute shows the dialog on the
 * main thread, the subclass works in doInBackground, and onPostExecute dismisses the dialog and
 * calls returnResult.
 */
package cn.quavero.gtx.task;

import android.app.Dialog;
import android.os.AsyncTask;

import cn.quavero.gtx.data.ImageData;

/**
 * An image task of GTX: shows its dialog where one is given, works off the main thread, then
 * dismisses the dialog and reports on the main thread.
 */
abstract class ImageAsyncTask extends AsyncTask<Void, Void, ImageData> {
    final Dialog pd;

    ImageAsyncTask(Dialog pd) {
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        if (pd != null) {
            pd.show();
        }
    }

    @Override
    protected void onPostExecute(ImageData imageData) {
        dismissDialog();
        returnResult(imageData);
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so returnResult never
        // runs and the listener hears nothing.
        dismissDialog();
    }

    private void dismissDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Frees the task's slot in GTX and hands the result, or null where it failed, to the listener.
     */
    abstract void returnResult(ImageData imageData);

    public void exitTask() {
        cancel(true);
    }
}
