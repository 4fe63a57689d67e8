/*
 * Static entry point for a Bluetooth printer SDK. init stores the application context and sets the
 * permission flag, either at once from a local package-name check or later from a background POST
 * of the AK code, and it always initialises the message handler. Most public operations first call
 * errorBaseCheck: on a failing code they pass it to the caller's listener and stop, otherwise they
 * queue the request on the TaskControl singleton or start an image AsyncTask. One static field per
 * image conversion kind blocks a second task of that kind until the field is set back to null
 * through its setter or by onDestroy. exitApp clears the context, so later guarded calls fail
 * until init runs again.
 */
package cn.quavero.gtx;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.quavero.gtx.common.ImageFilterParams;
import cn.quavero.gtx.common.a;
import cn.quavero.gtx.data.ImageData;
import cn.quavero.gtx.listener.OnBluetoothFindListener;
import cn.quavero.gtx.listener.OnCodeListener;
import cn.quavero.gtx.listener.OnDeviceInfoListener;
import cn.quavero.gtx.listener.OnDeviceStateListener;
import cn.quavero.gtx.listener.OnImageToDataListener;
import cn.quavero.gtx.listener.OnImageToDitherListener;
import cn.quavero.gtx.listener.OnImageToFilterListener;
import cn.quavero.gtx.listener.OnUpdateFwListener;
import cn.quavero.gtx.task.DeviceStateTask;
import cn.quavero.gtx.task.DoImageSync;
import cn.quavero.gtx.task.DoImageToDataAsyncTask;
import cn.quavero.gtx.task.DoImageToDitherAsyncTask;
import cn.quavero.gtx.task.DoImageToFilterAsyncTask;
import cn.quavero.gtx.task.HandleMessageTask;
import cn.quavero.gtx.task.TaskControl;
import cn.quavero.gtx.task.UpdateFwTask;
import cn.quavero.gtx.util.BitmapJniUtil;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.ImageScaler;
import cn.quavero.gtx.util.LogUtil;
import cn.quavero.gtx.util.RasterBuilder;
import cn.quavero.gtx.util.ScriptEncoder;
import cn.quavero.gtx.util.k;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class GTX {
    /**
     * Holds the application context. It is null until init runs and null again after exitApp, and
     * while it is null errorBaseCheck returns -1002.
     */
    public static Context mContext = null;
    /**
     * Set either by the local check in init or from the background thread in doPost, so it can
     * still be false right after init returns while the server request is in flight.
     */
    private static boolean sdkCheckPass = false;
    /**
     * While non-null, any further doImageToData call, with a file or a bitmap, is dropped. Only
     * setDoImageToDataAsyncTask or onDestroy puts it back to null.
     */
    private static DoImageToDataAsyncTask doImageToDataAsyncTask;
    private static DoImageToFilterAsyncTask doImageToFilterAsyncTask;
    private static DoImageToDitherAsyncTask doImageToDitherAsyncTask;

    /**
     * 初始化GTX,传入ak码，ak验证通过后方可使用该SDK
     */
    public static void init(Context context, String akCode) {
        // The application context is kept rather than the caller's context so that this static
        // field does not hold on to a short-lived Activity.
        mContext = context.getApplicationContext();
        // Once the flag has passed, later init calls skip both checks and only initialise the
        // message handler again.
        if (!sdkCheckPass) {
            // When the package-name check returns false, the decision passes to the asynchronous
            // server request and Bluetooth is requested. Otherwise the flag passes at once, with
            // no network call.
            if (!a.a().a(context.getPackageName())) {
                doPost(akCode);
                // Shows the system enable prompt if the adapter is off. The returned value is not
                // used here.
                openBluetooth();
            } else {
                sdkCheckPass = true;
            }
        }
        // Runs on every init call, whatever the outcome of the permission check.
        new HandleMessageTask().init(context);
    }

    /**
     * Sends the AK code and package name as a form-encoded POST on a new thread and returns at
     * once. The only result is the value left in sdkCheckPass.
     */
    private static void doPost(final String akCode) {
        if (null == mContext) {
            k.c("Initialization parameter error!");
            return;
        }
        final String urlPath = "https://open.printer-vendor.example/User/CheckAkBySDK";
        final String appPackName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlPath);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10 * 1000);// 设置超时时间
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    String body = "AK=" + URLEncoder.encode(akCode) + "&appPackName=" + URLEncoder.encode(appPackName);
                    // The AK value is masked in the log line, and only the package name is written
                    // out.
                    k.e("body  AK=***&appPackName=" + URLEncoder.encode(appPackName));
                    connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
                    connection.setRequestProperty("Cache-Control", "max-age=0");
                    connection.setRequestProperty("Origin", "http://open.printer-vendor.example");
                    connection.setDoOutput(true);// 打开http连接输出
                    connection.getOutputStream().write(body.getBytes());
                    int responseCode = connection.getResponseCode();  // 获取连接的状态码

                    // Any status other than 200 leaves sdkCheckPass as it was.
                    if (responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                        String acceptResult = br.readLine();
                        k.a("接口返回sdkCheckPass:" + acceptResult + "   " + connection.getResponseMessage());
                        // Only the first line of the reply is read. Text starting with "true"
                        // passes, and anything else, such as "false", sets the flag to false. An
                        // empty body gives a null line, whose exception goes to the catch below
                        // and leaves the flag unchanged.
                        if (acceptResult.startsWith("true")) {
                            sdkCheckPass = true;
                        } else {
                            sdkCheckPass = false;
                        }
                        k.a("sdkCheckPass:" + sdkCheckPass);
                        inputStream.close();
                    } else {
                        k.c("code is not 200 ,code is " + responseCode + "  "
                                + connection.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    k.c("Server request exception! " + " " + e);
                }
            }
        }).start();
    }


    /**
     * 返回已经连上的设备，若未连接上设备则返回null
     */
    public static BluetoothDevice getConnectDevice() {
        // Returns the device only while the state is STATE_CONNECTED. Connecting or disconnected
        // states give null.
        if (BluetoothUtil.getInstance().getState() == BluetoothUtil.STATE_CONNECTED)
            return BluetoothUtil.getInstance().getConnectDevice();
        else return null;
    }

    /**
     * Returns true if the adapter is already on. Otherwise it starts the system enable request and
     * returns false without waiting for the user's answer. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from the application context, not from an Activity.
     */
    private static boolean openBluetooth() {
        if (!BluetoothUtil.getInstance().getBluetoothAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);
            return false;
        }
        return true;
    }

    /**
     * 搜索蓝牙打印机
     *
     * @param onBluetoothFindListener 蓝牙列表回调结果
     * @param pd                      进度框
     */
    public static void searchBluetoothDevices(OnBluetoothFindListener onBluetoothFindListener, Dialog pd) {
        if (pd != null)
            pd.show();
        if (errorBaseCheck() != 1) {
            if (onBluetoothFindListener != null)
                onBluetoothFindListener.returnResult(errorBaseCheck(), null, (short) 0);
            return;
        }
        // With Bluetooth off, the method returns after the enable prompt without calling the
        // listener, so the caller has to start the search again.
        if (!openBluetooth()) {
            return;
        }
        TaskControl.getTaskControl().inputFindTask(onBluetoothFindListener);
    }

    /**
     * 连接蓝牙
     *
     * @param onCodeListener 连接结果回调接口
     * @param device         与设备进行连接BluetoothDevice
     * @param pd             进度框
     */
    public static void connectBluetoothDevice(OnCodeListener onCodeListener, BluetoothDevice device, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        // State 9 goes to the device-state listener before the connect task is queued.
        DeviceStateTask.getInstance().sendBlueToothState(9);
        TaskControl.getTaskControl().inputConnectTask(device, onCodeListener);
    }


    /**
     * 图片转换为打印数据
     *
     * @param onImageToDataListener 转换结果数据回调
     * @param imageFile             图片文件
     * @param imageInfo             打印机信息
     * @param pd                    进度框
     * @param type                  匹配的算法
     */
    public static void doImageToData(OnImageToDataListener onImageToDataListener, File
            imageFile, int imageInfo, Dialog pd, int type) {
        if (errorBaseCheck() != 1) {
            if (onImageToDataListener != null)
                onImageToDataListener.returnResult(null, null, errorBaseCheck());
            return;
        }
        // Only one data conversion may be pending. A second call is dropped with just a warning
        // and gets no listener callback.
        if (doImageToDataAsyncTask != null) {
            LogUtil.warn("The task already exists!");
            return;
        }
        doImageToDataAsyncTask = new DoImageToDataAsyncTask(mContext, imageFile, imageInfo, pd, type);
        doImageToDataAsyncTask.execute();
        doImageToDataAsyncTask.setOnTaskReturnListener(onImageToDataListener);
    }

    /**
     * 图片转换为打印数据
     *
     * @param onImageToDataListener 转换结果数据回调
     * @param bitmap                bitmap文件
     * @param imageInfo             打印机信息
     * @param pd                    进度框
     * @param type                  匹配的算法
     */
    public static void doImageToData(OnImageToDataListener onImageToDataListener, Bitmap bitmap, int imageInfo, Dialog pd, int type) {
        // Same rules as the file variant. Both variants use the same field, so a file conversion
        // and a bitmap conversion also exclude each other.
        if (errorBaseCheck() != 1) {
            if (onImageToDataListener != null)
                onImageToDataListener.returnResult(null, null, errorBaseCheck());
            return;
        }
        if (doImageToDataAsyncTask != null) {
            LogUtil.warn("The task already exists!");
            return;
        }
        doImageToDataAsyncTask = new DoImageToDataAsyncTask(mContext, bitmap, imageInfo, pd, type);
        doImageToDataAsyncTask.execute();
        doImageToDataAsyncTask.setOnTaskReturnListener(onImageToDataListener);
    }

    /**
     * 对图片进行过滤处理
     *
     * @param onImageToFilterListener 过滤结果数据回调
     * @param bitmap                  bitmap文件
     * @param filterType              需要进行过滤器类型
     * @param pd                      进度框
     */
    public static void doImageToFilter(OnImageToFilterListener onImageToFilterListener, Bitmap
            bitmap, int filterType, Dialog pd) {
        // Same check and single-task rule as doImageToData, with its own field. Here the listener
        // is attached before execute is called.
        if (errorBaseCheck() != 1) {
            if (onImageToFilterListener != null)
                onImageToFilterListener.returnResult(null, errorBaseCheck());
            return;
        }
        if (doImageToFilterAsyncTask != null) {
            LogUtil.warn("The task already exists!");
            return;
        }
        doImageToFilterAsyncTask = new DoImageToFilterAsyncTask(mContext, bitmap, filterType, pd);
        doImageToFilterAsyncTask.setOnTaskReturnListener(onImageToFilterListener);
        doImageToFilterAsyncTask.execute();
    }


    /**
     * 对图片进行抖动处理
     *
     * @param onImageToDitherListener 过滤结果数据回调
     * @param bitmap                  bitmap文件
     * @param pd                      进度框
     * @param deviceImgPixel          设备支持图片像素宽度，打印图片像素宽度
     * @param useGrayFilter           是否使用黑白滤镜
     */
    public static void doImageToDither(OnImageToDitherListener onImageToDitherListener, Bitmap
            bitmap, Dialog pd, int deviceImgPixel, boolean useGrayFilter) {
        LogUtil.debug("deviceImgPixel:" + deviceImgPixel);
        // Same check and single-task rule as the filter task, with its own field, and the listener
        // is attached before execute is called.
        if (errorBaseCheck() != 1) {
            if (onImageToDitherListener != null)
                onImageToDitherListener.returnResult(null, null, errorBaseCheck());
            return;
        }
        if (doImageToDitherAsyncTask != null) {
            LogUtil.warn("The task already exists!");
            return;
        }
        doImageToDitherAsyncTask = new DoImageToDitherAsyncTask(mContext, bitmap, pd, deviceImgPixel, useGrayFilter);
        doImageToDitherAsyncTask.setOnTaskReturnListener(onImageToDitherListener);
        doImageToDitherAsyncTask.execute();
    }

    /**
     * Synchronous variant. It skips errorBaseCheck and the single-task guard, does the work on the
     * caller's thread and returns the result directly.
     */
    public static ImageData doImageToDither(Bitmap
                                                    bitmap, Dialog pd, int deviceImgPixel, boolean useGrayFilter) {
        return DoImageSync.doImageDither(mContext, bitmap, pd, deviceImgPixel, useGrayFilter);
    }

    /**
     * Synchronous filter. Like the dither variant, it has no permission check or task guard.
     */
    public static ImageData doImageFilter(Bitmap
                                                  bitmap, int filterType, Dialog pd) {
        return DoImageSync.doImageFilter(mContext, bitmap, filterType, pd);
    }

    /**
     * 图片转换为打印脚本
     *
     * @param bitmap  bitmap图片
     * @param pixelW  打印图片像素宽度
     */
    public static String doImgScrip(Bitmap bitmap, int pixelW) {
        // Scales the bitmap to pixelW wide, builds a raster from it and encodes that as a script
        // string for printImage. A scaling exception is swallowed and gives "". There is no
        // permission check here.
        Bitmap image = null;
        try {
            image = ImageScaler.scaleToWidth(bitmap, pixelW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != image) {
            return ScriptEncoder.encode(new RasterBuilder().build(image));
        }
        return "";
    }

    /**
     * 行打印图片
     *
     * @param onCodeListener 打印结果
     * @param script         打印脚本
     * @param pd             进度框（未使用）
     */
    public static void printImage(OnCodeListener onCodeListener, String script, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }

        // The script goes into the element unchanged. Unlike printText, there is no empty or
        // length check.
        GTXScripElement gtxScripElement = new GTXScripElement(5, script);
        TaskControl.getTaskControl().inputPrintTask(gtxScripElement, onCodeListener);
    }

    /**
     * 行打印文本
     *
     * @param onCodeListener 打印结果
     * @param text           打印文本
     * @param isBold         文本加粗
     * @param isUnderline    文字下划线
     * @param pd             进度框（未使用）
     */
    public static void printText(OnCodeListener onCodeListener, String text, boolean isBold, boolean isUnderline, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        // Code 4 is for null or empty text and code 5 for text over 50000 characters. For example,
        // 50000 characters are accepted and 50001 are rejected with 5.
        if (text == null || text.length() == 0) {
            if (onCodeListener != null)
                onCodeListener.returnResult(4);
            return;
        }

        if (text.length() > 50000) {
            if (onCodeListener != null)
                onCodeListener.returnResult(5);
            return;
        }

        GTXScripElement gtxScripElement = new GTXScripElement(1, text);
        gtxScripElement.setBold(isBold);
        gtxScripElement.setUnderline(isUnderline);

        TaskControl.getTaskControl().inputPrintTask(gtxScripElement, onCodeListener);
    }

    /**
     * 行打印混合
     *
     * @param onCodeListener 打印结果
     * @param gtxScripList   打印混合元素List
     */
    public static boolean printMixing(OnCodeListener onCodeListener, List<GTXScripElement> gtxScripList, Dialog pd) {
        // Returns false after reporting a failing check, or code 6 for a null or empty list.
        // Otherwise it returns whatever the queue returns.
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return false;
        }

        if (gtxScripList == null || gtxScripList.size() == 0) {
            if (onCodeListener != null)
                onCodeListener.returnResult(6);
            return false;
        }
        return TaskControl.getTaskControl().inputPrintTask(gtxScripList, onCodeListener);
    }

    /**
     * 设置设备参数
     *
     * @param onCodeListener 是否完成设置
     * @param data           设置项
     * @param argument       每个设置所对应的参数
     * @param pd             进度框
     */
    public static void setDeviceParam(OnCodeListener onCodeListener, int data, int argument, Dialog pd) {
        // General setting call. setPrintDeep, setPrintDeepNew, setDeviceLed and setAutoShutdown
        // are the same call with the setting item fixed at 0, 4, 1 and 2.
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        TaskControl.getTaskControl().inputSettingTask(data, argument, onCodeListener);
    }

    /**
     * 设置设备打印时打印浓度
     *
     * @param onCodeListener 是否完成设置
     * @param density        密度
     * @param pd             进度框
     */
    public static void setPrintDeep(OnCodeListener onCodeListener, int density, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        // Equivalent to setDeviceParam(listener, 0, density, pd).
        TaskControl.getTaskControl().inputSettingTask(0, density, onCodeListener);
    }

    /**
     * 设置设备打印时打印浓度(新)
     *
     * @param onCodeListener 是否完成设置
     * @param density        密度
     * @param pd             进度框
     */
    public static void setPrintDeepNew(OnCodeListener onCodeListener, int density, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        TaskControl.getTaskControl().inputSettingTask(4, density, onCodeListener);
    }

    /**
     * 开关灯
     *
     * @param onCodeListener 是否完成设置
     * @param isOpen         是否亮灯
     * @param pd             进度框
     */
    public static void setDeviceLed(OnCodeListener onCodeListener, boolean isOpen, Dialog pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        // The boolean is sent as 1 for on and 0 for off.
        TaskControl.getTaskControl().inputSettingTask(1, isOpen ? 1 : 0, onCodeListener);
    }

    /**
     * 设置待机自动关机时间
     *
     * @param onCodeListener 是否完成设置
     * @param time           待机自动关机时间
     * @param pd             进度框
     */
    public static void setAutoShutdown(OnCodeListener onCodeListener, int time, Dialog
            pd) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        TaskControl.getTaskControl().inputSettingTask(2, time, onCodeListener);
    }


    /**
     * 固件更新
     *
     * @param fwPath           需要进行更新的固件路径
     * @param updateFwListener 返回固件更新结果
     */
    public static void updateFw(String fwPath, int version, OnUpdateFwListener updateFwListener) {
        LogUtil.info("  updateFw 更新固件");
        if (errorBaseCheck() != 1) {
            if (updateFwListener != null)
                updateFwListener.returnResult(errorBaseCheck(), 0);
            return;
        }
        LogUtil.info("  updateFw 更新固件 >>>>>>>>>>>>>>>>>>>>>>>> ");
        // The loading flag is raised only after the check passes and before the update task is
        // queued.
        UpdateFwTask.isLoadingFw = true;
        TaskControl.getTaskControl().inputUpdateTask(fwPath, version, updateFwListener);
    }

    /**
     * 停止固件更新
     */
    public static void stopUpdateFw() {
        // Not guarded by errorBaseCheck. It acts directly on the update task singleton.
        UpdateFwTask.getUpdateFwTask().stopUpdate();
    }

    /**
     * 获取打印机纸张状态
     *
     * @param onDeviceInfoListener 结果回调
     */
    public static void getPaperInfo(OnDeviceInfoListener onDeviceInfoListener) {
        if (errorBaseCheck() != 1) {
            if (onDeviceInfoListener != null)
                onDeviceInfoListener.returnResult(errorBaseCheck(), null);
            return;
        }
        // false asks the hand task for paper status. getDeviceInfo passes true for hardware
        // information.
        TaskControl.getTaskControl().inputHandTask(false, onDeviceInfoListener);
    }

    /**
     * 获取打印机的硬件信息
     *
     * @param onDeviceInfoListener 结果回调
     */
    public static void getDeviceInfo(OnDeviceInfoListener onDeviceInfoListener) {
        if (errorBaseCheck() != 1) {
            if (onDeviceInfoListener != null)
                onDeviceInfoListener.returnResult(errorBaseCheck(), null);
            return;
        }
        LogUtil.debug("getDevice  info ");
        TaskControl.getTaskControl().inputHandTask(true, onDeviceInfoListener);
    }

    /**
     * The listener is only called when the check fails. On success the script is queued with no
     * callback.
     */
    public static void inputAutoScrip(OnCodeListener onCodeListener, GTXScrip gtxScrip) {
        if (errorBaseCheck() != 1) {
            if (onCodeListener != null)
                onCodeListener.returnResult(errorBaseCheck());
            return;
        }
        TaskControl.getTaskControl().inputAutoScrip(gtxScrip);
    }

    /**
     * Returns 1 when usable. The context is checked first, so after exitApp the result is -1002
     * even if verification had passed. -1001 means the AK has not been verified yet, which also
     * covers a server reply still pending. A message is logged on every call, including on
     * success.
     */
    private static int errorBaseCheck() {
        if (mContext == null) {
            k.c("GTx is not initialized!");
            return -1002;
        } else if (!sdkCheckPass) {
            k.c("App permission verification failed!");
            return -1001;
        } else {
            k.c("App permission ak verification success!");
            return 1;
        }
    }

    /**
     * Callers use this to replace or clear the guard field. Setting it to null allows the next
     * doImageToData call to start a task.
     */
    public static void setDoImageToDataAsyncTask(DoImageToDataAsyncTask doImageToDataAsyncTask) {
        GTX.doImageToDataAsyncTask = doImageToDataAsyncTask;
    }

    public static void setDoImageToFilterAsyncTask(DoImageToFilterAsyncTask doImageToFilterAsyncTask) {
        GTX.doImageToFilterAsyncTask = doImageToFilterAsyncTask;
    }

    public static void setDoImageToDitherAsyncTask(DoImageToDitherAsyncTask doImageToDitherAsyncTask) {
        GTX.doImageToDitherAsyncTask = doImageToDitherAsyncTask;
    }

    /**
     * Each running conversion is told to exit and its field is cleared, so new conversions of
     * every kind can start afterwards.
     */
    public static void onDestroy() {
        if (doImageToDataAsyncTask != null) {
            doImageToDataAsyncTask.exitTask();
            setDoImageToDataAsyncTask(null);
        }
        if (doImageToFilterAsyncTask != null) {
            doImageToFilterAsyncTask.exitTask();
            setDoImageToFilterAsyncTask(null);
        }
        if (doImageToDitherAsyncTask != null) {
            doImageToDitherAsyncTask.exitTask();
            setDoImageToDitherAsyncTask(null);
        }
    }

    /**
     * 停止所有任务
     */
    public static void stopAllTask() {
        // Not guarded by errorBaseCheck, and neither are the other stop calls below.
        TaskControl.getTaskControl().inputStopAllTask();
    }

    /**
     * 退出当前任务
     */
    public static void stopHandle() {
        TaskControl.getTaskControl().inputStopHandle();
    }


    /**
     * 停止搜索蓝牙设备
     */
    public static void stopSearchDevice() {
        TaskControl.getTaskControl().inputStopFindTask();
    }

    /**
     * 退出App
     */
    public static void exitApp() {
        // sdkCheckPass is left as it is, so a later init skips verification and only restores the
        // context and handler. The Bluetooth listener is cleared before disconnect is called.
        mContext = null;
        BluetoothUtil.getInstance().setBluetoothListener(null);
        BluetoothUtil.getInstance().disconnect();
    }

    /**
     * 设置图片过滤器参数
     *
     * @param paramID 参数ID
     * @param value   参数值
     */
    public static void setImageFilterParam(int paramID, float value) {
        // Stores the value in the shared ImageFilterParams, so it affects every later filter
        // operation until reset.
        ImageFilterParams.set(paramID, value);
    }

    /**
     * 重置所有图片过滤器参数为默认
     */
    public static void resetAllImageFilterParam() {
        ImageFilterParams.reset();
    }

    /**
     * 解析Key
     */
    public static char[] resolveKey(String key) {
        // A new BitmapJniUtil is created for each call.
        return new BitmapJniUtil().resolveKey(key);
    }

    public static void setDeviceStateListener(OnDeviceStateListener onDeviceStateListener) {
        // The listener is registered on the singleton, which also receives the state that
        // connectBluetoothDevice sends before connecting.
        DeviceStateTask.getInstance().setListener(onDeviceStateListener);
    }

}
