/*
 * Declares the native library's entry points as static JNI methods, plus a listener that the
 * native transaction run calls back into. PGWebNativeListener wraps the PGWebLibImpl listener:
 * data requests, QR codes and the end of the transaction go straight to it. For pinpad commands,
 * the listener asks it for a PinpadListener, which then receives display text and command results.
 * For pinpads other than TCP, it also mirrors those messages and that listener to the shared
 * InterfaceUsuario singleton.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.content.Context;
import android.util.Log;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.MerchantInfo;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.serial.ConfigSerial;
import br.com.talrezo.serial.SerialTypes;

public class PGWebNativeAccess {

    public static native void init();

    public static native byte[] transactionInquiry(String transactionData);

    public static native int addParam(short param, String value);

    public static native int newTransaction(byte operation);

    public native static void execTransaction(PGWebNativeListener listener);

    public native static void executeTestKey(PGWebLib.TestKeyListener listener);

    public native static void close();

    public native static void confirmation(ConfirmationParams confParams);

    public static native int removeCard();

    public static native void abort();

    public static native String getResult(short param);

    public static native String getReceiptFileName(byte cliVia);

    public static native Operation[] getOperations(byte operation);

    public static native MerchantInfo getMerchantInfo();

    public static native void startTyping();

    public static native void cancelTyping();

    public static native void finishTyping(String text);

    public static native void idleProc();

    public static native int fileWrite(String reqnum, String autlocref, String autextref, String virtmerch,
                                String authsyst, int ulStatus);
    public static native void display(String text, PGWebNativeListener pgWebLibListener);

    public static native void sendT5();

    static class PGWebNativeListener implements TransactionListener {

        private static final String TAG = "NativeListener";
        private TransactionListener transactionListener;
        private PinpadListener pinpadListener;
        private ConfigSerial configSerial;
        private InterfaceUsuario interfaceUsuario;

        PGWebNativeListener(TransactionListener listener, Context context) {
            this.transactionListener = listener;

            this.configSerial = new ConfigSerial(context);

            // interfaceUsuario stays null for a TCP pinpad, so the mirroring in onDisplay and
            // onPinpadCmd is skipped.
            if (configSerial.getPinType() != SerialTypes.TCP) {
                this.interfaceUsuario = InterfaceUsuario.getInstance();
            }
        }

        /**
         * onPinpadCmd or setPinpadListener must have set pinpadListener before this runs, or it
         * throws a NullPointerException.
         */
        public void onCommandFinished(int result) {
            Log.d(TAG, ">>>>>>>>>>>> onCommandFinished <<<<<<<<<<<<");
            this.pinpadListener.onCommandFinished(result);
        }

        public void onDisplay(String text, int millis) {
            Log.d(TAG, ">>>>>>>>>>>> onDisplay <<<<<<<<<<<<");

            if (this.interfaceUsuario != null) {
                this.interfaceUsuario.mensagemNotificacao(text, millis);
            }

            // Only messages with no duration go to the pinpad listener; timed notifications reach
            // only the shared interface.
            if (millis == 0) {

                this.pinpadListener.onDisplay(text);
            }
        }

        @Override
        public void onDisplayQRCode(String url, String type) {
            transactionListener.onDisplayQRCode(url, type);
        }

        @Override
        public boolean onMoreData(GetData[] getDatas) {
            Log.d(TAG, ">>>>>>>>>>>> onMoreData <<<<<<<<<<<<");

            return transactionListener.onMoreData(getDatas);
        }

        public void onPinpadCmd(int walletType, boolean active, String url) {
            Log.d(TAG, ">>>>>>>>>>>> onPinpadCmd <<<<<<<<<<<<");

            // The wrapped listener supplies the PinpadListener used by later onDisplay and
            // onCommandFinished calls.
            this.pinpadListener = transactionListener.onPinpadCommand(walletType, active, url);


            if (this.interfaceUsuario != null) {
                this.interfaceUsuario.setPinpadUserInterface(this.pinpadListener);
            }
        }

        @Override
        public PinpadListener onPinpadCommand(int walletType, boolean active, String url) {
            // Pinpad commands come in through onPinpadCmd; this interface method itself returns no
            // listener.
            return null;
        }

        @Override
        public void onTransactionFinished(int result) {
            transactionListener.onTransactionFinished(result);
        }

        public void setPinpadListener(PinpadListener pinpadCmd) {
            this.pinpadListener = pinpadCmd;
        }

    }

}
