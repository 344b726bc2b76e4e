/*
 * Starts payment detection each time the payment dialog is shown, carrying the activity, the Pix
 * flag, the pending-charge list and the card-processing flag to a new PaymentPollThread.
 */
package br.com.torvelio.pdvdroid.activities;

import android.content.DialogInterface;

import java.util.ArrayList;

class PaymentDialogShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;
    final boolean showPixCharges;
    final ArrayList pendingCharges;
    final boolean processPayment;

    PaymentDialogShowListener(MainActivity mainActivity, boolean showPixCharges, ArrayList pendingCharges, boolean processPayment) {
        this.activity = mainActivity;
        this.showPixCharges = showPixCharges;
        this.pendingCharges = pendingCharges;
        this.processPayment = processPayment;
    }

    public void onShow(final DialogInterface dialog) {
        // The new thread replaces activity.worker, so the activity keeps only the latest one.
        activity.worker = new PaymentPollThread(this);
        activity.worker.start();
    }
}
