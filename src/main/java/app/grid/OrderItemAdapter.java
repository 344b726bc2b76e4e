/*
 * Lists order rows from a list of ItemRow, showing quantity, product and price in three text views
 * sized from the main window font setting. Rows flagged for black text get black in all three
 * columns; other rows keep the colours defined in the item layout.
 */
package app.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.ReceiptData;

public class OrderItemAdapter extends BaseAdapter {

    private ArrayList<ItemRow> items;
    private LayoutInflater inflater;
    private final Context context;
    private ReceiptData settings;

    public OrderItemAdapter(Context c, ArrayList<ItemRow> items, ReceiptData settings){
        this.items=items;
        inflater = LayoutInflater.from(c);
        this.context = c;
        this.settings=settings;
    }

    @Override
    public ItemRow getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup vg){

        ItemRow thisItem = items.get(i);

        // Inflating a new view for each call, rather than reusing v, keeps the black colour from
        // one row out of rows that should use the layout default.
        View itemView = inflater.inflate(R.layout.item_list_view, null);

        TextView tvQuant = (TextView) itemView.findViewById(R.id.tvQuant);
        TextView tvProd = (TextView) itemView.findViewById(R.id.tvProd);
        TextView tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);

        // The text size comes from the main window font size. 0 counts as unset and falls back
        // to 14 sp.
        int receiptSize=settings.getMainWindowFontSize();

        if(receiptSize == 0) receiptSize = 14;

        // All three columns get the same size: a setting of 18 gives 18 sp in each, and a setting
        // of 0 gives 14 sp.
        tvQuant.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);
        tvProd.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);

        // There is no else branch, so rows without the flag keep the colour defined in the item
        // layout.
        if(thisItem.isBlackText()){
            tvQuant.setTextColor(context.getResources().getColor(R.color.colorBlack));
            tvProd.setTextColor(context.getResources().getColor(R.color.colorBlack));
            tvPrice.setTextColor(context.getResources().getColor(R.color.colorBlack));
        }

        tvQuant.setText(thisItem.getQuantity());
        tvProd.setText(thisItem.getProductName());
        tvPrice.setText(thisItem.getPrice());

        return itemView;
    }

}
