package app.pos.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.torvelio.pdvdroid.R;
import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;

public class SaleFragment extends Fragment {

    private ProgressOverlay errorHandler;
    private int selectedItemIndex;
    private TextView labelStatus;

    private ListView listItem;

    private LinearLayout linearLayoutClientSearch;
    private LinearLayout linearInfoBottomWindow;
    private LinearLayout llActions;
    private EditText txtQuantity;
    private EditText txtUnitPrice;
    private EditText txtBalance;
    Thread t;

    private Button checkoutButton;
    private boolean closeAfterReturn;
    private int currentMode;

/**
 * Opens the edit dialog when none is showing. Otherwise it validates and saves the item at
 * selectedItemIndex, and throws when validation fails.
 */
private void editItem(final AlertDialog d) throws Exception{
    if(d == null || !d.isShowing()){
        editItemDialog();
    } else {
        String quantity = txtQuantity.getText().toString();
        String unitPrice = txtUnitPrice.getText().toString();
        String totalPrice = labelStatus.getText().toString();
        String balance = txtBalance.getText().toString();

        // Both fields are checked before either error is acted on, so every empty field shows its
        // error at once. When both are empty, focus goes to the unit price field because it is
        // checked last.
        View focusView = null;
        boolean cancel = false;

        // Check for a valid quantity field.
        if (TextUtils.isEmpty(quantity)) {
            txtQuantity.setError(V(R.string.error_field_required));
            focusView = txtQuantity;
            cancel = true;
        }

        // Check for a valid unit price field.
        if (TextUtils.isEmpty(unitPrice)) {
            txtUnitPrice.setError(V(R.string.error_field_required));
            focusView = txtUnitPrice;
            cancel = true;
        }

        if (cancel) {
            // There was an error;
            focusView.requestFocus();
            // Throwing here skips the save and the dismiss below, so the dialog stays open with
            // the field errors showing.
            throw new Exception();
        }

        // A comma is turned into a dot so that both "2,5" and "2.5" parse as 2.5. Text that is
        // still not numeric makes Double.parseDouble throw NumberFormatException, which also skips
        // the save and the dismiss.
        PosSession.getInstance(n()).getSale()
                .getTaxes().get(selectedItemIndex).setQuantity(Double.parseDouble(quantity.replace(",", ".")));
        PosSession.getInstance(n()).getSale()
                .getTaxes().get(selectedItemIndex).setUnitPrice(Double.parseDouble(unitPrice.replace(",", ".")));
        // The total is taken from the status label, not from a text field, so it is whatever that
        // label shows at this moment.
        PosSession.getInstance(n()).getSale()
                .getTaxes().get(selectedItemIndex).setTotalPrice(Double.parseDouble(totalPrice.replace(",", ".")));
        // The balance field is stored as the item's discount.
        PosSession.getInstance(n()).getSale()
                .getTaxes().get(selectedItemIndex).setDiscount(Double.parseDouble(balance.replace(",", ".")));

        //Save the edited sale and refresh the order display
        PaymentProcessor.getInstance(n()).saveCurrentSale();
        // The sale is saved before the display is refreshed, so the refresh reads the stored
        // values. The dialog is only dismissed after both steps succeed.
        newOrderDisplay();

        d.dismiss();
    }
}

    /**
     * Shared by every SaleFragment instance. It must be assigned before buildButtons runs, because
     * every button and style lookup below goes through it.
     */
    static ReceiptData settings;

