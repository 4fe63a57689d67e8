/*
 * Downloads a firmware file over HTTP into app storage, loads it into memory and sends it to the
 * device over Bluetooth in numbered packets. Download and install progress go to one
 * OnUpdateFwListener. startUpdate runs the download and the first packet on the calling thread,
 * then arms a timer that ends the update after six ticks with no callback in between. sendPkg
 * writes only the packet numbered currPacketCoding, and checkReturnRead compares a reply with that
 * same number, so the counter is advanced outside this class. The packet state is static and
 * shared with those callers. stopUpdate clears the data and sets TaskControl's UPDATE slot back to
 * LEISURE.
 */
package cn.quavero.gtx.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnUpdateFwListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.ByteUtil;
import cn.quavero.gtx.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateFwTask {
    static UpdateFwTask updateFwTask;

    public static UpdateFwTask getUpdateFwTask() {
        if (updateFwTask == null) {
            updateFwTask = new UpdateFwTask();
        }
        return updateFwTask;
    }

    /**
     * Status passed with every progress value: taskCode_downLoad while downloading,
     * taskCode_install while sending packets, and UPDATE_FW_FAIL or -1003 on failure or timeout.
     */
    int result = UPDATE_FW_FAIL;
    OnUpdateFwListener updateFwListener;
    public final static int UPDATE_FW_FAIL = 444, taskCode_downLoad = 1, taskCode_install = 2;

    /**
     * isLoadingFw stays true during the download so sendPkg returns early; installFw clears it
     * after the data is loaded and sends only packet 0.
     */
    public void startUpdate(Context mContext, String fwUrl, int newVersion, Handler handler, OnUpdateFwListener updateFwListener, OnBluetoothListener listenerBluetoothInService) {
        this.updateFwListener = updateFwListener;
        Log.d("Test","startUpdate  "+updateFwListener);
        this.mContext = mContext;
        urlPath = fwUrl;
        this.newVersion = newVersion;
        BluetoothUtil.getInstance().setBluetoothListener(listenerBluetoothInService);
        isLoadingFw = true;
        loadingFw();
        installFw();

        // Fires every 2 s after a first 2 s delay. Each sendCallBack resets timeCount, so the
        // sixth tick in a row with no callback, about 12 s, reports -1003.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timeCount++;
                if (timeCount > 5) {
                    result = -1003;
                    isLoadingFw = false;
                    // With result -1003, sendCallBack also calls stopUpdate, which cancels this
                    // timer.
                    sendCallBack(0);
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, 2000, 2000);
    }

    boolean whileEnable = true;
    /**
     * Payload bytes per data packet; countPacketForBytes and the offsets in sendPkg both depend on
     * it.
     */
    static int singlePacketLen = 1024;//单次发送 1024数据
    /**
     * currPacketCoding is the packet number to send next, with 0 as the header; allPacketNum
     * counts the header plus the data packets.
     */
    public static int currPacketCoding = 0, allPacketNum = 0;
    Context mContext;
    int newVersion, urlFileLeng, downProgess;//下载进度
    String urlPath;
    int timeCount = 0;

    //    回调
    public void sendCallBack(int progress) {
        // Every callback counts as activity and postpones the timeout.
        timeCount = 0;
        updateFwListener.returnResult(result, progress);
        // Reaching 100 during install ends the update and its timer.
        if (result == taskCode_install && progress == 100) {
            stopUpdate();
            timer.cancel();
        }
        if (result == -1003) {
            stopUpdate();
        }
    }

    public void installFw() {
        currPacketCoding = 0;
        if (bytesUpdateDat != null && bytesUpdateDat.length > 0) {
            // One header packet plus the data packets: a 2500-byte file gives 3 data packets, so
            // allPacketNum is 4.
            allPacketNum = countPacketForBytes(bytesUpdateDat) + 1;
            // Splits newVersion into four bytes, lowest first, for the header packet.
            bytesVersion = new byte[]{(byte) (newVersion % 0xFF00), (byte) ((newVersion >> 8) % 0xFF00), (byte) ((newVersion >> 16) % 0xFF00), (byte) ((newVersion >> 24) % 0xFF00)};
            // Clearing the flag lets sendPkg run; with no data loaded it stays true and sendPkg
            // keeps returning early.
            isLoadingFw = false;
            sendPkg();
        }
    }

    public void reStartInstall(){
        sendPkg();
    }

    public static boolean isUpdating, isLoadingFw;

    /**
     * Every packet starts with command byte 5 and the two-byte packet number, low byte first.
     */
    public static void sendPkg() {
        LogUtil.info(" isLoadingFw  "+isLoadingFw);
        if (isLoadingFw)
            return;
        LogUtil.info(allPacketNum + "  sendUpgradePacket发送当前升级包数:" + currPacketCoding);
        if (bytesUpdateDat == null)
            return;
        byte[] packetData;
        byte[] bs_content;
        byte[] command = {5};
        byte[] currCode = new byte[]{(byte) currPacketCoding, (byte) (currPacketCoding >> 8)};

        // The header carries the packet number and the total count, two bytes each, then the file
        // length and the version, four bytes each. For 2500 bytes it carries 4 and 2500.
        if (currPacketCoding == 0) {
            byte[] allCode = new byte[]{(byte) allPacketNum, (byte) (allPacketNum >> 8)};
            int len = bytesUpdateDat.length;
            byte[] codeLen = new byte[]{(byte) (len % 0xFF00), (byte) ((len >> 8) % 0xFF00), (byte) ((len >> 16) % 0xFF00), (byte) ((len >> 24) % 0xFF00)};
            bs_content = ByteUtil.concat(new byte[][]{currCode, allCode, codeLen, bytesVersion});
            BluetoothUtil.getInstance().write(ByteUtil.concat(command, bs_content));
        } else {
            // The packet numbered allPacketNum carries no data, only the command and its number;
            // numbers above it send nothing.
            if (currPacketCoding == allPacketNum) {
                BluetoothUtil.getInstance().write(ByteUtil.concat(command, currCode));
            } else if (currPacketCoding < allPacketNum) {
                // Bytes left from the offset (n-1)*1024. For 2500 bytes: packet 1 sees 2500 and
                // packet 2 sees 1476, so both are full; packet 3 sees 452 and holds just those.
                int currPacketByte = bytesUpdateDat.length - (currPacketCoding - 1) * singlePacketLen;
                //剩余数据不少于1024时
                if (currPacketByte >= singlePacketLen) {
                    packetData = new byte[singlePacketLen];
                } else {
                    //最后一个包
                    packetData = new byte[currPacketByte];
                }
                System.arraycopy(bytesUpdateDat, (currPacketCoding - 1) * singlePacketLen, packetData, 0, packetData.length);
                bs_content = ByteUtil.concat(new byte[][]{currCode, packetData});
                BluetoothUtil.getInstance().write(ByteUtil.concat(command, bs_content));
            }
        }
    }

    //    按已发送的包数计算安装进度并回调
    public void sendToMain(byte[] data) {
        if (updateFwListener != null) {
            result = taskCode_install;
            installProgess = (currPacketCoding * 100) / allPacketNum;
            if (installProgess >= 100) {
                installProgess = 100;
                TaskControl.getTaskControl().readySetting = new int[2];
                LogUtil.info("sendToMain >>>>>>>>>  ");
                TaskControl.getTaskControl().taskQueue[TaskControl.UPDATE] = TaskControl.LEISURE;
            }
            sendCallBack(installProgess);
        }
    }

    Timer timer;

    /**
     * Clears the listener and the firmware data so later sendPkg calls do nothing, and frees
     * UPDATE in TaskControl.
     */
    public void stopUpdate() {
        LogUtil.info("强制停止升级服务 stopUpdate（）");
        if (timer != null) {
            LogUtil.info("强制停止升级服务 关闭超时计时器timer");
            timeCount = 0;
            timer.cancel();
        }
        updateFwListener = null;
        bytesUpdateDat = null;
        whileEnable = false;
        TaskControl.getTaskControl().readySetting = new int[2];
        TaskControl.getTaskControl().taskQueue[TaskControl.UPDATE] = TaskControl.LEISURE;
    }

    static byte[] bytesVersion;
    static byte[] bytesUpdateDat;
    static int installProgess;

    private void loadingFw() {
        try {
            File file = getFileFromServer();
            // A file shorter than the length the server reported counts as failure; when the
            // server reports no length, urlFileLeng is -1 and any file passes.
            if (file != null && file.length() >= urlFileLeng) {//有值，可下載了
                InputStream in = new FileInputStream(file);
                bytesUpdateDat = readInputStream(in);
                result = taskCode_downLoad;
            } else {
                result = UPDATE_FW_FAIL;
            }
        } catch (Exception e) {
            result = UPDATE_FW_FAIL;
            e.printStackTrace();
        }
    }

    /**
     * 计算一个byte[]按单包长度拆成的包数,一般用于拆分升级包
     *
     * @param byteUpFW 升級包
     */
    public int countPacketForBytes(byte[] byteUpFW) {
        int n = 0;
        if (byteUpFW != null && byteUpFW.length > 0) {
            n = byteUpFW.length / singlePacketLen + (byteUpFW.length % singlePacketLen != 0 ? 1 : 0);
        }
        return n;
    }

    /**
     * Reads in 1024-byte chunks until end of stream; on IOException it returns whatever was read
     * so far.
     */
    public static byte[] readInputStream(InputStream inputStream) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int len = -1;
        try {
            if (inputStream != null) {
                while ((len = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
            os.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return os.toByteArray();
    }

    /**
     * 返回的包编号与当前包编号一致且状态为成功时返回true
     */
    public static boolean checkReturnRead(byte[] returnread) {
        // The first two bytes are the packet number, low byte first, and the third byte 0x01 means
        // success. Bytes 0x02, 0x00, 0x01 with currPacketCoding 2 give true. At least three bytes
        // are required.
        int code = (returnread[0] & 0xFF) + (returnread[1] & 0xFF) * 256;
        if (returnread[2] == 0x01 && code == currPacketCoding)
            return true;
        else
            return false;
    }

    /**
     * Returns null when external storage is not mounted, although the file itself goes to the
     * app's internal files directory.
     */
    public File getFileFromServer() {
        try {
            result = taskCode_downLoad;
            // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                URL url = new URL(urlPath);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //设置超时间为5秒
                conn.setConnectTimeout(5 * 1000);
                //设置请求头，防止压缩编码造成无法读取问题
                conn.setRequestProperty("Accept-Encoding", "identity");
                //根据响应获取文件大小
                urlFileLeng = conn.getContentLength();
                // The local name is the last URL path segment with ".bin" removed.
                String[] s = urlPath.split("/");
                String name = s[s.length - 1];
                name = name.replace(".bin", "");

                File fwDir = new File(mContext.getFilesDir(), "BleDeviceFiles");
                File file = null;
                if (!fwDir.exists()) {
                    fwDir.mkdirs();
                }
                file = new File(fwDir, name);
                //先删除
                if (file.exists()) {
                    file.delete();
                }
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                //已下载长度
                int downLength = 0;
                long oldFileLen = 0;
                //和下载文件大小对比，相同不下载
                if (file.length() >= conn.getContentLength()) {
                    randomAccessFile.close();
                    return file;
                } else if (file.length() > 0) {
                    LogUtil.info("===================断点续传===================");
                    conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    downLength = (int) file.length();
                    randomAccessFile.seek(file.length());
                }
                LogUtil.info("New File Size:" + file.length() + "  totalLen:" + oldFileLen);

                // 获取输入流
                InputStream is = conn.getInputStream();
                // 获取缓冲流
                BufferedInputStream bis = new BufferedInputStream(is);
                //每次读取的内容缓存
                byte[] buffer = new byte[1024];
                int len;
                //目前下载的文件以KB 为单位
                long promptCount = conn.getContentLength() / 1024;
                while ((len = bis.read(buffer)) != -1) {
                    downLength += len;
                    randomAccessFile.write(buffer, 0, len);
                    // The int cast applies before the multiplication. Example: 10240 bytes give
                    // promptCount 10, and after 5120 bytes the rate is 512.0, so progress is
                    // 512*100/1024 = 50.
                    float rate = (float) downLength / promptCount;
                    downProgess = (int) rate * 100/1024;
                    result = taskCode_downLoad;
                    sendCallBack(downProgess);
                }
                randomAccessFile.close();
                bis.close();
                is.close();
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Rethrows checked exceptions without wrapping, so the catch in loadingFw receives the
            // original.
            throw UpdateFwTask.<RuntimeException>sneakyThrow(e);
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
