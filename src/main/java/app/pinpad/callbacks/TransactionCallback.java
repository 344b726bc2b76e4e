package app.pinpad.callbacks;

import app.payment.OperationListener;
import app.payment.OperationRequest;
import app.payment.PWInfoField;
import app.payment.PaymentController;
import app.sync.DialogHelper;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

/**
 * The library's listener for one transaction. The service has no operator screen, so each data
 * request is answered with its default; at the end the results, the receipts and the outcome go to
 * the controller, and active is set last, since the commands wait for it.
 */
public class TransactionCallback implements TransactionListener {
    private final PGWebLibImpl library;
    private final TransactionHandler handler;
    private final PaymentController controller;

    public TransactionCallback(PGWebLibImpl library, TransactionHandler handler, PaymentController controller) {
        this.library = library;
        this.handler = handler;
        this.controller = controller;
    }

    @Override
    public PinpadListener onPinpadCommand(int op, boolean controlStatus, String message) {
        return new PinpadListenerImpl(controller, handler, op);
    }

    /**
     * A menu gets the value of its initial item, any other field its initial value.
     */
    @Override
    public boolean onMoreData(GetData[] getData) {
        for (GetData data : getData) {
            String value = data.numOpcoesMenu > 0 ? data.listaValorMenu[data.itemInicial] : data.valorInicial;
            DialogHelper.showMessage("[TransactionCallback]", data.prompt + ": " + value, 0);
            handler.addParameter((short) data.identificador, value);
        }
        return true;
    }

    @Override
    public void onTransactionFinished(int status) {
        String message = library.getResult(PWInfoField.PWINFO_RESULTMSG.getCode());
        PinpadLists receipts = new PinpadLists();
        receipts.setPrimaryItems(handler.getResultList(PWInfoField.PWINFO_RCPTCHOLDER.getCode()));
        receipts.setSecondaryItems(handler.getResultList(PWInfoField.PWINFO_RCPTMERCH.getCode()));

        controller.setMessage(library.getResult(PWInfoField.PWINFO_REQNUM.getCode()));
        controller.setOperator(library.getResult(PWInfoField.PWINFO_POSID.getCode()));
        controller.setListener(new OperationListener(library));
        controller.setAborted("1".equals(library.getResult(PWInfoField.PWINFO_CNFREQ.getCode())));
        controller.setPending(status == ReturnCode.PWRET_FROMHOSTPENDTRN.getCode());
        controller.setRequest(new OperationRequest(status, message == null ? ReturnMessages.getMessage(status) : message, receipts));
        controller.setActive(true);
    }

    @Override
    public void onDisplayQRCode(String transactionId, String source) {
        DialogHelper.showMessage("[TransactionCallback]", "QR code: " + transactionId, 0);
    }
}
