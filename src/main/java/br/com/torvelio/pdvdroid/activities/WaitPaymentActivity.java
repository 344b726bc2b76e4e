package br.com.torvelio.pdvdroid.activities;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;

import app.sync.PendingPayment;

/**
 * A kiosk sale screen with a wait-payment dialog (SelfCheckoutActivity and
 * SimpleSelfCheckoutActivity): what the dialog's payment poll, DialogShowListener and the runnables
 * it starts, reads and writes.
 */
public abstract class WaitPaymentActivity extends AppCompatActivity {

    Thread worker = null;
    ImageView infoIcon;
    TextView infoText;
    // the PIX charge being waited for: its local id and its IdPixTransaction
    int pendingProductId = 0;
    int pendingOrderId = 0;
    AppCompatDialog infoDialog;
    Handler timeoutHandler;
    Runnable timeoutRunnable;
    long lastTapTime;
    // set when the wait dialog is dismissed, so the poll stops
    volatile boolean infoDismissed = false;

    public abstract void showInfoDialog(String name, double value, ArrayList<PendingPayment> pendingPayments,
                                        boolean pix, boolean card);

    public abstract void showErrorDialog(String message);

    public abstract void showOkDialog();
}
