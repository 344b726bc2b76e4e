/*
 * Shows a single-choice list of SimplePreferenceOption rows, each just a radio button with the
 * option's label. A click marks that option selected, clears every other option and records the
 * position. It then refreshes the list so each button is redrawn from its option's flag.
 */
package app.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

public class SimplePreferenceAdapter extends BaseAdapter {

    private ArrayList<SimplePreferenceOption> items;
    private LayoutInflater inflater;
    private final Context context;
    /**
     * Defaults to 0 until a selected row is drawn or clicked; if several options arrive selected,
     * the last selected row drawn decides it.
     */
    private int selectedPosition;

    public SimplePreferenceAdapter(Context c, ArrayList<SimplePreferenceOption> items){
        this.items=items;
        inflater = LayoutInflater.from(c);
        this.context = c;
    }

    @Override
    public SimplePreferenceOption getItem(int i) {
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

        final SimplePreferenceOption thisItem = items.get(i);
        final int position=i;

        View itemView = inflater.inflate(R.layout.item_list_pref_simple, null);

        RadioButton rbOption= itemView.findViewById(R.id.rbOption);

        rbOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisItem.setSelected(true);
                for(int j=0;j<items.size();j++){
                    if(j!=position){ items.get(j).setSelected(false); }
                }
                setSelectedPosition(position);
                notifyDataSetChanged();
            }
        });

        rbOption.setText(thisItem.getLabel());

        // The checked state is reapplied from the option on each call because each call inflates a
        // new view; getView also keeps selectedPosition in step with the options' flags.
        rbOption.setChecked(thisItem.isSelected());
        if(thisItem.isSelected()) setSelectedPosition(position);

        return itemView;
    }

}
