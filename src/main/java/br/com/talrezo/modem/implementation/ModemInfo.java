/*
 * Static helpers that read device and SIM identifiers and signal levels through the Android
 * telephony and Wi-Fi services. The three identifier getters share one gate: they query
 * TelephonyManager only below API 29 with READ_PHONE_STATE granted, and otherwise return an empty
 * string. The cellular and Wi-Fi level getters return -7 when their system service, or for
 * cellular the fine location permission, is missing.
 */
package br.com.talrezo.modem.implementation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import androidx.core.content.ContextCompat;

public class ModemInfo {
    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static boolean hasReadPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Identifiers are read only below API 29; from API 29 on, the identifier getters return empty
     * strings without calling TelephonyManager.
     */
    private static boolean isSupportsDeviceIdentifiers() {
        return Build.VERSION.SDK_INT < 29;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String obtemImei(Context context) {
        String deviceId;

        if (!isSupportsDeviceIdentifiers() || !hasReadPhoneStatePermission(context)) {
            deviceId = "";
        } else {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (telephonyManager == null) {
                deviceId = "";
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                deviceId = context.getPackageManager().hasSystemFeature("android.hardware.telephony.gsm") ?
                        telephonyManager.getImei() :
                        "";
            }
        }

        // A null from either TelephonyManager call becomes an empty string.
        return deviceId != null ? deviceId : "";
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String obtemImsi(Context context) {
        String subscriberId;

        if (!isSupportsDeviceIdentifiers() || !hasReadPhoneStatePermission(context)) {
            subscriberId = "";
        } else {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            // The value from getSubscriberId is returned as it comes.
            subscriberId = telephonyManager != null ? telephonyManager.getSubscriberId() : "";
        }

        return subscriberId;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String obtemSimSerNum(Context context) {
        String simSerialNumber;

        if (!isSupportsDeviceIdentifiers() || !hasReadPhoneStatePermission(context)) {
            simSerialNumber = "";
        } else {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            simSerialNumber = telephonyManager != null ? telephonyManager.getSimSerialNumber() : "";
        }

        return simSerialNumber;
    }

    @SuppressLint("MissingPermission")
    public static int verificaNivelMobile(Context context) {
        TelephonyManager telephonyManager;
        int asuLevel;

        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // getAllCellInfo needs fine location permission, so a missing permission gives -7, the
        // same as a missing service.
        if (telephonyManager == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -7;
        }

        List<CellInfo> cellInfo;

        // 99 is the result when there is no cell info, no registered cell, or the first registered
        // cell is not WCDMA, GSM or LTE.
        asuLevel = 99;

        if ((cellInfo = telephonyManager.getAllCellInfo()) != null) {
            for (int i = 0; i < cellInfo.size(); i++) {
                // Only the first registered cell is used: an unsupported type ends the search with
                // 99 instead of moving on to later cells.
                if (cellInfo.get(i).isRegistered()) {
                    CellInfo info;

                    CellSignalStrength cellSignalStrength;

                    info = cellInfo.get(i);

                    if (info instanceof CellInfoWcdma) {
                        cellSignalStrength = ((CellInfoWcdma) info).getCellSignalStrength();
                    } else if (info instanceof CellInfoGsm) {
                        cellSignalStrength = ((CellInfoGsm) info).getCellSignalStrength();
                    } else if (info instanceof CellInfoLte) {
                        cellSignalStrength = ((CellInfoLte) info).getCellSignalStrength();
                    } else {
                        break;
                    }

                    // The range of getAsuLevel depends on the cell's radio technology, so values
                    // from different technologies are not on one scale.
                    asuLevel = cellSignalStrength.getAsuLevel();

                    break;
                }
            }
        }

        return asuLevel;
    }

    public static int verificaNivelWifi(Context context) {
        WifiManager wifiManager;
        WifiInfo wifiInfo;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return -7;
        } else {
            wifiInfo = wifiManager.getConnectionInfo();
            // Maps the current RSSI to one of 256 buckets, 0 to 255, where higher means a stronger
            // signal.
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 256);
        }
    }

    public static int verificaNivelRuido(Context context) {
        return 0;
    }
}
