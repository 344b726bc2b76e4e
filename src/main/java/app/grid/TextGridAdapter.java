/*
 * Draws text-only option tiles from a list of TextGridItem, sizing and colouring each from the
 * ButtonProduct layout settings read on every getView call. The selected look is left to the
 * view's own state: each background is a StateListDrawable, so selection made elsewhere shows
 * without the adapter tracking a position. Colour strings that fail to parse fall back to white.
 */
package app.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Text-only grid styled from the layout's text-grid settings. When a cell is in the selected
 * state, a green outline replaces its fill.
 */
public class TextGridAdapter extends BaseAdapter {

    private ArrayList<TextGridItem> items;
    private LayoutInflater inflater;
    private ReceiptData settings;
    private Context context;

    public TextGridAdapter(Context c, ArrayList<TextGridItem> items, ReceiptData settings){
        this.items=items;
        inflater = LayoutInflater.from(c);
        this.settings=settings;
        this.context=c;
    }

    private GradientDrawable createStrokeDrawable() {
        GradientDrawable strokeDrawable = new GradientDrawable();

        // A 2 px stroke with no fill colour set, so the selected tile shows only an outline over a
        // transparent centre.
        strokeDrawable.setStroke(2, Color.parseColor("#59FE13"));

        return strokeDrawable;
    }

    private StateListDrawable createStateDrawable(int backgroundColor) {
        StateListDrawable stateDrawable = new StateListDrawable();

        // StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so the selected entry must be added first or it would never show.
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, createStrokeDrawable());
        stateDrawable.addState(new int[]{}, new ColorDrawable(backgroundColor));

        return stateDrawable;
    }

    private StateListDrawable createLayeredStateDrawable(LayerDrawable layered) {
        StateListDrawable stateDrawable = new StateListDrawable();

        stateDrawable.addState(new int[]{android.R.attr.state_selected}, createStrokeDrawable());
        stateDrawable.addState(new int[]{}, layered);

        return stateDrawable;
    }

    @Override
    public TextGridItem getItem(int i) {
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

        TextGridItem thisItem = getItem(i);

        // The option tiles take the ButtonProduct settings of the layout (SettingsLayout row, held by LayoutSettings).
        int gridWidth=settings.getLayout().getButtonProductWidth();
        int gridHeight=settings.getLayout().getButtonProductHeight();

        int receiptSize=settings.getLayout().getButtonProductFontSize();
        int borderWidth=settings.getLayout().getButtonProductBorder();
        int borderRadius=settings.getLayout().getButtonProductRound();

        if(receiptSize == 0) receiptSize = 14;

        String colorBg=settings.getLayout().getButtonProductBorderColor();
        String colorRow=settings.getLayout().getButtonProductColor();
        String colorLabel=settings.getLayout().getButtonProductTextColor();

        View gridView = inflater.inflate(R.layout.item_grid_view_text, null);

        LinearLayout llGridView = gridView.findViewById(R.id.llGridView);

        ViewGroup.LayoutParams params = llGridView.getLayoutParams();

        // These are raw pixel sizes; as with any LayoutParams, -1 and -2 would mean match_parent
        // and wrap_content.
        params.width=gridWidth;
        params.height=gridHeight;

        llGridView.setLayoutParams(params);

        try{

            llGridView.setBackground(createStateDrawable(Color.parseColor(colorRow)));
            // Unlike the product grid, only a positive border width brings in the rounded layer; a
            // radius with a zero border keeps the square fill. Padding of borderWidth insets the
            // text, so a 4 px border leaves 4 px on each side.
            if(borderWidth>0){
                llGridView.setBackground(createLayeredStateDrawable(ViewUtils.createRoundedLayer(
                        Color.parseColor(colorRow),Color.parseColor(colorBg),borderWidth,borderRadius
                )));
                llGridView.setPadding(borderWidth,borderWidth,borderWidth,borderWidth);
            }

        }catch(Exception e){
            // Any parse failure, including one after the plain fill was already set, replaces the
            // background with white that still keeps the selected outline.
            llGridView.setBackground(createStateDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView tvDesc = gridView.findViewById(R.id.tvDesc);

        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptSize);
        tvDesc.setText(thisItem.getName());

        try{

            tvDesc.setTextColor(Color.parseColor(colorLabel));

        }catch(Exception e){
            // The text colour has its own fallback, so a bad label colour does not affect the tile
            // background.
            tvDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        return gridView;
    }

}
