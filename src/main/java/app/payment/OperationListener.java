/*
 * Copies a finished transaction's results out of the payment library into final fields, which the
 * getters return. Each value is read by passing a PWInfoField code to getResult. The object
 * therefore holds the library's results as they stood when it was built. TransactionCallback
 * builds it in onTransactionFinished and hands it to the controller.
 */
package app.payment;

import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

/**
 * The results of a finished transaction, read from the library when it ends: request number,
 * authorisation code, local and host NSU, card, authoriser, amount, date and installments.
 */
public class OperationListener {
    private final String transactionId;
    private final String authorizationCode;
    private final String nsu;
    private final String hostNsu;
    private final String cardBrand;
    private final String cardNumber;
    private final String acquirer;
    private final String amount;
    private final String dateTime;
    private final String installments;

    /**
     * Build this only after the transaction ends and before another starts, because every field is
     * read here once and never read again.
     */
    public OperationListener(PGWebLibImpl library) {
        transactionId = library.getResult(PWInfoField.PWINFO_REQNUM.getCode());
        authorizationCode = library.getResult(PWInfoField.PWINFO_AUTHCODE.getCode());
        nsu = library.getResult(PWInfoField.PWINFO_AUTLOCREF.getCode());
        hostNsu = library.getResult(PWInfoField.PWINFO_AUTEXTREF.getCode());
        cardBrand = library.getResult(PWInfoField.PWINFO_CARDNAME.getCode());
        cardNumber = library.getResult(PWInfoField.PWINFO_CARDPARCPAN.getCode());
        acquirer = library.getResult(PWInfoField.PWINFO_AUTHSYST.getCode());
        amount = library.getResult(PWInfoField.PWINFO_TOTAMNT.getCode());
        dateTime = library.getResult(PWInfoField.PWINFO_DATETIME.getCode());
        installments = library.getResult(PWInfoField.PWINFO_INSTALLMENTS.getCode());
    }

    public String getTransactionId() { return transactionId; }

    public String getAuthorizationCode() { return authorizationCode; }

    public String getNsu() { return nsu; }

    public String getHostNsu() { return hostNsu; }

    public String getCardBrand() { return cardBrand; }

    public String getCardNumber() { return cardNumber; }

    public String getAcquirer() { return acquirer; }

    public String getAmount() { return amount; }

    public String getDateTime() { return dateTime; }

    public String getInstallments() { return installments; }
}
