/*
 * Starts payment operations on the pinpad library and records their outcome on the
 * PaymentController. A start aborts any pinpad activity and opens a new transaction with the
 * operation byte. If that returns 0, it sends the automation fields, plus amount and currency for
 * sales only, and stores the resulting code and its ReturnMessages text as the controller's
 * request. executeTransaction then runs the library with a TransactionCallback, and
 * finishWithResult records a failure reported back by PinpadListenerImpl.
 */
package app.pinpad.callbacks;

import app.payment.OperationRequest;
import app.payment.PWInfoField;
import app.payment.PaymentController;
import app.sync.DialogHelper;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionHandler {
    private final PaymentController session;
    /**
     * Not final: beginTransaction re-reads it from the controller, and the later calls use
     * whichever library was read last.
     */
    private PGWebLibImpl pinpadLib;

    public TransactionHandler(PaymentController controller) {
        this.session = controller;
        this.pinpadLib = controller.getLibrary();
    }

    private HashMap<Short, String> buildAutomationInfo() {
        HashMap<Short, String> infoMap = new HashMap<>();
        infoMap.put(PWInfoField.PWINFO_AUTNAME.getCode(), "PDVdroid");
        infoMap.put(PWInfoField.PWINFO_AUTVER.getCode(), "2.1.0");
        infoMap.put(PWInfoField.PWINFO_AUTDEV.getCode(), "ExampleDev");
        infoMap.put(PWInfoField.PWINFO_AUTCAP.getCode(), Integer.toString(175));
        return infoMap;
    }

    /**
     * The controller is locked after addParameters, whatever code that call returns.
     */
    private int sendTransaction(String amount, String currencyCode, String currencyExp, byte opCode) {
        Map<Short, String> params = buildAutomationInfo();
        int ret;
        if (params.isEmpty())
            return ReturnCode.PWRET_NOMANDATORY.getCode();
        addSaleParameters(amount, currencyCode, currencyExp, opCode, params);
        ret = this.pinpadLib.addParameters(params);
        this.session.setLocked(true);
        return ret;
    }

    private void addSaleParameters(String amount, String currencyCode, String currencyExp, byte opCode, Map<Short, String> automationInfo) {
        // Only the sale byte 0x21 adds amount fields, so voids and other operations send just the
        // automation info and their null arguments are never stored.
        if (opCode == OperationCode.PWOPER_SALE.getCode()) {
            automationInfo.put(PWInfoField.PWINFO_TOTAMNT.getCode(), amount);
            automationInfo.put(PWInfoField.PWINFO_CURRENCY.getCode(), currencyCode);
            automationInfo.put(PWInfoField.PWINFO_CURREXP.getCode(), currencyExp);
        }
    }

    private void beginTransaction(String amount, String currencyCode, String currencyExp, byte opCode) {
        this.pinpadLib = this.session.getLibrary();
        this.session.getPinpad().abort();
        int ret = this.createTransaction(opCode);
        if (ret == 0)
            ret = this.sendTransaction(amount, currencyCode, currencyExp, opCode);
        this.session.setRequest(new OperationRequest(ret, ReturnMessages.getMessage(ret)));
    }

    /**
     * Any exception from newTransaction becomes -2494 (PWRET_INVCALL), so beginTransaction still
     * stores a code with a message.
     */
    private int createTransaction(byte opCode) {
        try {
            return this.pinpadLib.newTransaction(opCode);
        } catch (Exception e) {
            DialogHelper.showMessage("Transaction", "Erro NewTransaction", 0);
            return ReturnCode.PWRET_INVCALL.getCode();
        }
    }

    public void addParameter(Short param, String value) {
        HashMap map = new HashMap();
        map.put(param, value);
        this.pinpadLib.addParameters(map);
    }

    /**
     * Example: "A\r\n  B" first loses the \r to give "A\n  B"; the newline and the two spaces then
     * collapse into one space, giving "A B".
     */
    void finishWithResult(String message, int returnCode) {
        message = message.replaceAll("\\r", "");
        message = message.replaceAll("\\s{2,}", " ");
        this.session.setRequest(new OperationRequest(returnCode, message));
        this.session.setActive(true);
    }

    public void executeTransaction() {
        TransactionCallback caller = new TransactionCallback(this.pinpadLib, this, session);
        this.pinpadLib.executeTransaction(caller);
    }

    public List<String> getResultList(short resultParam) {
        String result = this.pinpadLib.getResult(resultParam);
        // Splits on carriage returns into a resizable copy and drops trailing empty parts:
        // "L1\rL2\r" gives [L1, L2], and a null result gives null.
        List resultList = result == null ? null : new ArrayList(Arrays.asList(result.split("\r")));
        return resultList;
    }

    public void startOperation(byte opCode) {
        beginTransaction(null, null, null, opCode);
    }

    public void startSale(String amount, String currencyCode, String currencyExp) {
        beginTransaction(amount, currencyCode, currencyExp, OperationCode.PWOPER_SALE.getCode());
    }

    public void startSaleVoid() {
        beginTransaction(null, null, null, OperationCode.PWOPER_SALEVOID.getCode());
    }
}