    /**
     * Build the buttons on MainWindow screen to be used
     *
     * @param rootView
     *            the current screen view used
     */
    private void buildButtons(View rootView) {

        // Rows are appended to this container. The stacking search further down only looks at rows
        // already attached here, never at the row still being built.
        final LinearLayout llButtons = (LinearLayout) rootView
                .findViewById(R.id.llMainWindowButtons);
        LinearLayout rowsLayout;
        LinearLayout columnsLayout;
        Button button;
        ImageButton iButton;
        TextView tButton;
        TextView tIconButton;
        TextView tImageButton;
        Typeface fontRegular;
        Typeface fontSolid;
        Typeface fontBrands;
        ButtonStyle style;
        String padding = "";
        String textPadding = "";
        int textSize = 0;
        int radius = 0;
        int width = 0;
        int height = 0;
        int stroke = 0;
        String borderColor = "";
        String textColor = "";
        int iconSize = 0;
        int rows = 1;
        int count = 0;

        // Holds the indices of buttons that are already placed. Each row pass walks the full
        // button list again and skips these, so a button that did not fit on one row is retried on
        // the next.
        List<Integer> exceptions = new ArrayList<>();
        // Keyed by column position within a row, starting at 0. Despite the name, each entry holds
        // the summed heights of the buttons stacked in that column position.
        Map<Integer, Integer>  widthRows = new HashMap<>();
        // Keyed by row pass index. Each entry holds the tallest button height placed in that row.
        Map<Integer, Integer>  higthRows = new HashMap<>();

        fontRegular = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        fontSolid = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        fontBrands = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");


        Display display = n().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so both the width used for row breaking and the
        // height used for the list below cover the whole display.
        display.getRealMetrics(displayMetrics);
        int width_pixel = displayMetrics.widthPixels;
        int width_dp = ViewUtils.dpOffset(n(), width_pixel);

        // Sums the style width of each MainWindow button, using the first style whose id matches.
        // Buttons with no matching style add 0.
        int buttonsWidth = 0;
        for (int i = 0; i < SaleFragment.settings.getButtons().size(); i++) {
            if (SaleFragment.settings.getButtons().get(i).getWindow().equals("MainWindow")) {
                int styleId = SaleFragment.settings.getButtons().get(i).getStyleId();
                for (int a = 0; a < SaleFragment.settings.getCustomer().getExtra().size(); a++) {
                    if (styleId == SaleFragment.settings.getCustomer().getExtra()
                            .get(a).getStyleId()) {
                        buttonsWidth += SaleFragment.settings.getCustomer()
                                .getExtra().get(a).getWidth();
                        break;
                    }
                }
            }
        }

        // Number of rows needed to fit all button widths across the screen. For example, a total
        // of 1000 on a 400-wide screen gives ceil(2.5) = 3 rows.
        rows = (int)Math.ceil(((float)buttonsWidth) /  (float)width_dp);
        // With no MainWindow buttons the total is 0, and the loop still runs one row pass.
        if(rows == 0) rows = 1;

        for (int i = 0; i < rows; i++) {
            // Create a new row to add to the table.
            rowsLayout = new LinearLayout(n());
            rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            rowsLayout.setOrientation(LinearLayout.HORIZONTAL);
            int width_row = 0;
            int sequence = 0;
            boolean rowHasColumns = false;

            for (int j = 0; j < SaleFragment.settings.getButtons().size(); j++) {
                if(!exceptions.contains(j)) {
                    boolean matchSpace = false;

                    final ButtonConfig c = SaleFragment.settings.getButtons().get(j);

                    if (c.getWindow().equals("MainWindow")) {
                        //Entries with an action and a command but without text, icon or image are not buttons
                        if (c.getAction() != null && c.getCommand() != null && c.getText() == null && c.getIconName() == null && c.getImageName() == null) {
                            continue;
                        }

                        // Create a new button to add to the row.
                        int styleId = SaleFragment.settings.getButtons().get(j)
                                .getStyleId();
                        // The style fields are declared outside the loop and reused for every
                        // button. Without this flag and the reset below, a button with no style
                        // would inherit the previous button's style.
                        boolean styleFound = false;
                        for (int a = 0; a < SaleFragment.settings
                                .getCustomer().getExtra().size(); a++) {
                            style = SaleFragment.settings.getCustomer()
                                    .getExtra().get(a);
                            if (styleId == style.getStyleId()) {
                                // A size of 0 means the style leaves it unset, so 16 sp is used
                                // instead.
                                if (style.getTextSize() != 0) {
                                    textSize = style.getTextSize();
                                } else {
                                    textSize = 16;
                                }
                                radius = style.getCornerRadius();
                                width = style.getWidth();
                                height = style.getHeight();
                                stroke = style.getStrokeWidth();

                                if (style.getBorderColor() != null && !style.getBorderColor().isEmpty()){
                                    borderColor = style.getBorderColor();
                                } else {
                                    borderColor = "#FFFFFF";
                                }

                                if (style.getTextColorHex() != null && !style.getTextColorHex().isEmpty()) {
                                    textColor = style.getTextColorHex();
                                } else {
                                    textColor = "#FFFFFF";
                                }

                                if (style.getIconSize() != 0) {
                                    iconSize = style.getIconSize();
                                } else {
                                    iconSize = 16;
                                }

                                padding = style.getPadding();
                                textPadding = style.getTextPadding();
                                styleFound = true;
                                break;
                            }
                        }

                        //No style for this button, use the defaults
                        if (!styleFound) {
                            // The defaults must match the fallbacks used in the style branch
                            // above, so that styled and unstyled buttons look the same when a
                            // style field is empty.
                            textSize = 16;
                            iconSize = 16;
                            padding = "";
                            textPadding = "";
                            radius = 0;
                            width = 0;
                            height = 0;
                            stroke = 0;
                            borderColor = "#FFFFFF";
                            textColor = "#FFFFFF";
                        }

                        if(c.getImageName() == null){
                            tIconButton = new TextView(n());
                            tButton = new TextView(n());
                            button = new Button(n());
                            button.setElevation(0);

                            //Remove the state list animation so the button keeps no elevation
                            button.setStateListAnimator(null);

                            //Remove initial padding for all Android devices
                            button.setPadding(0, 0, 0, 1);

                            //Remove the caps transformation from the button text
                            button.setTransformationMethod(null);

                            //Add an icon in the button if available
                            if(c.getIconName() != null) {
                                // The icon name is tried in the regular font, then solid, then
                                // fontastic. The typeface is switched together with each lookup,
                                // so the view ends up with the font whose glyph was found. If none
                                // matches, it ends up with fontastic.
                                String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", c.getIconName());
                                IconFonts.applyTypeface(tIconButton, fontRegular);
                                if(glyph == null || glyph.isEmpty()){
                                    glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", c.getIconName());
                                    IconFonts.applyTypeface(tIconButton, fontSolid);
                                    if(glyph == null || glyph.isEmpty()) {
                                        glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", c.getIconName());
                                        IconFonts.applyTypeface(tIconButton, fontBrands);
                                    }
                                }

                                tIconButton.setText(glyph);
                                tIconButton.setElevation(10);
                                tIconButton.setGravity(Gravity.CENTER);
                                tIconButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                                // Padding is written as "left,top", for example "4, 2". Any other
                                // number of parts is ignored. A non-numeric part makes
                                // Integer.parseInt throw.
                                if(padding != null && !padding.isEmpty() && padding.split(",").length == 2){
                                    tIconButton .setPadding(Integer.parseInt(padding.split(",")[0].trim()),
                                            Integer.parseInt(padding.split(",")[1].trim()),0,0);
                                }

                                // The colour is picked in this order: the button's own text
                                // colour, then the style's colour, then white. Any parse failure
                                // at one step falls through to the next.
                                try {
                                    tIconButton.setTextColor(Color.parseColor(c.getTextColor()));
                                } catch (Exception ce) {
                                    try{
                                        tIconButton.setTextColor(Color.parseColor(textColor));
                                    } catch (Exception txe){
                                        tIconButton.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if(c.getText()!= null) {
                                    tButton.setText(c.getText());
                                    tButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    tButton.setElevation(10);
                                    tButton.setGravity(Gravity.CENTER);

                                    if(textPadding != null && !textPadding.isEmpty() && textPadding.split(",").length == 2){
                                        tButton.setPadding(Integer.parseInt(textPadding.split(",")[0].trim()),
                                                Integer.parseInt(textPadding.split(",")[1].trim()),0,0);
                                    }

                                    try {
                                        tButton.setTextColor(Color.parseColor(c.getTextColor()));
                                    } catch (Exception ce) {
                                        try{
                                            tButton.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception txe){
                                            tButton.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            } else {
                                if(c.getText() != null) {
                                    button.setText(c.getText());
                                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                    try {
                                        button.setTextColor(Color.parseColor(c.getTextColor()));
                                    } catch (Exception ce) {
                                        try {
                                            button.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception txe) {
                                            button.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                } else {
                                    // A button with neither icon nor text becomes the checkout
                                    // button, but only when the sale has visible items. The count
                                    // guard keeps it to the first such button for each build.
                                    if(PosSession.getInstance(n()).getVisibleItems(-1).size() > 0 && count == 0) {
                                        button.setText("");
                                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                        button.setTextColor(Color.parseColor("#000000"));

                                        checkoutButton = button;

                                        //Only the first empty button becomes the checkout button
                                        count = 1;
                                    }
                                }
                            }

                            // A plain colour is set first. When the style has a radius or a
                            // stroke, it is replaced by a rounded layer. If either colour fails to
                            // parse, the button falls back to a white background.
                            try {
                                button.setBackgroundColor(Color.parseColor(c.getBackgroundColor()));

                                if (radius > 0 || stroke > 0) {
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(c.getBackgroundColor()),
                                            Color.parseColor(borderColor), radius, stroke));
                                }
                            } catch (Exception ce) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(width, height, 1.0f);
                            // Text longer than 18 characters gets a negative top margin of 8,
                            // which pulls the text up within the row.
                            if (c.getText() != null && c.getText().length() > 18) {
                                mlp.setMargins(0, -8, 0, 0);
                            }
                            button.setLayoutParams(mlp);

                            // Define action on button click.
                            bindButton(c.getWindow(), c.getCommand(), button, null);

                            //Try to stack the button under an existing column that still has free space

                            try{
                                // Looks for a column in an already attached row where this button
                                // can be stacked under the existing ones. A lookup that finds no
                                // recorded height throws on unboxing and ends up in the catch
                                // below.
                                for(int row = 0; row < llButtons.getChildCount(); row++){
                                    LinearLayout table = (LinearLayout) llButtons.getChildAt(row);
                                    int thrh = higthRows.get(row);

                                    for (int h = 0; h < table.getChildCount(); h++) {
                                        LinearLayout column = (LinearLayout) table.getChildAt(h);
                                        if (column != null) {
                                            int widthColumn = widthRows.get(h);
                                            //Check if the larger height is already defined
                                            int largeHeight = 0;
                                            // A button is stacked only when it is shorter than
                                            // that row's tallest button, and when the column's
                                            // height plus the button's height stays within the
                                            // tallest column height. For example, with column
                                            // heights {0:100, 1:50}, a 40-high button fits under
                                            // column 1 (50 + 40 <= 100) but not under column 0.
                                            for (int l = 0; l < widthRows.size(); l++) {
                                                if(widthRows.get(l) > largeHeight){
                                                   largeHeight = widthRows.get(l);
                                                }
                                            }
                                            //If is setup the button in the previous structure
                                           if (height < thrh && (height+widthColumn) <= largeHeight) {
                                              // The loop does not stop after the first match, so a
                                              // button can be moved again into a later matching
                                              // column. It is also added to exceptions once for
                                              // each match.
                                              if(c.getIconName() != null) {
                                                  FrameLayout frame = new FrameLayout(n());
                                                  frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                                  // A view may have only one parent, and addView
                                                  // throws IllegalStateException if it already has
                                                  // one. It is detached first because the same view
                                                  // may already sit in an earlier match.
                                                  if(button.getParent() != null){
                                                      ((ViewGroup) button.getParent()).removeView(button);
                                                  }
                                                  frame.addView(button);

                                                  if(tIconButton.getParent() != null){
                                                      ((ViewGroup) tIconButton.getParent()).removeView(tIconButton);
                                                  }
                                                  frame.addView(tIconButton);
                                                  if(tButton.getParent() != null){
                                                      ((ViewGroup) tButton.getParent()).removeView(tButton);
                                                  }
                                                  frame.addView(tButton);
                                                  column.addView(frame);
                                              } else {
                                                  if(button.getParent() != null){
                                                      ((ViewGroup) button.getParent()).removeView(button);
                                                  }
                                                  column.addView(button);
                                              }
                                              exceptions.add(j);
                                              matchSpace = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Only new columns count toward the row width. Reaching the screen
                            // width ends this row pass, and any button that has not been placed is
                            // retried in the next row.
                            int widthPossible = width_row + width;
                            if(widthPossible > width_dp){
                                break;
                            }

                            //If doesn't setup in previous structure add another section
                            if(!matchSpace) {
                                // When no existing column can take the button, it starts a new
                                // vertical column in the current row.
                                columnsLayout = new LinearLayout(n());
                                columnsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                columnsLayout.setOrientation(LinearLayout.VERTICAL);
                                exceptions.add(j);

                                // An icon button is layered in a FrameLayout: the background
                                // button, then the icon, then the label on top. This works because
                                // the TextViews are raised with elevation 10.
                                if(c.getIconName() != null) {
                                    FrameLayout frame = new FrameLayout(n());
                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                    if(button.getParent() != null){
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }
                                    frame.addView(button);
                                    if(tIconButton.getParent() != null){
                                        ((ViewGroup) tIconButton.getParent()).removeView(tIconButton);
                                    }
                                    frame.addView(tIconButton);
                                    if(tButton.getParent() != null){
                                        ((ViewGroup) tButton.getParent()).removeView(tButton);
                                    }
                                    frame.addView(tButton);
                                    columnsLayout.addView(frame);
                                } else {
                                    if(button.getParent() != null){
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }
                                    columnsLayout.addView(button);
                                }

                                // Add the column to the row.
                                rowsLayout.addView(columnsLayout);
                                // The sequence restarts at 0 on every row, so column k of every
                                // row adds to the same widthRows entry.
                                if(widthRows.get(sequence) != null){
                                    int currentWidth = widthRows.get(sequence);
                                    widthRows.put(sequence, currentWidth + height);
                                } else {
                                    widthRows.put(sequence, height);
                                }

                                // Only the tallest height per row is kept. This value becomes the
                                // limit for stacking into that row later and counts toward
                                // currentMode.
                                if(higthRows.get(i) != null){
                                    int currentHeight = higthRows.get(i);
                                    if(height > currentHeight){
                                        higthRows.put(i, height);
                                    }
                                } else {
                                    higthRows.put(i, height);
                                }

                                sequence += 1;
                                width_row += width;
                                rowHasColumns = true;
                            }
                        } else {
                            tImageButton = new TextView(n());
                            iButton = new ImageButton(n());

                            // Images are read from "custom/<name>.png" in the app's external files
                            // directory. When the file is missing, the button is shown with no
                            // image, only its background and text.
                            String path = n().getApplicationContext().getExternalFilesDir(null) +
                                    String.format("/custom/%s.png", c.getImageName());
                            File file = new File(path);
                            if(file.exists()) {
                                Bitmap bImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                                BitmapDrawable ob = new BitmapDrawable(this.getResources(), bImage);
                                iButton.setImageDrawable(ob);
                            }

                            //Scale the image to fit the button
                            iButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            iButton.setAdjustViewBounds(true);

                            if(c.getText() != null) {
                                tImageButton.setText(c.getText());
                                tImageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                tImageButton.setElevation(10);
                                tImageButton.setGravity(Gravity.CENTER);

                                if(textPadding != null && !textPadding.isEmpty() && textPadding.split(",").length == 2){
                                    tImageButton.setPadding(Integer.parseInt(textPadding.split(",")[0].trim()),
                                            Integer.parseInt(textPadding.split(",")[1].trim()),0,0);
                                }

                                try {
                                    tImageButton.setTextColor(Color.parseColor(c.getTextColor()));
                                } catch (Exception ce) {
                                    try{
                                        tImageButton.setTextColor(Color.parseColor(textColor));
                                    } catch (Exception txe){
                                        tImageButton.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            try {
                                iButton.setBackgroundColor(Color.parseColor(c.getBackgroundColor()));

                                if (radius > 0 || stroke > 0) {
                                    iButton.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(c.getBackgroundColor()),
                                            Color.parseColor(borderColor), radius, stroke));
                                }
                            } catch (Exception ce) {
                                iButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(width, height, 1.0f);
                            if (c.getText() != null && c.getText().length() > 18) {
                                mlp.setMargins(0, -8, 0, 0);
                            }
                            iButton.setLayoutParams(mlp);

                            // Define action on image button click.
                            bindImageButton(c.getWindow(), c.getCommand(), iButton, null);

                            // This is the same stacking rule as for plain buttons, applied to the
                            // image button and its label.
                            try{
                                for(int row = 0; row < llButtons.getChildCount(); row++){
                                    LinearLayout table = (LinearLayout) llButtons.getChildAt(row);
                                    int thrh = higthRows.get(row);

                                    for (int h = 0; h < table.getChildCount(); h++) {
                                        LinearLayout column = (LinearLayout) table.getChildAt(h);
                                        if (column != null) {
                                            int widthColumn = widthRows.get(h);
                                            //Check if the larger height is already defined
                                            int largeHeight = 0;
                                            for (int l = 0; l < widthRows.size(); l++) {
                                                if(widthRows.get(l) > largeHeight){
                                                    largeHeight = widthRows.get(l);
                                                }
                                            }
                                            //If is setup the button in the previous structure
                                            if (height < thrh && (height+widthColumn) <= largeHeight) {
                                                if(c.getIconName() != null) {
                                                    FrameLayout frame = new FrameLayout(n());
                                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                                    if(iButton.getParent() != null){
                                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                                    }
                                                    frame.addView(iButton);

                                                    if(tImageButton.getParent() != null){
                                                        ((ViewGroup) tImageButton.getParent()).removeView(tImageButton);
                                                    }
                                                    frame.addView(tImageButton);
                                                    column.addView(frame);

                                                } else {
                                                    if(iButton.getParent() != null){
                                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                                    }
                                                    column.addView(iButton);
                                                }
                                                exceptions.add(j);
                                                matchSpace = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // The same width limit as for plain buttons ends the row pass here
                            // too.
                            int widthPossible = width_row + width;
                            if(widthPossible > width_dp){
                                break;
                            }

                            //If doesn't setup in previous structure add another section
                            if(!matchSpace) {
                                columnsLayout = new LinearLayout(n());
                                columnsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                columnsLayout.setOrientation(LinearLayout.VERTICAL);
                                exceptions.add(j);

                                if(c.getIconName() != null) {
                                    FrameLayout frame = new FrameLayout(n());
                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                    if(iButton.getParent() != null){
                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                    }
                                    frame.addView(iButton);
                                    if(tImageButton.getParent() != null){
                                        ((ViewGroup) tImageButton.getParent()).removeView(tImageButton);
                                    }
                                    frame.addView(tImageButton);
                                    columnsLayout.addView(frame);
                                } else {
                                    if(iButton.getParent() != null){
                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                    }
                                    columnsLayout.addView(iButton);
                                }

                                // Add the column to the row.
                                rowsLayout.addView(columnsLayout);
                                if(widthRows.get(sequence) != null){
                                    int currentWidth = widthRows.get(sequence);
                                    widthRows.put(sequence, currentWidth + height);

                                } else {
                                    widthRows.put(sequence, height);
                                }

                                if(higthRows.get(i) != null){
                                    int currentHeight = higthRows.get(i);
                                    if(height > currentHeight){
                                        higthRows.put(i, height);
                                    }
                                } else {
                                    higthRows.put(i, height);
                                }

                                sequence += 1;
                                width_row += width;
                                rowHasColumns = true;
                            }
                        }
                    }
                }
            }

            // A row pass that only stacked buttons into earlier rows, or placed nothing, is not
            // attached. This keeps empty rows out of the container.
            if (rowHasColumns) {
                llButtons.addView(rowsLayout);
            }
        }

        // Total height taken by the button rows, counting only keys 0 to size-1. It is subtracted
        // from the screen height when sizing the list.
        currentMode = 0;
        for(int i = 0; i < higthRows.size(); i++){
            currentMode += higthRows.get(i);
        }

        //Set the listview to use all remaining space
        ViewGroup.LayoutParams params = listItem.getLayoutParams();
        float screenHeight = displayMetrics.heightPixels;

        linearLayoutClientSearch.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6 extra pixels are added on top of each measured height as spacing around the
        // section.
        int clientSearchHeight = linearLayoutClientSearch.getMeasuredHeight() + 6;

        linearInfoBottomWindow.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bottomHeight = linearInfoBottomWindow.getMeasuredHeight() + 6;

        llActions.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int actionsHeight = llActions.getMeasuredHeight();

        //Resize the list once the info area has been laid out
        final LinearLayout llInfo = (LinearLayout) rootView.findViewById(R.id.llInfo);
        // The info area has no height until it has been laid out, so the list is sized from a
        // layout callback instead of right away.
        llInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes may report 0. The listener stays attached until a real
                // height is seen, then removes itself so the list is resized only once.
                if(llInfo.getMeasuredHeight() <= 0) return;
                llInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //It's necessary to include the top info size too
                int totalSize = llInfo.getMeasuredHeight() + 6;

                // Visibility is read when the callback runs, not when buildButtons runs. A hidden
                // section still takes 8 for its padding.
                if(linearInfoBottomWindow.getVisibility() == View.VISIBLE){
                    totalSize += bottomHeight;
                } else totalSize += 8; //Add the padding too

                if(linearLayoutClientSearch.getVisibility() == View.VISIBLE){
                    totalSize += clientSearchHeight;
                } else totalSize += 8; //Add the padding too

                // A hidden actions bar adds nothing, unlike the other two sections.
                if(llActions.getVisibility() == View.VISIBLE) {
                    totalSize = totalSize + actionsHeight;
                }

                //NewSize define the remain size
                int newSize = (int) screenHeight - totalSize - currentMode;

                //Verify if new height is set
                if(params.height != newSize) {
                    // The list gets the remaining height. For example, a 1920 screen minus 458 of
                    // info, bottom, search and actions, minus 300 of buttons, gives 1162. The
                    // params are only set again when the value changes, which avoids an extra
                    // layout request.
                    params.height = newSize;
                    listItem.setLayoutParams(params);
                }
            }
        });
    }
}
