/*
 * Stores the pinpad connection settings in a private SharedPreferences file and reads them back,
 * moving settings out of an older preferences file when asked. configurePin writes the connection
 * type as its enum ordinal, plus either a Bluetooth address and name or a TCP host and port, after
 * wiping any earlier entries. The getters return null for any key that is not stored. getPinType
 * reads the stored type; when the new file has none, it reads the old file, rewrites its values
 * through configurePin and deletes the old file's XML. Because the type is saved as an ordinal,
 * reordering the SerialTypes constants changes how saved settings are read.
 */
package br.com.talrezo.serial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class ConfigSerial {
    private static final String CONFIG_STORAGE = "ConfigStorageFile";
    private static final String MACADDRESS_BT_KEY = "ENDERECO_MAC_BT";
    private static final String NAME_BT_KEY = "NOME_DISPOSITIVO_BT";
    private static final String PREFS_PP_NAME = "PP_Bt_Config";

    private static final String BT_TYPE = "BT_TIPO";
    private static final String BT_ADDRESS = "BT_ADDR";
    private static final String BT_NAME = "BT_NAME";
    private static final String TCP_ADDRESS = "TCP_IP";
    private static final String TCP_PORT = "TCP_PORT";
    private Context context;

    private static final String TIPO_PINPAD = "TIPO_PINPAD";
    private static final String UTILIZA_PINPAD = "UTILIZA_PINPAD";

    public ConfigSerial(Context context) {
        this.context = context;
    }

    /**
     * Builds the old file's path from the app's shared_prefs directory, which sits beside
     * getFilesDir(). The result of delete() is ignored, so a file that is already gone causes no
     * error.
     */
    private void deletaArquivoVelho() {
        String baseApp = context.getFilesDir().getParent();
        File arquivo = new File(baseApp + "/shared_prefs/" + CONFIG_STORAGE + ".xml");
        arquivo.delete();
    }

    /**
     * clear() runs first so that keys from an earlier type do not linger; for example, saving TCP
     * after Bluetooth removes BT_ADDR and BT_NAME. A null type leaves the file empty. For TCP the
     * third argument is stored as the port string, and any other type stores only the ordinal.
     */
    public void configurePin(SerialTypes type, String addressIpAdress, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        if (type != null) {
            editor.putInt(BT_TYPE, type.ordinal());
            if (type == SerialTypes.BLUETOOTH) {
                editor.putString(BT_ADDRESS, addressIpAdress);
                editor.putString(BT_NAME, name);
            } else if (type == SerialTypes.TCP) {
                editor.putString(TCP_ADDRESS, addressIpAdress);
                editor.putString(TCP_PORT, name);
            }
        }

        editor.apply();
    }

    /**
     * Returns null whenever the last configuration was not Bluetooth, because configurePin cleared
     * this key.
     */
    public String getPinAddress() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);

        if (!prefs.contains(BT_ADDRESS)) {
            return null;
        }

        return prefs.getString(BT_ADDRESS, null);
    }

    public String getPinName() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        if (!prefs.contains(BT_NAME)) {
            return null;
        }

        return prefs.getString(BT_NAME, null);
    }

    /**
     * Not null only after a TCP configuration. SerialTcp reads this value as the host.
     */
    public String getPinPadIpAddress() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        if (prefs.contains(TCP_ADDRESS)) {
            return prefs.getString(TCP_ADDRESS, null);
        }

        return null;
    }

    /**
     * The port is kept as a string, and SerialTcp parses it into an int.
     */
    public String getPinPadPort() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        if (prefs.contains(TCP_PORT)) {
            return prefs.getString(TCP_PORT, null);
        }

        return null;
    }

    public SerialTypes getPinType() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        // The default of -1 matches no ordinal, so a missing key falls through to the lookup in
        // the old file.
        int tipoPinpad = prefs.getInt(BT_TYPE, -1);

        for (SerialTypes type : SerialTypes.values()) {
            if (tipoPinpad == type.ordinal()) {
                return type;
            }
        }

        // SE NAO ACHOU NO NOVO, PROCURA NO ANTIGO
        SharedPreferences prefsVelho = context.getSharedPreferences(CONFIG_STORAGE, Activity.MODE_PRIVATE);
        // The old file keeps the type under TIPO_PINPAD. Its address and name are copied
        // unchanged, so for a TCP type the old name value becomes the port.
        int tipoPinpadVelho = prefsVelho.getInt(TIPO_PINPAD, -1);

        for (SerialTypes type : SerialTypes.values()) {
            if (tipoPinpadVelho == type.ordinal()) {
                // SALVA NO NOVO SETTINGS
                String pinAddress = prefsVelho.getString(MACADDRESS_BT_KEY, null);
                String pinCOM = prefsVelho.getString(NAME_BT_KEY, null);

                // Both values are already held in locals, so the old file can be deleted before
                // configurePin writes them to the new file. The next call then finds the type in
                // the new file.
                deletaArquivoVelho();
                configurePin(type, pinAddress, pinCOM);

                return type;
            }
        }

        // With no type in the old file, an UTILIZA_PINPAD flag of 1 means Bluetooth is assumed.
        // Any other value, or no flag at all, discards the old file and returns null.
        if (prefsVelho.getInt(UTILIZA_PINPAD, -1) != 1) {
            deletaArquivoVelho();
            return null;
        }

        String pinAddress = prefsVelho.getString(MACADDRESS_BT_KEY, null);
        String pinCOM = prefsVelho.getString(NAME_BT_KEY, null);
        SerialTypes type = SerialTypes.BLUETOOTH;

        // Both values must be present. An address with no name still returns null, and the old
        // file is deleted anyway.
        if (pinAddress == null || pinCOM == null) {
            deletaArquivoVelho();
            return null;
        } else {
            configurePin(type, pinAddress, pinCOM);
        }
        deletaArquivoVelho();
        return type;
    }

    /**
     * Empties only the new file. A later getPinType can then fall back to the old file if that
     * file still exists.
     */
    public void limpaArquivo() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PP_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }
}
