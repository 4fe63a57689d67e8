/*
 * Holds printer status values read from firmware. The eight-argument constructor fills the status
 * fields and masks the shutdown value to one byte, while the one-argument constructor only records
 * the raw paper size, which getPaperSize divides by 8. Most fields are package-private so
 * same-package code can read them directly. mac, errorCode, printDeep, shutDown and paperSize also
 * have public setters.
 */
package cn.quavero.gtx;

import cn.quavero.gtx.util.LogUtil;

public class GTXDeviceInfo {
    int version;
    int printDeep;
    boolean ledOpen;
    int electricity;
    long turnsNum;
    String timestamp;
    int shutDown;
    int paperSize;


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    private String mac;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    int errorCode;

    public GTXDeviceInfo(int version, int printDeep, boolean ledOpen, int electricity, long turnsNum, String timestamp, int shutDown, int errorCode) {
        this.version = version;
        this.printDeep = printDeep;
        this.ledOpen = ledOpen;
        this.electricity = electricity;
        this.turnsNum = turnsNum;
        this.timestamp = timestamp;
        // & 0xff keeps only the low byte as an unsigned value, so -1 becomes 255. The log below
        // prints the unmasked argument, and setShutDown stores its value without masking.
        this.shutDown = shutDown & 0xff;
        this.errorCode = errorCode;

        LogUtil.info("Version="+version+", printDeep="+printDeep+", ledOpen="+ledOpen+", electricity="+electricity
                +", turnsNum="+turnsNum+", timestamp="+timestamp+", shutDown="+shutDown);
    }

    /**
     * All other fields keep their defaults: 0, false or null.
     */
    public GTXDeviceInfo(int paperSize) {
        this.paperSize = paperSize;
    }

    public int getVersion() {
        return version;
    }

    public int getPrintDeep() {
        return printDeep;
    }

    public boolean isLedOpen() {
        return ledOpen;
    }

    public int getElectricity() {
        return electricity;
    }

    public long getTurnsNum() {
        return turnsNum;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getShutDown() {
        return shutDown;
    }

    public void setPrintDeep(int printDeep) {
        this.printDeep = printDeep;
    }

    public void setShutDown(int shutDown) {
        this.shutDown = shutDown;
    }

    public int getPaperSize() {
        LogUtil.info("from固件deviceInfo:" + paperSize);
        // Integer division truncates, so a stored 384 gives 48 and 390 also gives 48.
        int size = paperSize / 8;
        LogUtil.info("像素:" + size);
        return size;
    }

    public void setPaperSize(int paperSize) {
        this.paperSize = paperSize;
    }
}
