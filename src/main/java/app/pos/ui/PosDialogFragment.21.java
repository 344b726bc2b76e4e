package app.pos.ui;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Iterator;

import br.com.torvelio.pdvdroid.R;
import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.OrderPayment2;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.ReceiptData;
import app.sync.Order3;
import app.sync.PosConstants;

/**
 * Drives sale submission and the sale summary: it checks the session and items, collects payments
 * from the open payment dialog, checks the selected order's state, then steps through pending
 * payments.
 */
public class PosDialogFragment extends Fragment {

    static ReceiptData settings;
    private boolean busy;
    private int fontSize;
    private ArrayList<PaymentMethod> paymentMethods;
    private boolean isNewEntry;

    private Spinner paymentModeSpinner;
    private EditText amountField3;
    private TextView changeValueView;
    private androidx.appcompat.app.g_2 nfceDialog;
    private boolean confirmed;
    private int nextStep;
    private LinearLayout rootLayout;
    private TextView orderInfoView;
    private TextView totalText;
    private TextView itemsView;
    private Button actionButton;

    /**
     * Each rejection shows a toast and then throws with the same message, so callers see every
     * failure as an exception. A delivery order missing its address or courier returns early
     * without throwing.
     */
    public void submitSale() throws Exception {
        if (PosSession.getInstance(n()).isReady()) {

            if (PosSession.getInstance(n()).getSale().getItems().size() <= 0) {
                ViewUtils.showToast(
                        n(),
                        getString(
                                R.string.stNoProductsError
                        ),
                        Toast.LENGTH_LONG
                );

                PaymentProcessor.getInstance(n()).reset();

                throw new Exception(
                        getString(
                                R.string.stNoProductsError
                        )
                );
            } else {
                if (nfceDialog != null && nfceDialog.isShowing()) {
                    double cash;
                    // Commas become dots before parsing, so "12,50" reads as 12.5. Text that is
                    // not a number makes parseDouble throw NumberFormatException. A negative
                    // result skips payment collection entirely.
                    cash = Double.parseDouble(changeValueView.getText().toString().replace(",", "."));

                    if (cash >= 0) {
                        EditText etValor;
                        etValor = amountField3;
                        String strValor = etValor.getText().toString();

                        int idx;
                        boolean fail;

                        Spinner spinner = paymentModeSpinner;
                        String txt = String.valueOf(spinner.getSelectedItem());
                        if (txt.isEmpty()) {
                            ViewUtils.showToast(
                                    n(),
                                    getString(
                                            R.string.error_payment_required
                                    ),
                                    Toast.LENGTH_LONG
                            );
                            throw new Exception(
                                    getString(
                                            R.string.error_payment_required
                                    )
                            );
                        } else {
                            fail = false;
                        }

                        ArrayList<OrderPayment2> payments;
                        payments = new ArrayList<>();

                        // idx stays 0 when no method name matches the selected label, so an
                        // unmatched label is recorded as payment id 0.
                        idx = 0;
                        for (PaymentMethod paym : paymentMethods) {
                            if (paym.getName().equals(txt)) {
                                idx = paym.getId();
                                break;
                            }
                        }

                        EditText valView = etValor;
                        if (valView.getText().toString().isEmpty()) {
                            valView.setError(getString(R.string.error_field_required));
                            fail = true;
                        }

                        // Throws with no message after marking and focusing the empty amount
                        // field.
                        if (fail) {
                            etValor.requestFocus();
                            throw new Exception();
                        }

                        OrderPayment2 firstPay;
                        firstPay = new OrderPayment2();
                        firstPay.setPayment(idx);
                        firstPay.setValue(Double.parseDouble(strValor.replace(",", ".")));
                        // The main fields always give the first entry, so extra rows follow it in
                        // screen order.
                        payments.add(firstPay);

                        // Extra payment rows: method spinners start at id 3001, amount fields at id 3101
                        OrderPayment2 payment2;
                        String label;
                        int pos = 0;
                        // Runs fontSize times. Row pos pairs ids 3001+pos and 3101+pos, so row 2
                        // uses 3003 and 3103.
                        for (; pos < fontSize; pos++) {
                            spinner = (Spinner) nfceDialog.findViewById(pos + 3001);
                            etValor = nfceDialog.findViewById(pos + 3101);
                            ViewUtils.applyDecimalFormat(n(), etValor, 0);

                            // A row whose spinner or amount field is not found is skipped without
                            // failing.
                            if (spinner != null && etValor != null) {
                                label = String.valueOf(spinner.getSelectedItem());
                                strValor = etValor.getText().toString();

                                idx = 0;
                                for (PaymentMethod paymentMethod : paymentMethods) {
                                    if (paymentMethod.getName().equals(label)) {
                                        idx = paymentMethod.getId();
                                        break;
                                    }
                                }

                                payment2 = new OrderPayment2();
                                payment2.setPayment(idx);
                                payment2.setValue(Double.parseDouble(strValor.replace(",", ".")));

                                payments.add(payment2);
                            }
                        }

                        // Reached only while the dialog is showing and the change value is
                        // non-negative.
                        PaymentProcessor.getInstance(n()).assignPayments(payments);
                    }
                }

                if (!confirmed) {
                    Order3 selected = OrderOperations.getInstance(n()).getSelected();
                    if (selected == null) {
                        // nothing selected
                    } else {
                        // A closed order passes on to payment handling. Only a finished order is
                        // rejected.
                        if (selected.getStatus() == PosConstants.ActivationState.CLOSED.getCode()
                                || selected.getStatus()
                                == PosConstants.ActivationState.FINISHED.getCode()
                        ) {
                            if (selected.getStatus()
                                    == PosConstants.ActivationState.FINISHED.getCode()
                            ) {
                                ViewUtils.showToast(
                                        n(),
                                        getString(
                                                R.string
                                                        .ErrorFinishAlreadyFinished
                                        ),
                                        Toast.LENGTH_LONG
                                );

                                throw new Exception(
                                        getString(
                                                R.string.ErrorFinishAlreadyFinished
                                        )
                                );
                            }
                        } else {
                            // Delivery, logged delivery and iFood orders need both an address and
                            // a courier. Otherwise nextStep becomes 3, the driver dialog opens and
                            // nothing below runs.
                            if (selected.getType()
                                    == PosConstants.OrderType.DELIVERY.getCode()
                                    || selected.getType()
                                    == PosConstants.OrderType.DELIVERY_LOG.getCode()
                                    || selected.getType()
                                    == PosConstants.OrderType.IFOOD.getCode()
                            ) {
                                boolean addressMissing = !selected.hasAddress();
                                boolean courierMissing = !selected.hasCourier();

                                if (addressMissing || courierMissing) {
                                    nextStep = 3;
                                    showDriverDialog();
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // confirmed is one-shot. It is cleared here so the next call checks the order
                    // again.
                    confirmed = false;
                    // busy reopens the driver dialog with step 0. Otherwise the current order is
                    // closed and the product filter is cleared.
                    if (busy) {
                        busy = false;
                        nextStep = 0;
                        showDriverDialog();
                    } else {
                        OrderOperations.getInstance(n()).closeOrder(
                                OrderOperations.getInstance(n()).getCurrentId()
                        );
                        filterProducts("");
                    }
                }

                ArrayList<PendingPayment> payments;
                payments = PaymentProcessor.getInstance(n()).getPaymentSummary();
                if (payments.size() > 0) {
                    String tag;

                    Iterator<PendingPayment> iterator = payments.iterator();
                    while (iterator.hasNext()) {
                        PendingPayment pending = iterator.next();
                        // The tag joins the fixed prefix and the id, so id 7 gives
                        // "WaitPaymentDialog7".
                        tag = String.format(
                                "%s%s",
                                "WaitPaymentDialog",
                                pending.getId()
                        );

                        // The current entry leaves the list before its dialog opens, so
                        // showInfoDialog receives only the entries after it.
                        iterator.remove();
                        if (hasItemNamed(tag)) {
                            showInfoDialog(
                                    tag,
                                    pending.getAmount(),
                                    payments,
                                    pending.isMandatory(),
                                    pending.isBlocking()
                            );
                            // Only the first entry whose tag matches opens a dialog. Each earlier
                            // non-matching entry triggers showOkDialog.
                            break;
                        } else {
                            showOkDialog();
                        }
                    }

                    // Returns once pending payments exist, whether or not any tag matched.
                    return;
                } else {
                    showOkDialog();
                }
            }
        } else {
            // A session that is not ready reports either that cash is not opened or that it must
            // be closed, depending on isFullyEnabled.
            if (!PosSession.getInstance(n()).isFullyEnabled()) {
                ViewUtils.showToast(
                        n(),
                        getString(
                                R.string.stCashNotOpenedError
                        ),
                        Toast.LENGTH_LONG
                );

                throw new Exception(
                        getString(
                                R.string.stCashNotOpenedError
                        )
                );
            } else {
                ViewUtils.showToast(
                        n(),
                        getString(
                                R.string.stCashMustCloseError
                        ),
                        Toast.LENGTH_LONG
                );

                throw new Exception(
                        getString(
                                R.string.stCashMustCloseError
                        )
                );
            }
        }
    }

    public void onDialogShown(
            androidx.appcompat.app.g_2 dialog,
            String tag
    ){
        long timeout;
        final Handler mHandler;
        // Kept in an array so the anonymous Runnable can read it from a final local.
        final long[] timeoutEnd = {0};

        timeout = ViewUtils.getTimeoutMillis(
                settings,
                tag
        );

        // A timeout of 0 leaves the dialog up until something else dismisses it.
        if (timeout != 0) {
            timeoutEnd[0] = System.currentTimeMillis() + timeout;
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            mHandler = new Handler();

            // Polls every second and dismisses the dialog once the timeout has passed
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The deadline is checked only on one-second ticks, so a 2500 ms
                            // timeout dismisses at about 3000 ms.
                            if (System.currentTimeMillis() < timeoutEnd[0]) {
                                mHandler.postDelayed(
                                        this,
                                        1000
                                );
                            } else {
                                // A dialog already dismissed elsewhere is left alone.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    },
                    1000
            );
        }
    }

    public void refreshSummary() {
        // Decimal places come from getSettingsLimit, so a limit of 2 shows 12.5 as "12.50".
        // String.format uses the default locale, which may make the separator a comma.
        totalText.setText(
                String.format(
                        "%." + PosSession.getInstance(n()).getSettingsLimit() + "f",
                        sumItemTotals())
        );

        String items = summarizeItems();
        itemsView.setText(items);

        // With an action button, the order name goes on the button. Without one, the root layout
        // is shown or hidden instead.
        if (actionButton != null) {
            Order3 order = OrderOperations.getInstance(n()).getSelected();
            if (order != null) {
                actionButton.setText(
                        order.getName()
                );
            } else {
                actionButton.setText("");
            }
        } else {
            Order3 order = OrderOperations.getInstance(n()).getSelected();
            if (order != null) {
                rootLayout.setVisibility(View.VISIBLE);
                orderInfoView.setText(
                        order.getName()
                );
            } else {
                rootLayout.setVisibility(View.GONE);
                orderInfoView.setText("");
            }
        }

        isNewEntry = false;
    }
}
