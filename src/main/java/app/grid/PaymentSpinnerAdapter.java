/*
 * Feeds a spinner with CancelReason entries, each shown as a description on the left and a
 * formatted amount on the right. The closed spinner and its drop-down list both go through
 * createView, so they share one layout and the same font size from the layout's dialog settings.
 */
package app.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.CancelReason;
import app.sync.PosSession;
import app.sync.ReceiptData;

public class PaymentSpinnerAdapter extends ArrayAdapter<CancelReason> {

    private Context context;
    private ArrayList<CancelReason> items;
    private LayoutInflater inflater;
    private ReceiptData settings;

    public PaymentSpinnerAdapter(Context context, ArrayList<CancelReason> items, ReceiptData settings) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.settings=settings;
        this.inflater = LayoutInflater.from(context);
    }

    private View createView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled view when one is given. Otherwise it inflates with the parent for
        // layout params but without attaching, since the spinner adds the view itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_cancel_sale, parent, false);
        }

        // The dialog font size of the layout (SettingsLayout row, held by LayoutSettings).
        int receiptSize = settings.getLayout().getDialogFontSize();

        if(receiptSize == 0) receiptSize = 14;

        TextView tvLeft = convertView.findViewById(R.id.textLeft);

        tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);

        TextView tvRight = convertView.findViewById(R.id.textRight);

        tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);

        CancelReason currentItem = items.get(position);

        tvLeft.setText(currentItem.getDescription());
        // The decimal count from PosSession is spliced into the pattern: with 2 places and an
        // amount of 12.5 the pattern is "R$ %.2f" and the text reads R$ 12.50, with the decimal
        // separator of the device's default locale.
        tvRight.setText(String.format("R$ %."+PosSession.getInstance(
                context).getValueDecimalPlaces()+"f",currentItem.getAmount()));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

}
