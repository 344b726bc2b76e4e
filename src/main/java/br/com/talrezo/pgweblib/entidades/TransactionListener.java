/*
 * Callbacks passed to PGWebLib.executeTransaction; onPinpadCommand returns a PinpadListener, and
 * onMoreData receives GetData arrays.
 */
package br.com.talrezo.pgweblib.entidades;

public interface TransactionListener {

    PinpadListener onPinpadCommand(int op, boolean controlStatus, String message);

    void onTransactionFinished(int status);

    boolean onMoreData(GetData[] getData);

    void onDisplayQRCode(String transactionId, String source);

}
