package app.pos.ui;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.PaymentProcessor;
import app.sync.OrderOperations;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.ReceiptPayment;
import app.sync.ViewUtils;

public class SaleFragment extends Fragment {
    private boolean autoDismiss;
    private String okCommand;

    private TextView cashLabel;
    private TextView amountText;
    private LinearLayout actionLayout;
    private TextView orderInfoText;
    static ReceiptData settings;


    // Client components
    private ImageButton addClientButton;
    private AutoCompleteTextView clientField;

    private Button checkoutButton;

    /**
     * Rebuilds the payment entries as "key=value|" text and scans it. Only the first key that
     * matches sTemplate is used, and the method then returns. Any exception, including an overlong
     * bank number, is printed and nothing runs.
     */
    public void applySetting(String sTemplate, int bank_id, int align) {
        try {
            if (PosSession.getInstance(n()).isLoaded()) {
                String n = "";
                Iterator<ReceiptPayment> i = PosSession.getInstance(n()).getServer().getPayments().iterator();
                while (i.hasNext()) {
                    ReceiptPayment t = i.next();
                    n+= String.format("%s=%s|", t.getKey(), t.getValue());
                }
                if (!n.isEmpty()) {
                    String [] items = n.replace("\n", "").replace("\t", "").replace("\r", "").split("\\|");
                    for (String s : items) {
                        String[] a = s.split("=");
                        // Entries with an empty value or a second "=" split into other than two
                        // parts and are skipped.
                        if (a.length == 2) {
                            String k = a[0];
                            String v = a[1];
                            if (k == null || k.isEmpty()) {
                                continue;
                            }
                            String i_str = "";
                            Pattern p = Pattern.compile("\\d+");
                            Matcher m = p.matcher(k);
                            if (m.find()) {
                                i_str = m.group();
                            }
                            // Strip the bank number from the key before comparing it with the template
                            if (!i_str.isEmpty()) {
                                // Every occurrence of the first digit run is removed, so "TEF2"
                                // with template "tef" matches as bank 2.
                                k = k.replace(i_str, "");
                            }
                            if (k.toUpperCase().equals(sTemplate.toUpperCase())) {
                                if (bank_id>0) {
                                    // A matching key for another bank ends the search, so nothing
                                    // runs. Keys without a number match any bank_id.
                                    if (!i_str.isEmpty() && Integer.parseInt(i_str) != bank_id) {
                                        return;
                                    }
                                }
                                // A value of "a,1;b,2" runs "a", then "b". Only the text before
                                // each first comma is used.
                                String[] nn = v.split(";");

                                for (String cmd : nn) {
                                    runWindowCommands("", cmd.split(",")[0]);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissAfterDelay(final androidx.appcompat.app.g_2 alertDialog, String command) {

        long time = ViewUtils.getTimeoutMillis(settings, command);

        // A timeout of 0 means the dialog stays open until closed by other means.
        if (time!=0) {

            final long deadline =  System.currentTimeMillis() + time;

            final Handler handler = new Handler();
            // Checks once a second, so the dialog closes at the first tick on or after the
            // deadline. That is never sooner than one second, even for a negative timeout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() < deadline) {
                        handler.postDelayed(this, 1000);
                    } else {
                        Dialog dialog = alertDialog;
                        if (dialog != null && dialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                }
            }, 1000);
        }
    }

    public void newOrderDisplay() {
        refreshList();

        // The settings limit sets the decimal places, e.g. 2 shows 12.5 as "12.50".
        amountText.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", sumItemPrices()));
        cashLabel.setText(summarizeItems());

        // Sync client field to reflect customer state
        if (clientField != null) {
            boolean sClientWindow = PaymentProcessor.getInstance(n()).hasSetting("NewClient");
            if (PaymentProcessor.getInstance(n()).getCustomer()!=null) {
                clientField.setText(PaymentProcessor.getInstance(n()).getCustomer().getName());
                // The icon only changes when the "NewClient" setting is present.
                if (addClientButton != null && sClientWindow) {
                    addClientButton.setImageResource(R.drawable.ic_edit_solid);
                }

            } else {
                clientField.setText("");
                if (addClientButton != null && sClientWindow) {
                    addClientButton.setImageResource(R.drawable.ic_plus_circle_solid);
                }
            }
        }

        if (checkoutButton != null) {
            if (OrderOperations.getInstance(n()).getSelected()!=null) {
                checkoutButton.setText(OrderOperations.getInstance(n()).getSelected().getName());
            } else {
                checkoutButton.setText("");
            }
        } else {
            if (OrderOperations.getInstance(n()).getSelected()!=null) {
                actionLayout.setVisibility(View.VISIBLE);
                orderInfoText.setText(OrderOperations.getInstance(n()).getSelected().getName());
            }
            else {
                // INVISIBLE keeps the layout's space so the screen does not shift.
                actionLayout.setVisibility(View.INVISIBLE);
                orderInfoText.setText("");
            }
        }
        autoDismiss = false;
    }
}
