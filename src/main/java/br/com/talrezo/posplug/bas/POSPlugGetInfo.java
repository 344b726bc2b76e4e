/*
 * Answers device information queries keyed by GetInfoDefs codes. There are separate string, int,
 * long and byte-array getters, and each one switches over only the codes it serves, returning null
 * or -9 for the rest. initGetInfoModule must run first, because it stores the shared static
 * context used by the modem, battery and DNS lookups and the logger used by the serial-number
 * path. The values themselves come from ModemInfo, POSPlugBasInfo, Build, network interface
 * enumeration and ConnectivityManager.
 */
package br.com.talrezo.posplug.bas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import br.com.talrezo.modem.implementation.ModemInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import androidx.core.content.ContextCompat;

public class POSPlugGetInfo {
    /**
     * Shared by every getter that needs system services; it is set only through setContext, which
     * initGetInfoModule calls.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context = null;
    private static BasLogger logger;


    @SuppressLint("HardwareIds")
    public static String getInfoString(final int codOperacao) {
        String modelo;

        switch (codOperacao) {
            case GetInfoDefs.POSINFO_SERNUM:
                // From Android 10 on, the serial needs READ_PHONE_STATE; without it, or on a
                // SecurityException, null is returned after logging, while older versions read
                // Build.SERIAL directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            logger.log("[GetInfo] Permissão READ_PHONE_STATE não concedida!");
                            return null;
                        }

                        modelo = Build.getSerial();
                    } catch (SecurityException exSecurityEx) {
                        exSecurityEx.printStackTrace();
                        logger.log("[GetInfo] Build.getSerial não suportado - SecurityException!");
                        modelo = null;
                    }
                } else {
                    modelo = Build.SERIAL;
                }
                break;
            case GetInfoDefs.POSINFO_IPADDRESS:
                modelo = getIP();
                break;
            case GetInfoDefs.POSINFO_SIMSERNUM:
                modelo = ModemInfo.obtemSimSerNum(context);
                break;
            case GetInfoDefs.POSINFO_OSVERSION:
                modelo = Build.VERSION.RELEASE;
                break;
            case GetInfoDefs.POSINFO_SIMIMSINUM:
                modelo = ModemInfo.obtemImsi(context);
                break;
            case GetInfoDefs.POSINFO_MODEL:
                modelo = Build.MODEL;
                break;
            case GetInfoDefs.POSINFO_IMEI:
                modelo = ModemInfo.obtemImei(context);
                break;
            case GetInfoDefs.POSINFO_DNSPRI:
                modelo = getDNS();
                break;
            // Codes served by the other getters, such as POSINFO_GSMRSSI, land here and return
            // null.
            default:
                modelo = null;
                break;
        }

        return modelo;
    }

    public static int getInfoInt(final int codOperacao) {
        int modelo;

        switch (codOperacao) {
            case GetInfoDefs.POSINFO_GSMRSSI:
                modelo = ModemInfo.verificaNivelMobile(context);
                break;
            case GetInfoDefs.POSINFO_WIFISIGNAL:
                modelo = ModemInfo.verificaNivelWifi(context);
                break;
            case GetInfoDefs.POSINFO_BATTERYLEVEL:
                modelo = POSPlugBasInfo.cargaBateria(context);
                break;
            case GetInfoDefs.POSINFO_RXQUAL:
                modelo = ModemInfo.verificaNivelRuido(context);
                break;
            default:
                // For example, getInfoInt(POSINFO_BATTERY) returns -9, because battery status is
                // served only by getInfoLong.
                modelo = -9;
                break;
        }

        return modelo;
    }

    public static long getInfoLong(final int codOperacao) {
        long modelo;

        switch (codOperacao) {
            case GetInfoDefs.POSINFO_BATTERY:
                // Returns the POSINF_BAT_ bit mask built by POSPlugBasInfo.statusBateria.
                modelo = POSPlugBasInfo.statusBateria(context);
                break;
            default:
                modelo = -9;
                break;
        }

        return modelo;
    }

    public static byte[] getInfoByte(final int codOperacao) {
        byte[] modelo;

        switch (codOperacao) {
            case GetInfoDefs.POSINFO_MACADDR:
                modelo = getMacAddr();
                break;
            default:
                modelo = null;
                break;
        }

        return modelo;
    }

    /**
     * Returns the hardware address of the interface named wlan0, compared case-insensitively, or
     * null when no such interface exists or enumeration throws.
     */
    private static byte[] getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    return nif.getHardwareAddress();
                }
            }

        } catch (Exception exEx) {
        }

        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order as text; IPv6
     * addresses are skipped and any exception gives null.
     */
    private static String getIP() {
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();

                        return ip;
                    }
                }
            }

        } catch (Exception exEx) {
        }

        return null;
    }

    /**
     * Walks every network known to ConnectivityManager and returns the first IPv4 DNS server as
     * text, or an empty string when none is found, unlike the null the other string lookups
     * return.
     */
    private static String getDNS() {
        ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] netwokList = conMgr.getAllNetworks();

        for(Network network  : netwokList){
            LinkProperties prop = conMgr.getLinkProperties(network);
            List<InetAddress> dnsList = prop.getDnsServers();
            if(dnsList.size()>0){
                for(InetAddress dns :dnsList){
                    if( dns instanceof Inet4Address){
                        return dns.getHostAddress();
                    }

                }
            }
        }
        return "";
    }

    static void setContext(final Context context) {
        POSPlugGetInfo.context = context;
    }

    public static void initGetInfoModule(Context contex, BasLogger getInfoLogger) {
        setContext(contex);

        // When no logger is passed, an anonymous BasLogger sends messages to Log.d under the tag
        // GetInfo.
        logger = getInfoLogger != null ? getInfoLogger : new BasLogger() {
                                                             @Override
                                                             public void log(final String log) {
                                                                 Log.d("GetInfo", log);
                                                             }
                                                         };
    }

    /**
     * Receives the module's diagnostic messages; only the serial-number lookup in getInfoString
     * writes to it.
     */
    public interface BasLogger {
        void log(final String log);
    }
}
