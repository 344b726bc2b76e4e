/*
 * Connects the app to the payment library and the pinpad. initialize builds the library and pinpad
 * once. It then creates a TransactionHandler that receives this controller and a
 * TransactionConfirmer that shares the library. Sale, void and command requests clear the active
 * and locked flags and then delegate to the handler. Confirmation takes two steps: loadResults or
 * loadPendingResults fills the confirmer, then confirm sends what was loaded. Operation state is
 * kept here behind plain accessors.
 */
package app.payment;

import android.content.Context;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.implementacao.PGWPinpadImpl;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

import app.pinpad.callbacks.TransactionHandler;

public class PaymentController implements PGWebLib.CardEventListener {
    private boolean active;
    private boolean locked;
    private boolean pending;

    private String message;
    private String operator;
    private OperationRequest request;
    private OperationListener listener;
    private TransactionHandler transactionHandler;
    private TransactionConfirmer confirmer;

    /**
     * Null until initialize runs. Display and pinpad-abort calls depend on this field and on
     * pinpad being set.
     */
    private PGWebLibImpl library = null;
    private PGWPinpadImpl pinpad = null;
    private final Context context;

    private boolean aborted;

    public void setOperator(String userOperator)
    {
        operator = userOperator;
    }

    public PaymentController(Context context)
    {
        this.context = context;
    }

    /**
     * The library and pinpad are created only on the first call. Each call replaces the handler
     * and the confirmer, so any results loaded into the old confirmer are discarded.
     */
    public void initialize()
    {
        if (library == null) {
            library = new PGWebLibImpl(context);
            library.init();
            pinpad = new PGWPinpadImpl(context);
        }
        transactionHandler = new TransactionHandler(this);
        confirmer = new TransactionConfirmer(library);
        active = false;
        locked = false;
    }

    /**
     * Safe to call before initialize; it does nothing until the pinpad exists.
     */
    public void abortPinpad() {
        if (pinpad != null)
            pinpad.abort();
    }

    /**
     * Silently drops events that arrive before initialize has created the handler.
     */
    public void forwardEvent(Short eventId, String eventData)
    {
        if (transactionHandler == null)
            return;
        transactionHandler.addParameter(eventId, eventData);
    }

    /**
     * Sends whatever the last loadResults or loadPendingResults stored. initialize must have run,
     * or confirmer is null.
     */
    public void confirm(int confirmationStatus)
    {
        confirmer.confirm(confirmationStatus);
    }

    // Truncates long messages to 32 characters and centers short ones within 16
    public void showOnDisplay(String message)
    {
        // Precondition: message must not be null, since isEmpty is called on it. An empty message
        // sends nothing to the pinpad.
        if (message.isEmpty())
            return;

        String displayMessage = message;

        if (message.length() > 32) {
            displayMessage = message.substring(0, 32);
        }
        else if (message.length() < 16) {
            // Integer truncation drops the odd space. For example, a 5-character message gives
            // (16-5)/2.0 = 5.5, which becomes 5 spaces per side for a 15-character result.
            // Messages of 16 to 32 characters pass through unchanged.
            final int blankSpaces = (int)((16 - message.length())/2.0);
            StringBuilder blankString = new StringBuilder();

            for (int i=0; i < blankSpaces; i++)
                blankString.append(' ');

            displayMessage = blankString.toString() + message + blankString.toString();
        }

        pinpad.display(displayMessage, null);
    }

    public void stopTransaction()
    {
        // Requires initialize first, because the handler is dereferenced without a null check.
        transactionHandler.executeTransaction();
    }

    public PGWPinpadImpl getPinpad()
    {
        return pinpad;
    }

    public PGWebLibImpl getLibrary() { return library; }

    public String getMessage() { return message; }

    public OperationRequest getRequest() { return request; }

    public OperationListener getListener() { return listener; }

    public String getOperator() { return operator; }

    public boolean isAborted() { return aborted; }

    public boolean isActive() { return active; }

    public boolean isPending() { return pending; }

    /**
     * Like startOperation and resetOperation, this does nothing before initialize.
     */
    public void sendCommand(byte command) {
        if (transactionHandler != null) {
            active = false;
            locked = false;
            transactionHandler.startOperation(command);
        }
    }

    @Override
    public void onCardPresented()
    {
    }

    public void loadResults()
    {
        confirmer.loadResults();
    }

    public void loadPendingResults()
    {
        confirmer.loadPendingResults();
    }

    public void startOperation(String productName, String amount, String operatorId) {
        if (transactionHandler != null) {
            active = false;
            locked = false;
            transactionHandler.startSale(productName, amount, operatorId);
        }
    }

    public void resetOperation() {
        if (transactionHandler != null) {
            active = false;
            locked = false;
            transactionHandler.startSaleVoid();
        }
    }

    public void setAborted(boolean abort) { aborted = abort; }

    public void setActive(boolean activation) { this.active = activation; }

    public void setLocked(boolean lock) { this.locked = lock; }

    public void setPending(boolean pending) { this.pending = pending; }

    public void setMessage(String messageToSet) { message = messageToSet; }

    public void setRequest(OperationRequest request) { this.request = request; }

    public void setListener(OperationListener listener) { this.listener = listener; }
}
