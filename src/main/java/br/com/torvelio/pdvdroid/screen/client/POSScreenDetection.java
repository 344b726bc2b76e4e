/*
 * Holds the identity of one POS screen as plain nullable strings: five fields describing the
 * Android device and app, and four describing the server plus a screen key. getPOSScreenData fills
 * only the device half from AppUtils and NetworkUtils. addServerDataToPOSScreenData builds a new
 * instance from the device half of one object and the server half of another.
 */
package br.com.torvelio.pdvdroid.screen.client;

import android.content.Context;

import app.sync.AppUtils;
import app.sync.NetworkUtils;

public class POSScreenDetection {

    /**
     * None of the fields are validated, and any of them may be null until a setter or one of the
     * two factory methods assigns it.
     */
    private String AndroidDeviceName;
    private String AndroidIP;
    private String AndroidMACAddress;
    private String AndroidVersion;
    private String PosScreenKey;
    private String ServerIP;
    private String ServerMACAddress;
    private String ServerSoftwareName;
    private String SoftwareVersion;

    /**
     * Fills only the five device fields, so ServerIP, ServerMACAddress, ServerSoftwareName and
     * PosScreenKey stay null until this object is merged with server data.
     */
    public static POSScreenDetection getPOSScreenData(Context context)
    {
        POSScreenDetection posScreenDetection = new POSScreenDetection();

        posScreenDetection.setAndroidDeviceName(AppUtils.getDeviceName());
        posScreenDetection.setSoftwareVersion(AppUtils.getAppVersion(context));
        posScreenDetection.setAndroidIP(NetworkUtils.getLocalIpAddress());
        // The AndroidMACAddress field receives whatever NetworkUtils.getDeviceId(context) returns.
        posScreenDetection.setAndroidMACAddress(NetworkUtils.getDeviceId(context));
        posScreenDetection.setAndroidVersion(AppUtils.getOsVersion());

        return posScreenDetection;
    }

    /**
     * Neither argument is changed; the result is a new object. Server fields on the first argument
     * and device fields on the second are dropped. A null in either argument throws
     * NullPointerException at its first getter call.
     */
    public static POSScreenDetection addServerDataToPOSScreenData(POSScreenDetection posScreenDetection, POSScreenDetection posScreenDetectionFromServer)
    {

        POSScreenDetection posScreenDetectionResult = new POSScreenDetection();

        posScreenDetectionResult.setAndroidIP(posScreenDetection.getAndroidIP());
        posScreenDetectionResult.setAndroidMACAddress(posScreenDetection.getAndroidMACAddress());
        posScreenDetectionResult.setAndroidDeviceName(posScreenDetection.getAndroidDeviceName());
        posScreenDetectionResult.setSoftwareVersion(posScreenDetection.getSoftwareVersion());
        posScreenDetectionResult.setAndroidVersion(posScreenDetection.getAndroidVersion());

        // The server half, including the screen key, comes only from the second argument.
        posScreenDetectionResult.setServerIP(posScreenDetectionFromServer.getServerIP());
        posScreenDetectionResult.setServerMACAddress(posScreenDetectionFromServer.getServerMACAddress());
        posScreenDetectionResult.setServerSoftwareName(posScreenDetectionFromServer.getServerSoftwareName());
        posScreenDetectionResult.setPosScreenKey((posScreenDetectionFromServer.getPosScreenKey()));

        return posScreenDetectionResult;
    }

    public String getAndroidDeviceName() {
        return AndroidDeviceName;
    }

    public String getAndroidIP() {
        return AndroidIP;
    }

    public String getAndroidMACAddress() {
        return AndroidMACAddress;
    }

    public String getAndroidVersion() {
        return AndroidVersion;
    }

    public String getPosScreenKey() {
        return PosScreenKey;
    }

    public String getServerIP() {
        return ServerIP;
    }

    public String getServerMACAddress() {
        return ServerMACAddress;
    }

    public String getServerSoftwareName() {
        return ServerSoftwareName;
    }

    public String getSoftwareVersion() {
        return SoftwareVersion;
    }

    public void setAndroidDeviceName(String androidDeviceName) {
        AndroidDeviceName = androidDeviceName;
    }

    public void setAndroidIP(String androidIP) {
        AndroidIP = androidIP;
    }

    public void setAndroidMACAddress(String androidMACAddress) {
        AndroidMACAddress = androidMACAddress;
    }

    public void setAndroidVersion(String androidVersion) {
        AndroidVersion = androidVersion;
    }

    public void setPosScreenKey(String posScreenKey) {
        PosScreenKey = posScreenKey;
    }

    public void setServerIP(String serverIP) {
        ServerIP = serverIP;
    }

    public void setServerMACAddress(String serverMACAddress) {
        ServerMACAddress = serverMACAddress;
    }

    public void setServerSoftwareName(String serverSoftwareName) {
        ServerSoftwareName = serverSoftwareName;
    }

    public void setSoftwareVersion(String softwareVersion) {
        SoftwareVersion = softwareVersion;
    }
}
