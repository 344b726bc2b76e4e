/*
 * Works out the client-type code and version that the native library receives for this device, and
 * stores them in the InfoDispositivo preferences. obtemSetupApp first picks a type from
 * Build.MANUFACTURER, but only when that name is in the R.array.manufacturer resource. It then
 * lets package-name checks override that type, calls the native setupApp, and saves the result
 * through escrevePreferencias. setupAppVersion chooses between that path and lePreferencias, which
 * only reads and logs the stored values. The static cliTypeString is null until obtemSetupApp
 * runs; PersistenciaLogs later reads the stored copy under the same key.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import br.com.talrezo.logs.Logs;
import br.com.talrezo.pgweblib.R;

import java.io.File;

/**
 * Utilitário para determinar o VERSAO_ANDROID e o cliType(variável enum) do POS
 */

public class Versao {
    /**
     * Key names inside the InfoDispositivo file; PersistenciaLogs.obtemPrefs reads cliType and
     * cliTypeString under the same literal names, so renaming one here breaks that lookup.
     */
    private static final String CLI_TYPE = "cliType";
    private static final String CLI_TYPE_STRING = "cliTypeString";
    private static final String PACKAGE_NAME = "package_name";
    private static final String DEVICE = "device";
    private static final String INFO_DISPOSITIVO = "InfoDispositivo";
    private static final String VERSAO_ANDROID = "versao_android";
    /**
     * Client-type codes passed to setupApp and stored under cliType; PersistenciaLogs skips log
     * upload for code 27 and assumes 21 when nothing is stored.
     */
    private static final int MUXCLI_ANDROID = 8;
    private static final int MUXCLI_ANDROIDCARB = 18;
    private static final int MUXCLI_GPOS700 = 19;
    private static final int MUXCLI_GPOS700_MINI = 30;
    private static final int MUXCLI_EP5855 = 27;
    private static final int MUXCLI_N910 = 26;
    private static final int MUXCLI_LIBANDROID = 21;
    /**
     * Set only inside obtemSetupApp, so it stays null when setupAppVersion takes the
     * lePreferencias path.
     */
    private static String cliTypeString = null;

