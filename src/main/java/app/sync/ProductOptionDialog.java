/*
 * Shows a product's configurable options in a dialog, keeps a running price as the operator picks,
 * and hands a validated copy of the product back through a listener. onCreate builds the screen in
 * a fixed order: the content view, then the observation field, then the header and the shared
 * lookup maps, then one widget block per option, then the quantity control. Only after that does
 * it attach everything and compute the first total. Each option widget records its generated view
 * id in a shared map, and the price and validation methods find the widgets again through those
 * ids. Every selection listener calls updateTotal, while submit runs the validators, fills an
 * error map and then either shows the errors or passes the result on.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callers must supply the product with setProduct before the dialog is shown and a listener with
 * setListener before submit or cancel; the image is optional. The quantity field, the maps created
 * in setupTitleAndPrice and the price view are shared by all listeners, so every handler reads and
 * writes the same state.
 */
public class ProductOptionDialog extends androidx.appcompat.app.AppCompatDialog {

    private SaleTicket product;
    private PosScreenListener listener;
    private LinearLayout dialogBase;
    private LinearLayout quantityLayout;
    private LinearLayout optionLayout;
    private View dialogView;
    private LayoutInflater inflater;
    /**
     * Maps "Option<order>Element<index>" to the generated id of the check box, radio button or
     * counter text for that item, and "Option<order>ComboBox" to a spinner id; the value and
     * validate methods depend on these keys matching the ones written when the widgets are built.
     */
    private HashMap<String, Integer> viewIds;
    /**
     * Running total of all counters in one counter option, keyed "Option<order>CounterAmount", so
     * the plus and minus handlers can enforce the option's shared limit without summing every
     * counter on each click.
     */
    private HashMap<String, Integer> counterAmounts;
    /**
     * Number of boxes currently checked in a check box option, keyed
     * "Option<order>CheckBoxAmount"; bindCheckBox keeps it between 0 and the option's sortOrder.
     */
    private HashMap<String, Integer> checkBoxAmounts;
    private HashMap<String, Integer> extraIds;
    /**
     * Pending validation messages by key; submit refuses to return the product while any entry
     * remains, and each validator removes its own key once its input passes.
     */
    private HashMap<String, String> errors;
    private ReceiptData params;
    /**
     * Chooses between the two dialog layouts in inflateDialog; the header code copes with either
     * by checking which views exist.
     */
    private boolean useAltLayout;
    private EditText quantityEdit;
    /**
     * Encoded picture bytes; decoded only when present and non-empty.
     */
    private byte[] image;

    private EditText observationEdit;
    private TextView priceView;

    /**
     * Current quantity; set to 1 in setupTitleAndPrice, reset to the lower bound by setupQuantity,
     * and then follows the quantity control. It changes the price only in SumAllQuantities mode.
     */
    private Double quantity;

    /**
     * Only stores the settings; nothing is built until onCreate, which also needs the product set
     * beforehand.
     */
    public ProductOptionDialog(Activity activity, ReceiptData params, boolean useAltLayout) {
        super(activity);
        this.params = params;
        this.useAltLayout = useAltLayout;
    }

    /**
     * Builds one block with a minus, value and plus row per item, each starting at the item's
     * selected count. The starting counts are summed into counterAmounts so the first click
     * already sees the option's total, and each value view's id is stored under its element key
     * for counterValue and validateCounter.
     */
    private void addCounterOption(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_counter, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();


        TextView[] counterTextView = new TextView[itemAmount];
        Button[] counterMinusButton = new Button[itemAmount];
        Button[] counterPlusButton = new Button[itemAmount];
        TextView[] counterTitleTextView = new TextView[itemAmount];
        LinearLayout[] counterElementLayout = new LinearLayout[itemAmount];
        LinearLayout counterLinearLayout = optionView.findViewById(R.id.optionXMLCounterLinearLayout);

        // For example, items preselected with 1, 0 and 2 give a starting total of 3.
        int amount = 0;
        String id = "Option" + XMLOption.order + "CounterAmount";

        for (int i = 0; i < itemAmount; i++) {

            MenuItem item = XMLOption.items.get(i);

            View counterView = inflater.inflate(R.layout.counter_layout, counterLinearLayout, false);
            counterElementLayout[i] = counterView.findViewById(R.id.optionXMLCounterElementLayout);

            counterMinusButton[i] = counterElementLayout[i].findViewById(R.id.optionXMLCounterMinusButton);
            counterMinusButton[i].setText("-");

            counterTextView[i] = counterElementLayout[i].findViewById(R.id.optionXMLCounterValueText);
            counterTextView[i].setText(String.valueOf(item.selected));
            amount = amount + item.selected;

            // generateViewId is static; calling it through the instance still returns a fresh
            // generated id, which keeps the views of different options apart.
            int viewId = counterTextView[i].generateViewId();
            counterTextView[i].setId(viewId);
            String queryId = "Option" + XMLOption.order + "Element" + item.index;
            viewIds.put(queryId, viewId);

            counterPlusButton[i] = counterElementLayout[i].findViewById(R.id.optionXMLCounterPlusButton);
            counterPlusButton[i].setText("+");

            counterTitleTextView[i] = counterElementLayout[i].findViewById(R.id.optionXMLCounterDescriptionText);
            counterTitleTextView[i].setText(item.getName());

            counterLinearLayout.addView(counterElementLayout[i]);

        }


        // Both binders receive the same arrays, so index i inside a listener refers to the same
        // row built here.
        bindPlusButtons(counterPlusButton, counterTextView, XMLOption);
        bindMinusButtons(counterMinusButton, counterTextView, XMLOption);
        // Stored after the loop so the map holds the full starting total before any click.
        counterAmounts.put(id, amount);

        optionLayout.addView(optionView);

    }

