/*
 * Shows a single-choice list of PreferenceOption rows, each a radio button labelled with the
 * option's value and a summary line with its label. Selection lives in the options themselves: a
 * click marks one option and clears the rest, then refreshes the list so every radio button is
 * redrawn from its option. selectedPosition mirrors the chosen row for callers.
 */
package app.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

public class PreferenceAdapter extends BaseAdapter {

    private ArrayList<PreferenceOption> items;
    private LayoutInflater inflater;
    private final Context context;
    /**
     * Starts at 0 until a selected row is drawn or clicked; if several options arrive selected,
     * the last such row drawn sets it.
     */
    private int selectedPosition;

    public PreferenceAdapter(Context c, ArrayList<PreferenceOption> items){
        this.items=items;
        inflater = LayoutInflater.from(c);
        this.context = c;
    }

    @Override
    public PreferenceOption getItem(int i) {
        return items.get(i);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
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

        final PreferenceOption thisItem = items.get(i);
        final int position=i;

        View itemView = inflater.inflate(R.layout.item_list_pref, null);

        RadioButton rbOption= itemView.findViewById(R.id.rbOption);

        rbOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisItem.setSelected(true);
                for(int j=0;j<items.size();j++){
                    if(j!=position){ items.get(j).setSelected(false); }
                }
                setSelectedPosition(position);
                // Without this refresh the previously checked radio button would keep showing
                // checked, since each row's button is only updated in getView.
                notifyDataSetChanged();
            }
        });

        TextView tvOptionSummary = itemView.findViewById(R.id.tvOptionSummary);

        rbOption.setText(thisItem.getValue());
        tvOptionSummary.setText(thisItem.getLabel());
        tvOptionSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        rbOption.setChecked(thisItem.isSelected());
        if(thisItem.isSelected()) setSelectedPosition(position);

        return itemView;
    }

}