    /**
     * Bound to native code; calling it before the matching native library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native void setupApp(String versao, int cliMuxType);

    /**
     * clear() runs first, so the file ends up holding only the five keys written here. device is
     * saved with Build.MANUFACTURER appended after a space, and lePreferencias later splits on
     * that space. apply() writes asynchronously.
     */
    private static void escrevePreferencias(Context con, String pckName, String device, int cliType, boolean configProd) {
        SharedPreferences preference = con.getSharedPreferences(INFO_DISPOSITIVO, 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear();

        try {
            editor.putString(VERSAO_ANDROID, Build.VERSION.RELEASE);
            editor.putString(PACKAGE_NAME, pckName);
            editor.putString(DEVICE, device + " " + Build.MANUFACTURER);
            editor.putInt(CLI_TYPE, cliType);
            editor.putString(CLI_TYPE_STRING, cliTypeString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.apply();

        if (!configProd)
            logaInfoDevice(pckName, device, cliType);
    }

    public static String getCliTypeString() {
        return cliTypeString;
    }

    /**
     * Exact, case-sensitive comparison with each resource entry; a name absent from the array
     * sends obtemSetupApp to the generic library code 21.
     */
    private static boolean isAppOnList(Context con, String manufacturer) {
        String[] marcas = con.getResources().getStringArray(R.array.manufacturer);
        for (String marca : marcas) {
            if (manufacturer.equals(marca)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads back what escrevePreferencias stored and only logs it; neither setupApp nor
     * cliTypeString is touched. The manufacturer is the text before the first space, so a stored
     * "acme acme" gives "acme"; the package name falls back to the current one and cliType to -1.
     */
    private static void lePreferencias(Context con, boolean configProd) {
        SharedPreferences preference = con.getSharedPreferences(INFO_DISPOSITIVO, 0);
        String pckName = preference.getString(PACKAGE_NAME, con.getPackageName());
        String device = preference.getString("device", "");
        String manufacturer = device.substring(0, device.indexOf(" "));
        int cliMuxType = preference.getInt("cliType", -1);
        if (!configProd)
            logaInfoDevice(pckName, manufacturer, cliMuxType);
    }

    static void logaInfoDevice(String pckName, String device, int cliMuxType) {
        Logs.POS_Log("[Versao] Versão Android " + Build.VERSION.RELEASE);
        Logs.POS_Log("[Versao] Package Name: " + pckName);
        Logs.POS_Log("[Versao] Device: " + device + " " + Build.MANUFACTURER);
        Logs.POS_Log("[Versao] clitype: " + cliMuxType);
    }

    /**
     * Order matters: the manufacturer sets a type first, then package checks may replace it.
     * Example: a listed manufacturer with no matching fragment gets code 21, and if the package
     * contains the first fragment checked below, it becomes 8 with string "AndroidApp".
     */
    static void obtemSetupApp(Context con, boolean configProd) {
        String cliMuxVersion = "4.1.15.1";
        // split("_")[0] keeps what precedes the first underscore; the same rule is applied to
        // versionName below.
        cliMuxVersion = cliMuxVersion.split("_")[0];
        int cliMuxType;
        cliTypeString = "AndroidLib";
        String pckName = con.getPackageName();
        String manufacturer = Build.MANUFACTURER;
        // contains() is case-sensitive and the fragments are tried in order, so the first match
        // wins even if a later one also matches.
        if (isAppOnList(con, manufacturer)) {
            // Determina o cliType pelo fabricante
            if (manufacturer.contains("carbon")) {
                cliTypeString = "CARB";
                cliMuxType = MUXCLI_ANDROIDCARB;
            } else if (manufacturer.contains("weipass")) {
                cliTypeString = "GPOS700";
                cliMuxType = MUXCLI_GPOS700;
            } else if (manufacturer.contains("Gertec") && Build.MODEL.toLowerCase().contains("gpos700 mini")) {
                cliTypeString = "GPOS700 Mini";
                cliMuxType = MUXCLI_GPOS700_MINI;
            } else if (manufacturer.contains("newland")) {
                cliTypeString = "N910";
                cliMuxType = MUXCLI_N910;
            } else if (manufacturer.contains("wizarPOS")) {
                cliTypeString = "EP5855";
                cliMuxType = MUXCLI_EP5855;
            } else {
                cliMuxType = MUXCLI_LIBANDROID;
            }
        } else {
            cliMuxType = MUXCLI_LIBANDROID;
        }

        // Para o MuxCli Android
        if (cliMuxType == MUXCLI_LIBANDROID && con.getPackageName().contains("br.com.talrezo.clientepaygoweb")) {
            // Only the generic code 21 is replaced here; a type already chosen from the
            // manufacturer stays.
            cliTypeString = "AndroidApp";
            cliMuxType = MUXCLI_ANDROID;
        }

        // For these three package fragments the version comes from the installed versionName cut
        // at the first underscore, e.g. "A_B" gives "A"; an empty leading part, as in "_B", or a
        // missing package keeps the built-in string.
        if (con.getPackageName().contains("br.com.talrezo.clientepaygoweb") ||
                con.getPackageName().contains("br.com.elgin.muxx") ||
                con.getPackageName().contains("br.com.c6pay")) {
            try {
                PackageInfo pckInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
                String pckVer = pckInfo.versionName;
                String[] pckVerMid = pckVer.split("_");
                if (!pckVerMid[0].isEmpty()) {
                    cliMuxVersion = pckVerMid[0];
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Checked last, so for this package code 27 wins over both the manufacturer result and the
        // code-8 rule.
        if (con.getPackageName().contains("br.com.elgin.muxx")) {
            cliMuxType = MUXCLI_EP5855;
            cliTypeString = "EP5855";
        }

        // setupApp runs before the write, so the stored values match what the native side
        // received.
        setupApp(cliMuxVersion, cliMuxType);
        escrevePreferencias(con, pckName, manufacturer, cliMuxType, configProd);
    }

    /**
     * Only the obtemSetupApp branch calls setupApp; when the tested file exists, stored values are
     * merely logged.
     */
    static void setupAppVersion(Context con, boolean configProd) {
        File prefs = new File(con.getFilesDir().getPath() + "/shared_prefs/" + ".xml");
        if (prefs.exists()) {
            lePreferencias(con, configProd);
        } else {
            obtemSetupApp(con, configProd);
        }
    }
}
