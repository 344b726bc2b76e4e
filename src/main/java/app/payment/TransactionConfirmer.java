/*
 * Holds the identifiers needed to confirm a transaction and sends them back to the payment
 * library. loadResults reads the completed-transaction fields, while loadPendingResults reads the
 * pending ones into the same fields. confirm then packs whichever set was loaded last into
 * ConfirmationParams.
 */
package app.payment;

import android.widget.Toast;

import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

import app.sync.DialogHelper;

public class TransactionConfirmer {

    private final PGWebLibImpl library;
    private String requestNumber;
    private String localReference;
    private String externalReference;
    private String virtualMerchant;
    private String authorizerSystem;
    private String totalAmount;


    public TransactionConfirmer(PGWebLibImpl pgWebLib) {
        library = pgWebLib;
    }

    /**
     * Before any load call, every identifier is still null and is passed as null. The two
     * DialogHelper messages show before and after the library call.
     */
    public void confirm(int confirmationStatus) {

        ConfirmationParams params = new ConfirmationParams(confirmationStatus, requestNumber, true);
        params.setLocalReference(localReference);
        params.setExternalReference(externalReference);
        params.setVirtualMerchant(virtualMerchant);
        params.setAuthorizerSystem(authorizerSystem);

        DialogHelper.showMessage("Confirmation", "Before", Toast.LENGTH_SHORT);
        library.confirmation(params);
        DialogHelper.showMessage("Confirmation", "After", Toast.LENGTH_SHORT);
    }

    public void loadResults() {
        totalAmount = this.library.getResult(PWInfoField.PWINFO_TOTAMNT.getCode());
        requestNumber = this.library.getResult(PWInfoField.PWINFO_REQNUM.getCode());
        localReference = this.library.getResult(PWInfoField.PWINFO_AUTLOCREF.getCode());
        externalReference = this.library.getResult(PWInfoField.PWINFO_AUTEXTREF.getCode());
        virtualMerchant = this.library.getResult(PWInfoField.PWINFO_VIRTMERCH.getCode());
        authorizerSystem = this.library.getResult(PWInfoField.PWINFO_AUTHSYST.getCode());
    }

    /**
     * Overwrites the same fields that loadResults fills, so a later confirm targets the pending
     * transaction. totalAmount keeps its previous value.
     */
    public void loadPendingResults() {
        requestNumber = this.library.getResult(PWInfoField.PWINFO_PNDREQNUM.getCode());
        localReference = this.library.getResult(PWInfoField.PWINFO_PNDAUTLOCREF.getCode());
        externalReference = this.library.getResult(PWInfoField.PWINFO_PNDAUTEXTREF.getCode());
        virtualMerchant = this.library.getResult(PWInfoField.PWINFO_PNDVIRTMERCH.getCode());
        authorizerSystem = this.library.getResult(PWInfoField.PWINFO_PNDAUTHSYST.getCode());
    }
}
