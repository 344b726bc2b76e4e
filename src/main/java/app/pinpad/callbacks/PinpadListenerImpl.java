/*
 * Receives the pinpad library's callbacks for one command, logs each one through DialogHelper, and
 * turns a failed command into a final result on the TransactionHandler. onCommandFinished takes no
 * action for 0 (OK) or -2423 (PPABORT). For any other code it passes the library's result message
 * to finishWithResult, or the ReturnMessages text when that message is null.
 */
package app.pinpad.callbacks;

import app.payment.PWInfoField;
import app.payment.PaymentController;
import app.sync.DialogHelper;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

import java.util.List;

public class PinpadListenerImpl implements PinpadListener {
    private final PaymentController gateway;
    private final TransactionHandler handler;
    /**
     * Read only for the finish log line, to show which command the callback belongs to.
     */
    private final int commandCode;

    public PinpadListenerImpl(PaymentController pG, TransactionHandler txH, int commandCode) {
        this.gateway = pG;
        this.handler = txH;
        this.commandCode = commandCode;
    }

    /**
     * Sleeps 1500 ms only for DSP_PROCESSANDO, which holds the calling thread; every other type
     * returns at once.
     */
    private void waitWhileProcessing(TipoNotificacao tipo) {
        switch (tipo) {
            case DSP_PROCESSANDO: {
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void dispatchNotification(String message, TipoNotificacao tipo) {
        waitWhileProcessing(tipo);
    }

    @Override
    public void mensagemNotificacao(String s, TipoNotificacao tipoNotificacao) {
        DialogHelper.showMessage("PinpadInterfaceUsuario", String.format("mensagemNotificacao: [%s] : [%s]", tipoNotificacao, s), 0);
        dispatchNotification(s, tipoNotificacao);
    }

    @Override
    public int menu(String s, List<String> list, int i) {
        DialogHelper.showMessage("[PinpadListenerImpl]", "menu: " + s, 0);
        return 0;
    }

    @Override
    public void notificacaoCapturaPin(String s, int i) {
        DialogHelper.showMessage("[PinpadListenerImpl]", "notificacaoCapturaPin: " + this.toString(), 0);
        StringBuilder builder = new StringBuilder(s);
        for (int j = 0; j < i; j++) {

        }
    }

    @Override
    public void onCommandFinished(int returnCode) {
        DialogHelper.showMessage("[PinpadListenerImpl]", "CMD: " + this.commandCode + " Return: " + returnCode, 0);
        // Example: -2491 (cancel) is neither 0 nor -2423, so it goes to finishWithResult with the
        // library text or the ReturnMessages cancel text.
        if (returnCode != ReturnCode.PWRET_OK.getCode() && returnCode != ReturnCode.PWRET_PPABORT.getCode()) {
            PGWebLibImpl pL = gateway.getLibrary();
            String result = pL.getResult(PWInfoField.PWINFO_RESULTMSG.getCode());
            handler.finishWithResult(result == null ? ReturnMessages.getMessage(returnCode) : result, returnCode);
        }
    }

    @Override
    public void onDisplay(String message) {
        DialogHelper.showMessage("[PinpadListenerImpl]", "Display: " + message, 0);
        // Passing DSP_LIVRE means display text never triggers the processing wait.
        dispatchNotification(message, TipoNotificacao.DSP_LIVRE);
    }
}
