/*
 * Feeds a grid of category entries from a list of GridItem, drawing each cell with its name and an
 * icon chosen by the entry's type. The text size is read from the receipt settings on every
 * getView call, so a settings change shows on the next redraw. The list is kept as given, so
 * changes to it appear once the grid is told to refresh.
 */
package app.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.ReceiptData;

public class CategoryGridAdapter extends BaseAdapter {

    private ArrayList<GridItem> items;
    private LayoutInflater inflater;
    private ReceiptData settings;

    public CategoryGridAdapter(Context c, ArrayList<GridItem> items, ReceiptData settings){
        this.items=items;
        inflater = LayoutInflater.from(c);
        this.settings=settings;
    }

    @Override
    public GridItem getItem(int i) {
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

        GridItem thisItem = items.get(i);

        int receiptSize = settings.getProductWindowGroupsFontSize();
        // A product window groups font size of 0 counts as unset, so the text falls back to 14 sp.
        if(receiptSize == 0) receiptSize = 14;

        // Every call inflates a fresh view from the layout, so no icon or text size carries over
        // from an earlier cell.
        View gridView = inflater.inflate(R.layout.item_grid_view_group, null);

        TextView tvDesc = gridView.findViewById(R.id.tvDesc);

        ImageView img = gridView.findViewById(R.id.ivImage);

        tvDesc.setText(thisItem.getName());
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);

        // type 0 is the home entry, type 1 the back entry
        switch(thisItem.getType()){
            case 0:
                img.setImageResource(R.drawable.home);
                break;
            case 1:
                img.setImageResource(R.drawable.back);
                break;
            // Any other type shows the entry's decoded image, or the folder icon when GridItem got
            // no bytes or could not decode them.
            default:
                if(thisItem.getImage()!=null) {
                    img.setImageBitmap(thisItem.getImage());
                }else{
                    img.setImageResource(R.drawable.folder);
                }
                break;
        }
        return gridView;
    }

}
