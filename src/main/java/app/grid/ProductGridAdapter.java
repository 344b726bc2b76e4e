/*
 * Draws product tiles from a list of ProductItem, reading tile size, border, colours and font size
 * from the ButtonOrder layout settings on each getView call. A tile's background comes from the
 * layout colours, or for the selected position from a fixed grey fill with a green border. The
 * label and image backgrounds show the item's status. Colour strings that fail to parse fall back
 * to white.
 */
package app.grid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Product grid whose cell size, border, colours and text size come from the layout settings. One
 * position can be drawn as selected.
 */
public class ProductGridAdapter extends BaseAdapter {

    private ArrayList<ProductItem> items;
    private Context context;
    private LayoutInflater inflater;
    private ReceiptData settings;
    /**
     * -1 means no tile is drawn as selected; setSelectedPosition takes effect on the next redraw,
     * for example after notifyDataSetChanged.
     */
    private int selectedPosition;

    @Override
    public ProductItem getItem(int i) {
        return items.get(i);
    }

    public void setSelectedPosition(int position){
        selectedPosition=position;
    }

    public ProductGridAdapter(Context c, ArrayList<ProductItem> items, ReceiptData settings){
        this.items=items;
        this.context=c;
        inflater = LayoutInflater.from(c);
        this.settings=settings;
        this.context=c;
        selectedPosition=-1;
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

        ProductItem thisItem = getItem(i);

        View gridView = inflater.inflate(R.layout.item_grid_view, null);

        // The order tiles take the ButtonOrder settings of the layout (SettingsLayout row, held by LayoutSettings).
        int gridWidth=settings.getLayout().getButtonOrderWidth();
        int gridHeight=settings.getLayout().getButtonOrderHeight();

        int borderWidth=settings.getLayout().getButtonOrderBorder();
        int borderRadius=settings.getLayout().getButtonOrderRound();
        int receiptSize=settings.getLayout().getButtonOrderFontSize();

        if(receiptSize == 0) receiptSize = 14;

        String colorBg=settings.getLayout().getButtonOrderBorderColor();
        String colorRow=settings.getLayout().getButtonOrderColor();
        String colorLabel=settings.getLayout().getButtonOrderTextColor();

        TextView tvDesc = gridView.findViewById(R.id.tvDesc);

        ImageView img = gridView.findViewById(R.id.ivImage);

        LinearLayout llGridView = gridView.findViewById(R.id.llGridView);

        ViewGroup.LayoutParams params = llGridView.getLayoutParams();

        // LayoutParams sizes are raw pixels, and the values -1 and -2 are the framework's
        // match_parent and wrap_content.
        params.width=gridWidth;
        params.height=gridHeight;

        llGridView.setLayoutParams(params);

        try{

            // The selected tile keeps the configured border width and radius but swaps in fixed
            // fill and border colours, so it looks the same whatever colours the layout sets.
            if(selectedPosition==i){
                llGridView.setBackground(ViewUtils.createRoundedLayer(
                        Color.parseColor("#e6e6e6"),Color.parseColor("#4CFE00"),borderWidth,borderRadius
                ));
            }else{
                llGridView.setBackgroundColor(Color.parseColor(colorRow));
                // A plain fill is enough when there is neither a border nor rounding; either one
                // needs the layered drawable. The padding of borderWidth keeps the content inside
                // the border: a 3 px border insets the content by 3 px on each side.
                if(borderWidth>0 || borderRadius>0){
                    llGridView.setBackground(ViewUtils.createRoundedLayer(
                            Color.parseColor(colorRow),Color.parseColor(colorBg),borderWidth,borderRadius
                    ));
                    llGridView.setPadding(borderWidth,borderWidth,borderWidth,borderWidth);
                }
            }

        }catch(Exception e){
            // Color.parseColor throws on a string it cannot parse. Any such failure, even after
            // part of the background was already set, ends with a plain white tile.
            llGridView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);
        tvDesc.setText(thisItem.getName());

        try{

            tvDesc.setTextColor(Color.parseColor(colorLabel));

        }catch(Exception e){
            tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // Status colours follow a fixed precedence: flashy, then finished, then locked, then
        // delivery. An item both finished and locked shows the finished colour, and one with no
        // flag keeps the layout's backgrounds.
        if(thisItem.isFlashy()){
            tvDesc.setBackgroundColor(context.getResources().getColor(R.color.colorFlashyYellow));
            img.setBackgroundColor(context.getResources().getColor(R.color.colorFlashyYellow));
        }else{
            if(thisItem.isFinished()){
                tvDesc.setBackgroundColor(context.getResources().getColor(R.color.colorFinished));
                img.setBackgroundColor(context.getResources().getColor(R.color.colorFinished));
            }else{
                if(thisItem.isLocked()){
                    tvDesc.setBackgroundColor(context.getResources().getColor(R.color.colorLocked));
                    img.setBackgroundColor(context.getResources().getColor(R.color.colorLocked));
                }else{
                    if(thisItem.isDelivery()){
                        tvDesc.setBackgroundColor(context.getResources().getColor(R.color.colorDelivery));
                        img.setBackgroundColor(context.getResources().getColor(R.color.colorDelivery));
                    }
                }
            }
        }

        img.setImageBitmap(thisItem.getImage());

        return gridView;
    }

}