    /**
     * Each minus button lowers its own counter by one when that counter is above zero and the
     * option total stays at or above zero, and then rewrites the total in counterAmounts. The
     * price is recomputed even when the click is refused.
     */
    private void bindMinusButtons(Button[] minusButtons, TextView[] textViews, FormField XMLOption) {

        String id = "Option" + XMLOption.order + "CounterAmount";

        int i = 0;
        for (Button minusButton : minusButtons) {

            // Copied into a final local because the anonymous listener captures it; the loop
            // variable itself keeps changing.
            final int index = i;

            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = Integer.parseInt(textViews[index].getText().toString());
                    int min = 0;
                    // Reads the shared total rather than just this row, so the counters of one
                    // option act together.
                    int totalCount = counterAmounts.get(id) - 1;
                    if (totalCount >= min && count > 0) {
                        count--;
                        textViews[index].setText(String.valueOf(count));
                        counterAmounts.remove(id);
                        counterAmounts.put(id, totalCount);
                    }
                    updateTotal();
                }
            });

            i++;

        }


    }

    /**
     * Each plus button raises its counter only while the option total stays at or below
     * XMLOption.sortOrder, which serves as the option's maximum. Example: with sortOrder 3 and
     * counters at 2 and 1 the total is 3, so every further plus is ignored until a minus frees a
     * unit.
     */
    private void bindPlusButtons(Button[] plusButtons, TextView[] textViews, FormField XMLOption) {

        String id = "Option" + XMLOption.order + "CounterAmount";

        int i = 0;
        for (Button plusButton : plusButtons) {

            final int index = i;

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = Integer.parseInt(textViews[index].getText().toString());
                    // sortOrder is the ceiling here, as it is in validateCounter and bindCheckBox.
                    int max = XMLOption.sortOrder;
                    int totalCount = counterAmounts.get(id) + 1;
                    if (totalCount <= max) {
                        count++;
                        textViews[index].setText(String.valueOf(count));
                        counterAmounts.remove(id);
                        counterAmounts.put(id, totalCount);
                    }
                    updateTotal();
                }
            });

            i++;

        }

    }

    /**
     * Lays out one radio option in three columns and registers each button's id. The buttons sit
     * in separate LinearLayouts rather than one RadioGroup, so bindRadioGroup supplies the
     * one-choice behaviour and ensureRadioChecked gives the option a starting choice.
     */
    private void addRadioOptionPortrait(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_radiobutton, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();
        RadioButton[] radioButtons = new RadioButton[itemAmount];
        LinearLayout radioGroup1 = optionView.findViewById(R.id.optionXMLRadioGroup1);
        LinearLayout radioGroup2 = optionView.findViewById(R.id.optionXMLRadioGroup2);
        LinearLayout radioGroup3 = optionView.findViewById(R.id.optionXMLRadioGroup3);

        // The three markers hold the next item index for each column and move forward by 3 after
        // the third column is filled, so item i lands in column i % 3. Seven items place 0, 3 and
        // 6 in the first column, 1 and 4 in the second, and 2 and 5 in the third.
        int index1 = 0;
        int index2 = 1;
        int index3 = 2;

        for (int i = 0; i < itemAmount; i++) {

            radioButtons[i] = new RadioButton(getContext());
            radioButtons[i].setText(XMLOption.items.get(i).getName());
            int viewId = radioButtons[i].generateViewId();
            radioButtons[i].setId(viewId);
            //pre-check the elements marked as selected
            if(XMLOption.items.get(i).getSelected() > 0) {
                radioButtons[i].setChecked(true);
            }

            //register the view id of each element for later lookup
            String key = "Option" + XMLOption.order + "Element" + XMLOption.items.get(i).index;
            viewIds.put(key, viewId);

            if (i == index1) {
                radioGroup1.addView(radioButtons[i]);
            } else if (i == index2) {
                radioGroup2.addView(radioButtons[i]);
            } else if (i == index3) {
                radioGroup3.addView(radioButtons[i]);
                index1 = index1 + 3;
                index2 = index2 + 3;
                index3 = index3 + 3;
            }


        }

        // Binding happens after all buttons exist because each listener walks the whole array.
        bindRadioGroup(radioButtons);
        ensureRadioChecked(radioButtons);
        optionLayout.addView(optionView);

    }

    /**
     * Works like the portrait version but uses five columns for the wider screen.
     */
    private void addRadioOptionLandscape(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_radiobutton, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();
        RadioButton[] radioButtons = new RadioButton[itemAmount];
        LinearLayout radioGroup1 = optionView.findViewById(R.id.optionXMLRadioGroup1);
        LinearLayout radioGroup2 = optionView.findViewById(R.id.optionXMLRadioGroup2);
        LinearLayout radioGroup3 = optionView.findViewById(R.id.optionXMLRadioGroup3);
        LinearLayout radioGroup4 = optionView.findViewById(R.id.optionXMLRadioGroup4);
        LinearLayout radioGroup5 = optionView.findViewById(R.id.optionXMLRadioGroup5);

        // Item i goes to column i % 5, and after the fifth column each marker advances by 5.
        // Twelve items place 0, 5 and 10 in the first column and 4 and 9 in the last.
        int index1 = 0;
        int index2 = 1;
        int index3 = 2;
        int index4 = 3;
        int index5 = 4;

        for (int i = 0; i < itemAmount; i++) {

            radioButtons[i] = new RadioButton(getContext());
            radioButtons[i].setText(XMLOption.items.get(i).getName());
            int viewId = radioButtons[i].generateViewId();
            radioButtons[i].setId(viewId);
            //pre-check the elements marked as selected
            if(XMLOption.items.get(i).getSelected() > 0) {
                radioButtons[i].setChecked(true);
            }
            //register the view id of each element for later lookup
            String key = "Option" + XMLOption.order + "Element" + XMLOption.items.get(i).index;
            viewIds.put(key, viewId);

            if (i == index1) {
                radioGroup1.addView(radioButtons[i]);
            } else if (i == index2) {
                radioGroup2.addView(radioButtons[i]);
            } else if (i == index3) {
                radioGroup3.addView(radioButtons[i]);
            } else if (i == index4) {
                radioGroup4.addView(radioButtons[i]);
            } else if (i == index5) {
                radioGroup5.addView(radioButtons[i]);
                index1 = index1 + 5;
                index2 = index2 + 5;
                index3 = index3 + 5;
                index4 = index4 + 5;
                index5 = index5 + 5;
            }

        }

        bindRadioGroup(radioButtons);
        ensureRadioChecked(radioButtons);
        optionLayout.addView(optionView);

    }

    /**
     * The observation field is shown only when the product has a description, which then becomes
     * its hint; otherwise the row is hidden. observationEdit is looked up in both cases because
     * collectProduct reads its text either way.
     */
    private void setupObservation() {

        observationEdit = dialogView.findViewById(R.id.ProductXMLObservation);
        LinearLayout observationLayout = dialogView.findViewById(R.id.llProductXMLObservation);
        TextView observationTextView = dialogView.findViewById(R.id.ProductXMLObservationTV);

        if (product.description != null) {

            observationLayout.setVisibility(View.VISIBLE);
            observationTextView.setVisibility(View.VISIBLE);
            observationEdit.setHint(product.description);

            // Losing focus also hides the soft keyboard so it does not stay over the options.
            observationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(!hasFocus){
                        observationEdit.clearFocus();
                        hideKeyboard(view);
                    }
                }
            });

        }
        else {
            observationLayout.setVisibility(View.GONE);
            observationTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one of the two dialog layouts without attaching it; onCreate adds it to the base
     * container only after every part has been filled in.
     */
    private void inflateDialog(){

        dialogBase = findViewById(R.id.productXMLDialogBase);
        inflater = LayoutInflater.from(getContext());

        if(!useAltLayout){
            dialogView = inflater.inflate(R.layout.product_xml_dialog, dialogBase, false);
        } else {
            dialogView = inflater.inflate(R.layout.product_xml_dialog_alt, dialogBase, false);
        }

        // Passed with the parsed color to ViewUtils.createColorLayer to build the dialog
        // background.
        int alpha = params.getLayout().getDialogBorder();

        String primaryColor = params.getLayout().getDialogColor();

        //fall back to white
        if(primaryColor == null || primaryColor.isEmpty()){
            primaryColor = "#FFFFFF";
        }

        dialogView.setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(primaryColor), alpha));

    }

    /**
     * Places option n of product.items into the container ProductXMLOption<n>Layout. The widget
     * comes from widgetType and the column count from the current orientation. Only ten containers
     * exist, so an eleventh or later option gets null and is not drawn; widget types other than
     * the four handled are skipped as well.
     */
    private void addOptions(){

        int i = 1;

        for (FormField XMLOption : product.items) {

            selectOptionLayout("ProductXMLOption" + i + "Layout");

            // selectOptionLayout leaves the field null when no container matches.
            if(optionLayout != null){
                switch (XMLOption.widgetType){

                    case CheckBox:

                        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            addCheckBoxLandscape(XMLOption);
                        }
                        else{
                            addCheckBoxPortrait(XMLOption);
                        }
                        break;
                    case ComboBox:addComboBox(XMLOption); break;
                    case Counter: addCounterOption(XMLOption); break;
                    case RadioButton:

                        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            addRadioOptionLandscape(XMLOption);
                        }
                        else{
                            addRadioOptionPortrait(XMLOption);
                        }

                        break;

                    default: break;
                }

            }

            i++;

        }

    }

    /**
     * Builds the quantity control in one of three forms. The code uses style.high as the lowest
     * allowed quantity and style.low as the highest, and starts the quantity at the lower bound.
     * An edit box takes free decimal input checked by watchQuantityEdit, a spinner lists every
     * whole value in range, and a counter steps by one inside the range.
     */
    private void setupQuantity(){

        quantityLayout = dialogView.findViewById(R.id.ProductXMLQuantity);
        // Both bounds are cast to int, so fractional limits are truncated for the spinner and
        // counter forms.
        int max = (int) product.summary.style.low;

        int i = (int) product.summary.style.high;
        quantity = Double.valueOf(i);

        // The height of 40 is in pixels, not dp, and weight 1 lets the control fill the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40, 1);

        // summary.type picks the control; any other type leaves the quantity row empty and the
        // quantity at the lower bound.
        switch (product.summary.type){

            case EditBox:

                quantityEdit = new EditText(getContext());
                quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                int paddingDp = 4;
                float density = getContext().getResources().getDisplayMetrics().density;
                // Converts 4 dp to pixels, rounding half up; at density 1.5 this gives (int) 6.5 =
                // 6 px.
                int paddingPixel = (int)(paddingDp * density + 0.5f);
                quantityEdit.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                quantityEdit.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_transparent));
                quantityEdit.setText(String.valueOf(product.summary.style.high));
                quantityEdit.setSelectAllOnFocus(true);
                quantityEdit.setLayoutParams(layoutParams);
                quantityLayout.addView(quantityEdit);
                watchQuantityEdit(quantityEdit);
                break;

            case ComboBox:

                // The spinner offers every value from the lower bound to the upper bound: high = 1
                // and low = 5 give "1" to "5", while high = 2 and low = 5 give "2" to "5".
                String[] options = new String[max - i + 1];
                Spinner quantitySpinner = new Spinner(getContext());
                quantitySpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_transparent));
                quantitySpinner.setPopupBackgroundResource(R.drawable.spinner_color);
                quantitySpinner.setLayoutParams(layoutParams);
                quantityLayout.addView(quantitySpinner);

                for (int index = 0; index < options.length; index++){
                    options[index] = String.valueOf(i);
                    i++;
                }

                // The adapter is set after the array is filled; watchQuantitySpinner then maps the
                // chosen string back to quantity.
                quantitySpinner.setAdapter(new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_dropdown_item, options));
                watchQuantitySpinner(quantitySpinner);
                break;

            case Counter:

                View counterView = inflater.inflate(R.layout.counter_layout, quantityLayout, false);
                LinearLayout optionXMLCounterElementLayout = counterView.findViewById(R.id.optionXMLCounterElementLayout);

                Button counterMinusButton = optionXMLCounterElementLayout.findViewById(R.id.optionXMLCounterMinusButton);
                counterMinusButton.setText("-");

                TextView counterAmount = optionXMLCounterElementLayout.findViewById(R.id.optionXMLCounterValueText);
                counterAmount.setText(String.valueOf(i));

                Button counterPlusButton = optionXMLCounterElementLayout.findViewById(R.id.optionXMLCounterPlusButton);
                counterPlusButton.setText("+");

                // bindCounterButtons reads the same bounds from product.summary.style on every
                // click.
                bindCounterButtons(counterMinusButton, counterPlusButton, counterAmount);
                quantityLayout.addView(counterView);
                break;

            default:
                break;

        }

    }

    /**
     * Adds the " - " separator placed between a label and its message in the error list.
     */
    private String prefixLabel(String label){
        return label + " - ";
    }

    private String optionLabel(FormField option){
        return option.getName() + " - ";
    }

    /**
     * Computes the displayed price from the product subtotal and one value per option, combined
     * according to product.quantityMode. It writes the result to priceView with two decimals and
     * returns it for collectProduct. It is called from every widget listener and once at the end
     * of onCreate, and it only works once the option views are attached, because the value helpers
     * look them up with findViewById.
     */
    private Double updateTotal(){

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // Starting point for every mode; the default branch leaves it unchanged.
        Double base = product.subtotal;

        /*collect the value of each option*/
        ArrayList<Double> optionValues = new ArrayList<>();

        // Values are collected in product.items order, and each option of the four handled types
        // contributes one number through the helper for its widget.
        for(FormField option: product.items){

            if(option.widgetType.equals(ControlType.ComboBox)){ optionValues.add(comboBoxValue(option));}
            if(option.widgetType.equals(ControlType.RadioButton)){ optionValues.add(radioValue(option));}
            if(option.widgetType.equals(ControlType.CheckBox)){ optionValues.add(optionValue(option)); }
            if(option.widgetType.equals(ControlType.Counter)){ optionValues.add(counterValue(option)); }

        }

        switch (product.quantityMode){
            // For example, a subtotal of 10 with option values 2 and 3.5 gives 15.50.
            case SelectedValue: for(Double optionValue : optionValues){ base = base + optionValue; }
                break;
            // Takes the largest of the subtotal and the option values and multiplies it by how
            // many option values are non-zero. A subtotal of 10 with values 0, 5 and 12 gives 12 ×
            // 2 = 24; with every option value at 0 the result is 0.
            case SumHighestValueByQuantity:
                int itens = 0;
                for(Double optionValue : optionValues){ if(optionValue > base){ base = optionValue; }
                    if(optionValue != 0){ itens++;}
                }
                base = itens * base;
                break;
            // The subtotal acts as a floor; values 4 and 8 with a subtotal of 6 give 8.
            case HighestValue:
                for(Double optionValue : optionValues){ if(optionValue > base){ base = optionValue; } }
                break;
            // This is the only mode that uses quantity. A subtotal of 10 plus values 2 and 3 at
            // quantity 2 gives 30.
            case SumAllQuantities:
                for(Double optionValue : optionValues){ base = base + optionValue; }
                base = quantity * base;
                break;
            default: //do nothing, only subtotal price to be informed
        }

        // DecimalFormat rounds to two places and uses the default locale's symbols, so 24 is shown
        // as 24.00 after the resource label.
        String label = getContext().getResources().getString(R.string.product_xml_value_real);
        priceView.setText(label + decimalFormat.format(base));

        return base;

    }

    /**
     * Highest value among the option's checked boxes, or 0 when none are checked; used by
     * optionValue.
     */
    private Double maxCheckedPrice(FormField XMLOption){

        CheckBox checkBox;
        Double priceMax = 0d;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewCBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            // Relies on every item of this option having been registered by addCheckBoxPortrait or
            // addCheckBoxLandscape.
            int ids = viewIds.get(viewCBId);
            checkBox = findViewById(ids);
            if(checkBox.isChecked()){
                if(priceMax < XMLCarrot.getValue()){
                    priceMax = XMLCarrot.getValue();
                }
            }
        }

        return priceMax;

    }

    /**
     * Maps a container name to one of ten fixed layout ids and leaves optionLayout null for any
     * other name; the add methods draw into this shared field.
     */
    private void selectOptionLayout(String layout){

        switch (layout){
            case "ProductXMLOption1Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption1Layout); break;
            case "ProductXMLOption2Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption2Layout); break;
            case "ProductXMLOption3Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption3Layout); break;
            case "ProductXMLOption4Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption4Layout); break;
            case "ProductXMLOption5Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption5Layout); break;
            case "ProductXMLOption6Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption6Layout); break;
            case "ProductXMLOption7Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption7Layout); break;
            case "ProductXMLOption8Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption8Layout); break;
            case "ProductXMLOption9Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption9Layout); break;
            case "ProductXMLOption10Layout": optionLayout = dialogView.findViewById(R.id.ProductXMLOption10Layout); break;
            default: optionLayout = null; break;
        }


    }

    /**
     * Number of checked boxes in the option; optionValue uses it as the multiplier for
     * SumHighestValueByQuantity.
     */
    private int countChecked(FormField XMLOption){

        CheckBox checkBox;
        int count = 0;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewCBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int ids = viewIds.get(viewCBId);
            checkBox = findViewById(ids);
            if(checkBox.isChecked()){
                count++;
            }
        }

        return count;

    }

    /**
     * Sum of getValue() over the checked boxes.
     */
    private Double sumCheckedPrice(FormField XMLOption){

        CheckBox checkBox;
        Double price = 0d;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewCBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int ids = viewIds.get(viewCBId);
            checkBox = findViewById(ids);
            if(checkBox.isChecked()){
                price = price + XMLCarrot.getValue();
            }
        }

        return price;

    }

    private String resString(int rId){
        return getContext().getResources().getString(rId);
    }

    /**
     * Copies the check box states into item.selected (1 or 0) and checks the count against the
     * option's bounds, where maxValue acts as the minimum and sortOrder as the maximum. Example:
     * with maxValue 1 and sortOrder 2, nothing checked stores a minimum error under
     * Option<order>Error, while one or two checked boxes clear it.
     */
    private void validateCheckBox(FormField XMLOption){

        CheckBox checkBox;
        int selected = 0;

        String errorEntity = "Option" + XMLOption.order + "Error";

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewRBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int ids = viewIds.get(viewRBId);
            checkBox = findViewById(ids);
            if(checkBox.isChecked()){
                XMLCarrot.selected = 1;
                selected++;
            } else {
                XMLCarrot.selected = 0;
            }
        }

        // The message prints sortOrder as Max and maxValue as Min, matching how they are compared
        // here.
        if(selected < XMLOption.maxValue){
            putError(errorEntity, optionLabel(XMLOption) + resString(R.string.error_option_min) + " Max = " + XMLOption.sortOrder + " Min = " + XMLOption.maxValue);
        }
        else if(selected > XMLOption.sortOrder){
            putError(errorEntity, optionLabel(XMLOption) + resString(R.string.error_option_max) + " Max = " + XMLOption.sortOrder + " Min = " + XMLOption.maxValue);
        }
        else{
            removeError(errorEntity);
        }

    }

    /**
     * Resets every item's selected to 0 and marks only the spinner's current position with 1, so
     * the result records exactly one choice. This validator never adds an error.
     */
    private void validateComboBox(FormField XMLOption){

        Spinner XMLSpinner;

        for(MenuItem menuItem: XMLOption.items){
            menuItem.selected = 0;
        }

        /*mark only the element selected in the spinner*/
        int viewSId = viewIds.get("Option" + XMLOption.order + "ComboBox");
        XMLSpinner = findViewById(viewSId);
        // The position indexes items directly because addComboBox filled the adapter in items
        // order.
        int selected = XMLSpinner.getSelectedItemPosition();
        XMLOption.items.get(selected).selected = 1;

    }

    /**
     * Copies each counter's displayed count into item.selected and checks the option total against
     * the same bounds as the check boxes. With maxValue 2, sortOrder 4 and counts 1 and 0, the
     * total of 1 raises the minimum error.
     */
    private void validateCounter(FormField XMLOption){

        TextView counterTextView;
        int amount = 0;

        String key = "Option" + XMLOption.order + "Error";

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewRBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int id = viewIds.get(viewRBId);
            counterTextView = findViewById(id);
            int selected = Integer.parseInt(counterTextView.getText().toString());
            XMLCarrot.selected = selected;
            amount = amount + selected;
        }

        if(amount < XMLOption.maxValue){
            putError(key, optionLabel(XMLOption) + resString(R.string.error_option_min) + " Max = " + XMLOption.sortOrder + " Min = " + XMLOption.maxValue);
        }
        else if(amount > XMLOption.sortOrder){
            putError(key, optionLabel(XMLOption) + resString(R.string.error_option_max) + " Max = " + XMLOption.sortOrder + " Min = " + XMLOption.maxValue);
        }
        else{
            removeError(key);
        }
        
    }

    /**
     * Builds the result: a clone of the product, or the product itself if cloning is refused,
     * carrying the observation text and the current total. It then runs the validator for each
     * option's widget type and checks a typed quantity. Validators record errors in the shared map
     * rather than returning them, so submit decides afterwards whether to deliver.
     */
    private SaleTicket collectProduct(){
        
        SaleTicket response;
        
        try {
            response = (SaleTicket) product.clone();
        } catch (CloneNotSupportedException e) {
            response = product;
        }

        // Read even when the observation row is hidden, in which case it is whatever the field
        // holds.
        response.note = observationEdit.getText().toString();
        // Recomputed here so the returned total matches the current widgets.
        response.total = updateTotal();

        // Validation writes item.selected on response.items; the view keys come from order and
        // index, so they find the same views the product's own items were built with.
        for(FormField XMLOption: response.items){
            
            switch (XMLOption.widgetType){
                case CheckBox: validateCheckBox(XMLOption); break;
                case ComboBox: validateComboBox(XMLOption); break;
                case Counter: validateCounter(XMLOption); break;
                case RadioButton: validateRadio(XMLOption); break;
                default: break;
            }
            
        }

        // Written through product rather than through response.
        product.summary.value = quantity;

        // Only the edit box form puts an EditText as the first child, so the spinner and counter
        // forms skip this check.
        View view = dialogView.findViewById(R.id.ProductXMLQuantity);

        if(view instanceof ViewGroup){

            ViewGroup viewGroup = (ViewGroup) view;
            View child = viewGroup.getChildAt(0);

            if(child instanceof EditText) {

                // The range check reads high as the floor and low as the ceiling, as setupQuantity
                // does. With high 1 and low 10, "2,5" is accepted once the comma becomes a dot,
                // and 12 is rejected.
                double priceCeiling = product.summary.style.high;
                double priceFloor = product.summary.style.low;
                String editTextValue = ((EditText) child).getText().toString();

                if(!editTextValue.isEmpty()){

                    try {

                        double convertedValue = Double.parseDouble(editTextValue.replace(",", "."));

                        if(convertedValue >= priceCeiling && convertedValue <= priceFloor){
                            removeError("EditBoxQuantity");
                        } else{
                            putError("EditBoxQuantity", prefixLabel("Quantidade:") + resString(R.string.error_quantity_value_over_limits) + " Max: " + product.summary.style.low + " | Min: " + product.summary.style.high);                        }

                    } catch(NumberFormatException e){
                        putError("EditBoxQuantity", prefixLabel("Quantidade:") + resString(R.string.error_quantity_value_invalid));
                    }

                } else{
                    putError("EditBoxQuantity", prefixLabel("Quantidade:") + resString(R.string.error_quantity_required));
                }
            }

        }

        return response;

    }

    /**
     * Copies each radio button's checked state into item.selected. No error is added here, since a
     * click through bindRadioGroup leaves exactly one button checked.
     */
    private void validateRadio(FormField XMLOption){

        RadioButton radioButton;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewRBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int ids = viewIds.get(viewRBId);
            radioButton = findViewById(ids);
            if(radioButton.isChecked()){
                XMLCarrot.selected = 1;
            } else {
                XMLCarrot.selected = 0;
            }
        }

    }

    /**
     * Price of a check box option under its own valueSource. SelectedValue, SumAllQuantities and
     * any other source sum the checked values, HighestValue takes their maximum, and
     * SumHighestValueByQuantity multiplies the count by the maximum. Checked values 2 and 5 give
     * 7, 5 and 10 respectively.
     */
    private Double optionValue(FormField XMLOption){

        Double value = 0d;

        switch(XMLOption.valueSource){

            case SelectedValue: value = sumCheckedPrice(XMLOption);break;
            case SumHighestValueByQuantity: value = countChecked(XMLOption) * maxCheckedPrice(XMLOption); break;
            case HighestValue: value = maxCheckedPrice(XMLOption); break;
            case SumAllQuantities: value = sumCheckedPrice(XMLOption); break;
            default: value = sumCheckedPrice(XMLOption); break;
            
        }

        return value;

    }

    /**
     * Value of the item at the spinner's position; positions line up with items because
     * addComboBox built the adapter in the same order.
     */
    private Double comboBoxValue(FormField XMLOption){

        Spinner XMLSpinner;

        /*attempt to find the id of the spinner associated with current MenuOption*/
        String key = "Option" + XMLOption.order + "ComboBox";
        int value = viewIds.get(key);
        XMLSpinner = findViewById(value);
        /*find which of the MenuItems was selected by the operator*/
        int selected = XMLSpinner.getSelectedItemPosition();

        /*return the value of the selected option*/
        return XMLOption.items.get(selected).value;

    }

    /**
     * Reads each counter's displayed count into a list parallel to the item prices and passes both
     * lists to computeCounterTotal; index k in both lists is the same item.
     */
    private Double counterValue(FormField XMLOption){

        TextView counterTextView;

        ArrayList<Double> XMLCarrotPriceList = new ArrayList<>();
        ArrayList<Integer> XMLCarrotSelectedList = new ArrayList<>();

        Double value = 0d;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewRBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int id = viewIds.get(viewRBId);
            counterTextView = findViewById(id);
            int selected = Integer.parseInt(counterTextView.getText().toString());
            XMLCarrotSelectedList.add(selected);
            XMLCarrotPriceList.add(XMLCarrot.getValue());
        }

        value = computeCounterTotal(XMLOption, XMLCarrotPriceList, XMLCarrotSelectedList);

        return value;

    }

    /**
     * Combines counter counts and prices under the option's valueSource. Take prices 3 and 5 with
     * counts 2 and 1. SelectedValue adds each non-zero counter's price once (8).
     * SumHighestValueByQuantity multiplies the total count by the highest counted price (3 × 5 =
     * 15). HighestValue returns 5, and SumAllQuantities adds price times count (6 + 5 = 11). Any
     * other source yields 0.
     */
    private Double computeCounterTotal(FormField XMLOption, ArrayList<Double> XMLCarrotPriceList, ArrayList<Integer> XMLCarrotSelectedList){

        Double value = 0d;
        int index = 0;

        switch(XMLOption.valueSource){

            case SelectedValue:

                // index advances alongside the enhanced for so the count it reads stays aligned
                // with the price.
                for(Double XMLCarrotPrice: XMLCarrotPriceList){
                    if(XMLCarrotSelectedList.get(index) != 0){
                        value = value + XMLCarrotPrice;
                    }
                    index++;
                }

                break;

            case SumHighestValueByQuantity:

                Double valueMax = 0d;
                int count = 0;

                for (; index < XMLCarrotPriceList.size(); index++) {

                    Double XMLCarrotPrice = XMLCarrotPriceList.get(index);
                    int selected = XMLCarrotSelectedList.get(index);

                    count = count + selected;

                    // Only counters above zero can set the maximum, so an unused expensive item
                    // does not raise the price.
                    if(XMLCarrotPrice > valueMax && selected != 0){ valueMax = XMLCarrotPrice; }

                }

                value = count * valueMax;

                break;
            case HighestValue:

                // valueMax is the variable declared in the previous case, which shares the
                // switch's scope; it is assigned here because that case's initializer does not run
                // on this path.
                valueMax = 0d;

                for(Double XMLCarrotPrice: XMLCarrotPriceList){

                    int selected = XMLCarrotSelectedList.get(index);

                    if(XMLCarrotPrice > valueMax && selected != 0){ valueMax = XMLCarrotPrice; }
                    index++;

                }

                value = valueMax;

                break;

            case SumAllQuantities:

                for (; index < XMLCarrotPriceList.size(); index++) {

                    Double XMLCarrotPrice = XMLCarrotPriceList.get(index);
                    int selected = XMLCarrotSelectedList.get(index);

                    value = value + (XMLCarrotPrice * selected);

                }

                break;

            default:
                break;
        }

        return value;

    }

    /**
     * Sum of the values of the checked radio buttons; with one button checked this is just that
     * item's value.
     */
    private Double radioValue(FormField XMLOption){

        RadioButton radioButton;
        Double value = 0d;

        for(MenuItem XMLCarrot: XMLOption.items){
            String viewRBId = "Option" + XMLOption.order + "Element" + XMLCarrot.index;
            int id = viewIds.get(viewRBId);
            radioButton = findViewById(id);
            if(radioButton.isChecked()){
                value = value + XMLCarrot.getValue();
            }
        }

        return value;

    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * On each edit, a parsable value inside [style.high, style.low] becomes the quantity, while an
     * out-of-range or unparsable value sets quantity to 1 and shows an error on the field. Empty
     * text leaves quantity unchanged until focus leaves, when it also falls back to 1. Every path
     * that changes quantity recomputes the total.
     */
    private void watchQuantityEdit(EditText editText){

        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {

                double priceCeiling = product.summary.style.high;
                double priceFloor = product.summary.style.low;

                if(!editText.getText().toString().isEmpty()) {

                    try {

                        // Accepts a comma as the decimal separator, so "1,5" parses as 1.5.
                        double convertedValue = Double.parseDouble(editText.getText().toString().replace(",", "."));

                        if(convertedValue >= priceCeiling && convertedValue <= priceFloor){
                            quantity = Double.valueOf(convertedValue);
                            updateTotal();
                        } else{
                            // Falls back to 1 rather than to the lower bound, so the shown price
                            // uses 1 while the field is invalid.
                            quantity = Double.valueOf(1);
                            editText.setError(resString(R.string.error_quantity_value_over_limits) + " Max: " + product.summary.style.low + " | Min: " + product.summary.style.high);
                            updateTotal();
                        }

                    } catch(NumberFormatException e){
                        quantity = Double.valueOf(1);
                        editText.setError(resString(R.string.error_quantity_value_invalid));
                        updateTotal();
                    }

                }

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    editText.clearFocus();
                    hideKeyboard(view);
                    if(editText.getText().toString().isEmpty()){
                        quantity = Double.valueOf(1);
                        // Sets the error on quantityEdit, the same field, since setupQuantity
                        // passes quantityEdit in.
                        quantityEdit.setError(resString(R.string.error_quantity_required) + " Max: " + product.summary.style.low + " | Min: " + product.summary.style.high);
                        updateTotal();
                    }
                }
            }
        });

    }

    /**
     * Steps the quantity counter by one within [style.high, style.low]. With bounds 1 and 5, minus
     * does nothing at 1 and plus does nothing at 5. quantity and the total change only when the
     * step is accepted.
     */
    private void bindCounterButtons(Button minusButton, Button plusButton, TextView amountTextView){

        minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int count = Integer.parseInt(amountTextView.getText().toString());
                    double priceCeiling = product.summary.style.high;

                    count--;

                    if(count >= priceCeiling){
                        amountTextView.setText(String.valueOf(count));
                        quantity = Double.valueOf(count);
                        updateTotal();
                    }

                }
            });

        plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int count = Integer.parseInt(amountTextView.getText().toString());
                    double priceFloor = product.summary.style.low;

                    count++;

                    if(count <= priceFloor){
                        amountTextView.setText(String.valueOf(count));
                        quantity = Double.valueOf(count);
                        updateTotal();
                    }

                }
            });

    }

    /**
     * Joins all pending messages into one bulleted text with colons removed and shows it through
     * ViewUtils.showTimedMessage, passing 5 as its duration argument. HashMap order is
     * unspecified, so the bullets may not follow the options' order.
     */
    private void showErrors(){

        String error ="";

        for(String key: errors.keySet()){
            error = error + "\u2022 " + errors.get(key).replace(":", "") + "\n\n";
        }

        ViewUtils.showTimedMessage(getContext(), error, 5);

    }

    /**
     * Converts the chosen string back to a number for quantity, falling back to 1 if that fails,
     * then recomputes the total.
     */
    private void watchQuantitySpinner(Spinner spinner){

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                try{

                    String selection = (String) spinner.getSelectedItem().toString();
                    quantity = Double.valueOf(selection);

                } catch(Exception e){
                    quantity = Double.valueOf(1);
                }

                updateTotal();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

    }

    /**
     * The click listener runs after the box has toggled, so isChecked already reports the new
     * state. Checking is undone when it would push the option's count above sortOrder, and
     * unchecking is undone if the count would drop below 0. For example, with sortOrder 2 and two
     * boxes checked, clicking a third box unchecks it again. The count in checkBoxAmounts changes
     * only when the click is kept.
     */
    private void bindCheckBox(CheckBox checkBox, FormField XMLOption, String key){

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int amount = checkBoxAmounts.get(key);
                int max = XMLOption.sortOrder;
                int min = 0;
                int delta = checkBox.isChecked() ? 1 : -1;
                amount = amount + delta;
                if(delta == -1){
                    if(amount >= min ){
                        checkBoxAmounts.remove(key);
                        checkBoxAmounts.put(key, amount);
                    } else {
                        // An uncheck that would make the recorded count negative is reversed by
                        // checking the box again.
                        checkBox.setChecked(true);
                    }
                } else if(amount <= max){
                    checkBoxAmounts.remove(key);
                    checkBoxAmounts.put(key, amount);
                } else {
                    checkBox.setChecked(false);
                }
                updateTotal();
            }
        });

    }

    /**
     * Stores or replaces the message for key, so each key holds only its latest message.
     */
    private void putError(String key, String message){

        if(errors.containsKey(key)){
            errors.remove(key);
            errors.put(key, message);
        } else{
            errors.put(key, message);
        }

    }

    /**
     * A change in a combo box option only needs a new total; the value itself is read back from
     * the spinner in comboBoxValue.
     */
    private void bindComboBox(Spinner spinner){

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

    }

    /**
     * Makes the buttons mutually exclusive by unchecking all of them and checking the clicked one,
     * because they live in separate column layouts where Android's own radio grouping does not
     * apply.
     */
    private void bindRadioGroup(RadioButton[] radioButtons){

        for(int i = 0; i < radioButtons.length; i++){

            final int index = i;

            radioButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    for(int j = 0; j < radioButtons.length; j++){
                        radioButtons[j].setChecked(false);
                    }

                    radioButtons[index].setChecked(true);

                    updateTotal();

                }
            });
        }

    }

    /**
     * Styles the header from the first dialog setting whose context label is
     * "EditXmlOptionsDialog", using its header text and font size, with the product code as the
     * fallback title. Next it shows the picture and the base price. Last, it creates the lookup
     * maps and sets quantity to 1; addOptions relies on those maps, so this method must run before
     * it.
     */
    private void setupTitleAndPrice(){

        //look up the custom settings of the options dialog
        String title = "";
        int titleSize = 0;

        for(int i = 0; i < params.getDialogs().size(); i++){

            if(params.getDialogs().get(i).getContextLabel().equals("EditXmlOptionsDialog")){

                if(params.getDialogs().get(i).getHeaderText() != null){
                    title = params.getDialogs().get(i).getHeaderText();
                }

                if(params.getDialogs().get(i).getFontSize() > 0){
                    titleSize = params.getDialogs().get(i).getFontSize();
                }

                // Stops at the first match, so later entries with the same label are ignored.
                break;

            }

        }

        //fall back to the product's code when no custom title was set
        if(title == null || title.isEmpty()){
            title = product.code;
        }

        float titleFontSize = params.getLayout().getDialogHeaderFontSize();

        //default title font size
        if(titleFontSize == 0){
            titleFontSize = 20;
        }

        //title font size converted to pixels
        int customTextViewFontSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                titleFontSize,
                getContext().getResources().getDisplayMetrics());


        //text size for the item name and price views
        if(titleSize == 0) {
            titleSize = params.getLayout().getDialogFontSize();
        }

        // The text size falls back from the screen setting to the layout's text size, then to 14
        // sp.
        if(titleSize == 0){
            titleSize = 14;
        }

        //background color of the title and price views
        String textColorHex = params.getLayout().getDialogHeaderColor();

        TextView productTitleTextView = dialogView.findViewById(R.id.ProductXMLTitle);

        // When the layout has ProductXMLTitle, it gets the full header style; otherwise tvItemName
        // receives the title at titleSize.
        if(productTitleTextView != null) {

            //title text uses the primary color
            int rID = R.color.colorPrimary;
            productTitleTextView.setTextColor(getContext().getResources().getColor(rID));

            if (textColorHex != null && !textColorHex.isEmpty()) {
                try {

                    // mutate() gives this view its own drawable state, so recoloring the title
                    // background does not affect other users of the same resource.
                    LayerDrawable b = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.custom_title_border).mutate();
                    GradientDrawable shape = (GradientDrawable) b.findDrawableByLayerId(R.id.title_background);
                    shape.setColor(Color.parseColor(textColorHex));
                    productTitleTextView.setBackground(b);

                } catch (Exception e) {
                    // An unparsable color or an unexpected drawable type falls back to the plain
                    // border.
                    productTitleTextView.setBackground(getContext().getResources().getDrawable(R.drawable.custom_title_border));
                }
            } else {
                productTitleTextView.setBackground(getContext().getResources().getDrawable(R.drawable.custom_title_border));
            }

            productTitleTextView.setPadding(10, -5, 0, 0);
            productTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            productTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
            productTitleTextView.setHeight(customTextViewFontSize * 2);
            productTitleTextView.setTypeface(Typeface.create(productTitleTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            productTitleTextView.invalidate();
            productTitleTextView.setText(title);

        } else {

            TextView itemNameTextView = dialogView.findViewById(R.id.tvItemName);
            if (itemNameTextView != null) {
                itemNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
                itemNameTextView.setText(title);
            }

        }

        ImageView pictureImageView = dialogView.findViewById(R.id.ivItem);
        // Null and empty byte arrays are both skipped.
        if(pictureImageView != null && image != null){
            if(image.length > 0){
                // decodeByteArray returns null for bytes it cannot decode, which leaves the image
                // view empty.
                Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
                pictureImageView.setImageBitmap(picture);
            }
        }

        String label = getContext().getResources().getString(R.string.product_xml_value_real);

        // Kept in the field because updateTotal rewrites its text on every change.
        priceView = dialogView.findViewById(R.id.ProductXMLValue);
        if(priceView != null){

            //price text uses the primary color
            int rID = R.color.colorPrimary;
            priceView.setTextColor(getContext().getResources().getColor(rID));

            if (textColorHex != null && !textColorHex.isEmpty()) {
                try {

                    LayerDrawable b = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.custom_title_border).mutate();
                    GradientDrawable shape = (GradientDrawable) b.findDrawableByLayerId(R.id.title_background);
                    shape.setColor(Color.parseColor(textColorHex));
                    priceView.setBackground(b);

                } catch (Exception e) {
                    priceView.setBackground(getContext().getResources().getDrawable(R.drawable.custom_title_border));
                }
            } else {
                priceView.setBackground(getContext().getResources().getDrawable(R.drawable.custom_title_border));
            }

            priceView.setPadding(0, -5, 10, 0);
            priceView.setGravity(Gravity.CENTER_VERTICAL);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
            priceView.setHeight(customTextViewFontSize * 2);
            priceView.setTypeface(Typeface.create(productTitleTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            priceView.invalidate();
            // Shows the raw subtotal with Double.toString, so 12.5 reads 12.5 until updateTotal
            // formats it as 12.50 at the end of onCreate.
            priceView.setText(label + Double.toString(product.subtotal));

        } else {

            priceView = dialogView.findViewById(R.id.tvItemPriceInfo);
            if (priceView != null) {
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
                priceView.setText(label + Double.toString(product.subtotal));
            }

        }

        // Created here rather than in the constructor; addOptions and every handler depend on
        // these maps existing.
        viewIds = new HashMap<>();
        extraIds = new HashMap<>();
        counterAmounts = new HashMap<>();
        checkBoxAmounts = new HashMap<>();
        errors = new HashMap<>();
        quantity = Double.valueOf("1");

    }

    /**
     * If no item was preselected, the first button is checked so the option starts with a choice.
     */
    private void ensureRadioChecked(RadioButton[] radioButtons){

        Boolean checked = false;

        for(int i = 0; i < radioButtons.length; i++){
            if(radioButtons[i].isChecked()){
                checked = true;
            }
        }


        if(!checked){
            radioButtons[0].setChecked(true);
        }

    }

    /**
     * Removing a key that is not present changes nothing.
     */
    private void removeError(String key){

        if(errors.containsKey(key)){
            errors.remove(key);
        }

    }

    /**
     * Lays out a check box option in three columns, with item i in column i % 3. It registers each
     * box's id and stores how many boxes start checked in checkBoxAmounts.
     */
    private void addCheckBoxPortrait(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_checkbox, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLCheckBoxTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();
        CheckBox[] checkBoxes = new CheckBox[itemAmount];

        LinearLayout radioGroup1 = optionView.findViewById(R.id.optionXMLCheckBoxLL1);
        LinearLayout radioGroup2 = optionView.findViewById(R.id.optionXMLCheckBoxLL2);
        LinearLayout radioGroup3 = optionView.findViewById(R.id.optionXMLCheckBoxLL3);

        String id = "Option" + XMLOption.order + "CheckBoxAmount";
        int amount = 0;

        int index1 = 0;
        int index2 = 1;
        int index3 = 2;

        for (int i = 0; i < itemAmount; i++) {

            checkBoxes[i] = new CheckBox(getContext());
            checkBoxes[i].setText(XMLOption.items.get(i).getName());
            int viewId = checkBoxes[i].generateViewId();
            checkBoxes[i].setId(viewId);
            // Binding before the preselection is harmless because setChecked does not fire the
            // click listener; preselected boxes are counted at the bottom of the loop instead.
            bindCheckBox(checkBoxes[i], XMLOption, id);

            //pre-check the elements marked as selected
            if(XMLOption.items.get(i).getSelected() > 0) {
                checkBoxes[i].setChecked(true);
            }

            //register the view id of each element for later lookup
            String key = "Option" + XMLOption.order + "Element" + XMLOption.items.get(i).index;
            viewIds.put(key, viewId);

            if (i == index1) {
                radioGroup1.addView(checkBoxes[i]);
            } else if (i == index2) {
                radioGroup2.addView(checkBoxes[i]);
            } else if (i == index3) {
                radioGroup3.addView(checkBoxes[i]);
                index1 = index1 + 3;
                index2 = index2 + 3;
                index3 = index3 + 3;
            }

            if(checkBoxes[i].isChecked()){ amount++;}

        }

        checkBoxAmounts.put(id, amount);
        optionLayout.addView(optionView);

    }

    /**
     * Five-column variant of addCheckBoxPortrait, with item i in column i % 5 and the starting
     * checked count stored the same way.
     */
    private void addCheckBoxLandscape(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_checkbox, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLCheckBoxTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();
        CheckBox[] checkBoxes = new CheckBox[itemAmount];
        LinearLayout optionXMLCheckBoxLinearLayout = optionView.findViewById(R.id.optionXMLCheckBoxLinearLayout);
        LinearLayout radioGroup1 = optionView.findViewById(R.id.optionXMLCheckBoxLL1);
        LinearLayout radioGroup2 = optionView.findViewById(R.id.optionXMLCheckBoxLL2);
        LinearLayout radioGroup3 = optionView.findViewById(R.id.optionXMLCheckBoxLL3);
        LinearLayout radioGroup4 = optionView.findViewById(R.id.optionXMLCheckBoxLL4);
        LinearLayout radioGroup5 = optionView.findViewById(R.id.optionXMLCheckBoxLL5);

        String id = "Option" + XMLOption.order + "CheckBoxAmount";
        int amount = 0;

        int index1 = 0;
        int index2 = 1;
        int index3 = 2;
        int index4 = 3;
        int index5 = 4;

        for (int i = 0; i < itemAmount; i++) {

            checkBoxes[i] = new CheckBox(getContext());
            checkBoxes[i].setText(XMLOption.items.get(i).getName());
            int viewId = checkBoxes[i].generateViewId();
            checkBoxes[i].setId(viewId);
            bindCheckBox(checkBoxes[i], XMLOption, id);

            //pre-check the elements marked as selected
            if(XMLOption.items.get(i).getSelected() > 0) {
                checkBoxes[i].setChecked(true);
            }

            //register the view id of each element for later lookup
            String key = "Option" + XMLOption.order + "Element" + XMLOption.items.get(i).index;
            viewIds.put(key, viewId);

            if (i == index1) {
                radioGroup1.addView(checkBoxes[i]);
            } else if (i == index2) {
                radioGroup2.addView(checkBoxes[i]);
            } else if (i == index3) {
                radioGroup3.addView(checkBoxes[i]);
            } else if (i == index4) {
                radioGroup4.addView(checkBoxes[i]);
            } else if (i == index5) {
                radioGroup5.addView(checkBoxes[i]);
                index1 = index1 + 5;
                index2 = index2 + 5;
                index3 = index3 + 5;
                index4 = index4 + 5;
                index5 = index5 + 5;
            }

            if(checkBoxes[i].isChecked()){ amount++;}

        }

        checkBoxAmounts.put(id, amount);
        optionLayout.addView(optionView);

    }

    /**
     * Fills a spinner with the item names in items order and selects the last item marked
     * selected, or the first when none is. The spinner's generated id is stored under
     * Option<order>ComboBox for comboBoxValue and validateComboBox.
     */
    private void addComboBox(FormField XMLOption) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_combobox, optionLayout, false);
        optionLayout.setVisibility(View.VISIBLE);

        TextView optionGroupTitleTextView = optionView.findViewById(R.id.optionXMLComboBoxTitle);
        optionGroupTitleTextView.setText(XMLOption.name);

        int itemAmount = XMLOption.items.size();
        Spinner spinner = optionView.findViewById(R.id.optionXMLComboBoxSpinner);
        String[] elements = new String[itemAmount];
        spinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_transparent));

        int defaultIndex = 0;
        for (int i = 0; i < itemAmount; i++) {

            elements[i] = XMLOption.items.get(i).getName();

            if(XMLOption.items.get(i).getSelected() > 0) {
                defaultIndex = i;
            }

        }

        spinner.setAdapter(new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, elements));
        // The selection is set before bindComboBox attaches the listener.
        spinner.setSelection(defaultIndex);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        int viewId = spinner.generateViewId();
        spinner.setId(viewId);

        bindComboBox(spinner);

        String key = "Option" + XMLOption.order + "ComboBox";
        viewIds.put(key, viewId);
        optionLayout.addView(optionView);

    }

    public void setListener(PosScreenListener listener) {
        this.listener = listener;
    }

    public void setProduct(SaleTicket product) {
        this.product = product;
    }

    public void setImage(byte[] image){
        this.image = image;
    }

    /**
     * Delivers the product only when collectProduct left no errors; otherwise the dialog stays
     * open and shows them. Each validator clears its own key on success, so a later submit after
     * corrections can pass.
     */
    public void submit(){

        SaleTicket response = collectProduct();

        if(!errors.isEmpty()){
            showErrors();
        } else {
            listener.onResponse(response);
            dismiss();
        }

    }

    /**
     * The order matters. setupTitleAndPrice creates the maps that addOptions fills, and
     * setupQuantity overrides the default quantity. updateTotal comes after dialogBase.addView
     * because its helpers find option views through the dialog's window, which contains dialogView
     * only once it is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_xml_dialog_base);
        inflateDialog();
        setupObservation();
        setupTitleAndPrice();
        addOptions();
        setupQuantity();
        dialogBase.addView(dialogView);
        updateTotal();
    }

    /**
     * Ends without a result, telling the listener through onFinished instead of onResponse.
     */
    public void cancelSelection() {
        listener.onFinished();
        dismiss();
    }

}
