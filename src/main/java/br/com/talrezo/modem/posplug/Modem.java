/*
 * Exposes modem calls as static methods that each forward their arguments to one shared Comm
 * instance and return its int result unchanged. inicializaModuloModem must run first; until then
 * the field is null and every POS_ call throws NullPointerException.
 */
package br.com.talrezo.modem.posplug;

import android.content.Context;

import br.com.talrezo.modem.implementation.Comm;

public class Modem {

    private static Comm mCommModule;

    public static int POS_iModemConnect(int iConnType, int iParam) {
        return mCommModule.commConnect(iConnType, iParam);
    }

    public static int POS_iModemDisconnect() {
        return mCommModule.commDisconnect();
    }

    public static int POS_iModemRxBlk(int iLen, int iTimeOut, byte[] acBuf) {
        return mCommModule.commReceive(iLen, iTimeOut, acBuf);
    }

    public static int POS_iModemSet(int iItem, String pcValue) {
        return mCommModule.commSet(iItem, pcValue);
    }

    public static int POS_iModemStatusEx(int[] piRet) {
        return mCommModule.commStatus(piRet);
    }

    public static int POS_iModemTxBlk(byte[] acBuf, int iLen) {
        return mCommModule.commSend(acBuf, iLen);
    }

    /**
     * Calling this again replaces the instance for all later callers.
     */
    public static void inicializaModuloModem(Context context) {
        mCommModule = new Comm(context);
    }
}
