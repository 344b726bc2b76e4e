package app.sync;

import app.screen.OrderItem;
import app.screen.ScreenStage;

import java.util.ArrayList;

/**
 * Captures the arguments of PosScreenOperations.sendScreen so the call can run later as a Runnable.
 * The constructor stores references, so changes made to items or receipt before run are seen by
 * sendScreen.
 */
public final class SendPaymentTask implements Runnable {
    public final PosScreenOperations uploader;
    public final ScreenStage paymentMethod;
    public final Integer saleId;
    public final OrderItem customer;
    public final double amount;
    public final ArrayList items;
    public final String note;
    public final double subtotal;
    public final double fee;
    public final byte[] receipt;

    public SendPaymentTask(PosScreenOperations posScreenOperations, ScreenStage paymentMethod, Integer saleId, OrderItem customer,
                           double amount, ArrayList items, String note, double subtotal, double paymentFee, byte[] receipt) {
        this.uploader = posScreenOperations;
        this.paymentMethod = paymentMethod;
        this.saleId = saleId;
        this.customer = customer;
        this.amount = amount;
        this.items = items;
        this.note = note;
        this.subtotal = subtotal;
        this.fee = paymentFee;
        this.receipt = receipt;
    }

    @Override
    public final void run() {
        PosScreenOperations.sendScreen(this.uploader, this.paymentMethod, this.saleId, this.customer, this.amount, this.items, this.note, this.subtotal, this.fee, this.receipt);
    }
}
