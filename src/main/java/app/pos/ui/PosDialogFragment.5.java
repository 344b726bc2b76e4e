package app.pos.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import app.sync.PaymentMethod;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

public class PosDialogFragment extends Fragment {

    private Button actionButton;
    private androidx.appcompat.app.g_2 confirmDialog2;

    private boolean busy;
    private int totalRowHeight;
    /**
     * Static, so all instances share it. Every style and button lookup in this class goes through
     * it.
     */
    static ReceiptData settings;
    private LinearLayout headerLayout;
    private LinearLayout rootLayout;
    private boolean flashlightOn;
    private Spinner spinner;

    private ArrayList<PaymentMethod> paymentMethods;
    private int selectedOrder;

    /**
     * Lays out the "ProductWindow" buttons from settings as rows of vertical columns inside
     * llMainWindowButtons. It then sizes rlProducts to fill the screen height that is left.
     * addSize is an extra amount taken off that height, in the same pixel units as the screen
     * height.
     */
    private void buildProductButtons(View view, int addSize) {

        LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.llMainWindowButtons);
        Typeface font1Regular = app.sync.IconFonts.getTypeface(this.getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface font1Solid = app.sync.IconFonts.getTypeface(this.getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface font1Custom = app.sync.IconFonts.getTypeface(this.getActivity().getApplicationContext(), "fonts/fontastic.ttf");

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars. The height used later is therefore the full
        // physical screen height.
        display.getRealMetrics(dm);

        //Get screen Width
        int screenWidthDp = app.sync.ViewUtils.pxToDp(getActivity(), dm.widthPixels);

        int totalWidth = 0;
        // A button whose style id matches no style adds nothing to the total.
        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getWindow().equals("ProductWindow")) {
                int styleID = settings.getButtons().get(i).getStyleId();
                for (int j = 0; j < settings.getLayoutConfig().getStyles().size(); j++) {
                    if (styleID == settings.getLayoutConfig().getStyles().get(j).getId()) {
                        totalWidth += settings.getLayoutConfig().getStyles().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        // Estimated row count is the total style width divided by the screen width, rounded up.
        // Example: 1000 dp of buttons on a 411 dp screen gives ceil(2.43) = 3 rows.
        int rowCount = (int) Math.ceil((float) totalWidth / (float) screenWidthDp);

        // The count is 0 only when the total width is 0. This happens with no product buttons or
        // no matching styles. One pass still runs.
        if (rowCount == 0) {
            rowCount = 1;
        }

        // columnsHeight is keyed by column index and adds the heights of buttons that open a
        // column. The index restarts at 0 on each row, so buttons in the same position on
        // different rows add to the same key. rowsHeight is keyed by row2 and keeps the tallest
        // button that opened a column in that row.
        Map<Integer, Integer> columnsHeight = new HashMap<Integer, Integer>();
        Map<Integer, Integer> rowsHeight = new HashMap<Integer, Integer>();
        // Indices of buttons already placed. Every row pass skips them, so a button is only laid
        // out again if it was never recorded.
        ArrayList<Integer> insertedButtons = new ArrayList<>();
        boolean actionButtonSet = false;
        for (int row = 0, row2 = 0; row < rowCount; row++) {

            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            int currentRowWidth = 0;
            int column = 0;
            boolean productInserted = false;

            // The label lets the width check leave the whole button scan for this row. Buttons not
            // yet in insertedButtons are picked up again by the next row pass.
            used:
            for (int btn = 0; btn < settings.getButtons().size(); btn++) {

                if (!insertedButtons.contains(btn)) {
                    ButtonConfig cbtn = settings.getButtons().get(btn);
                    // Only product-window buttons are laid out. A button with both a shortcut and
                    // an action is skipped unless it also has text, an icon or an image.
                    if (cbtn.getWindow().equals("ProductWindow") && (cbtn.getShortcut() == null || cbtn.getAction() == null
                            || cbtn.getText() != null || cbtn.getIcon() != null || cbtn.getImage() != null)) {

                        int styleID = cbtn.getStyleId();

                        // Defaults used when the style id matches no style: zero width and height,
                        // white colours, size 16.
                        String foreColor = "#FFFFFF";

                        int borderSize = 0;
                        int borderRadius = 0;
                        String borderColor = "#FFFFFF";
                        int layoutWidth = 0;
                        int layoutHeight = 0;
                        String iconPadding = "";
                        String textPadding = "";
                        int iconSize = 16;
                        int textSize = 16;

                        for (int i = 0; i < settings.getLayoutConfig().getStyles().size(); i++) {
                            if (styleID == settings.getLayoutConfig().getStyles().get(i).getId()) {

                                // A text or icon size of 0 counts as unset and keeps the default
                                // of 16.
                                if (settings.getLayoutConfig().getStyles().get(i).getTextSize() != 0) {
                                    textSize = settings.getLayoutConfig().getStyles().get(i).getTextSize();
                                }

                                borderSize = settings.getLayoutConfig().getStyles().get(i).getBorderSize();
                                layoutWidth = settings.getLayoutConfig().getStyles().get(i).getWidth();
                                layoutHeight = settings.getLayoutConfig().getStyles().get(i).getHeight();
                                borderRadius = settings.getLayoutConfig().getStyles().get(i).getBorderRadius();

                                if (settings.getLayoutConfig().getStyles().get(i).getBorderColor() != null && !settings.getLayoutConfig().getStyles().get(i).getBorderColor().isEmpty()) {
                                    borderColor = settings.getLayoutConfig().getStyles().get(i).getBorderColor();
                                }

                                if (settings.getLayoutConfig().getStyles().get(i).getForeColor() != null && !settings.getLayoutConfig().getStyles().get(i).getForeColor().isEmpty()) {
                                    foreColor = settings.getLayoutConfig().getStyles().get(i).getForeColor();
                                }
                                if (settings.getLayoutConfig().getStyles().get(i).getIconSize() != 0) {
                                    iconSize = settings.getLayoutConfig().getStyles().get(i).getIconSize();
                                }

                                // Padding may be null here. Each use checks for null or empty
                                // first.
                                iconPadding = settings.getLayoutConfig().getStyles().get(i).getIconPadding();
                                textPadding = settings.getLayoutConfig().getStyles().get(i).getTextPadding();
                                break;
                            }
                        }

                        if (cbtn.getImage() == null) {
                            TextView iconTextView = new TextView(getActivity());
                            TextView textView = new TextView(getActivity());
                            Button posButton = new Button(getActivity());

                            posButton.setElevation(0);
                            posButton.setStateListAnimator(null);
                            posButton.setPadding(0, 0, 0, 1);
                            posButton.setTransformationMethod(null);

                            if (cbtn.getIcon() != null) {

                                // Icon fonts are searched in order: regular, then solid, then
                                // custom. The typeface is applied with each lookup, so the last
                                // font tried stays on the view. That holds even when no font knows
                                // the icon and the text is null or empty.
                                String icode = app.sync.IconFonts.getIconCode("fonts/fontawesome-regular.xml", cbtn.getIcon());
                                app.sync.IconFonts.applyTypeface(iconTextView, font1Regular);

                                if (icode == null || icode.isEmpty()) {
                                    icode = app.sync.IconFonts.getIconCode("fonts/fontawesome-solid.xml", cbtn.getIcon());
                                    app.sync.IconFonts.applyTypeface(iconTextView, font1Solid);
                                    if (icode == null || icode.isEmpty()) {
                                        icode = app.sync.IconFonts.getIconCode("fonts/fontastic.xml", cbtn.getIcon());
                                        app.sync.IconFonts.applyTypeface(iconTextView, font1Custom);
                                    }
                                }

                                iconTextView.setText(icode);
                                iconTextView.setElevation(10);
                                iconTextView.setGravity(Gravity.CENTER);
                                iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
                                if (iconPadding != null && !iconPadding.isEmpty()) {
                                    // Padding is given as "left,top" in pixels. Example: "4, 10"
                                    // sets left 4 and top 10. Any other number of parts leaves the
                                    // padding unchanged.
                                    String[] pList = iconPadding.split(",");
                                    if (pList.length == 2) {
                                        iconTextView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                    }
                                }

                                // Colours fall back from the button's text colour to the style's
                                // foreColor and then to white. A null or unparseable value moves
                                // to the next step.
                                try {
                                    iconTextView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        iconTextView.setTextColor(Color.parseColor(foreColor));
                                    } catch (Exception e2) {
                                        iconTextView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if (cbtn.getText() != null) {
                                    textView.setText(cbtn.getText());
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    textView.setElevation(10);
                                    textView.setGravity(Gravity.CENTER);
                                    if (textPadding != null && !textPadding.isEmpty()) {
                                        String[] pList = textPadding.split(",");
                                        if (pList.length == 2) {
                                            textView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                        }
                                    }
                                    try {
                                        textView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            textView.setTextColor(Color.parseColor(foreColor));
                                        } catch (Exception e2) {
                                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }

                            } else {
                                // Without an icon, any text is drawn on the button itself rather
                                // than in overlay views.
                                if (cbtn.getText() != null) {
                                    posButton.setText(cbtn.getText());
                                    posButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                    try {
                                        posButton.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            posButton.setTextColor(Color.parseColor(foreColor));
                                        } catch (Exception e2) {
                                            posButton.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                } else if (PosSession.getInstance(getActivity()).getVisibleItems(-1).size() > 0 && actionButtonSet == false) {
                                    posButton.setText("");
                                    posButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    posButton.setTextColor(Color.parseColor("#000000"));
                                    actionButton = posButton;
                                    actionButtonSet = true;
                                }
                            }

                            // A positive border size or radius replaces the flat colour with a
                            // border drawable. If either colour fails to parse, the background
                            // becomes white.
                            try {
                                posButton.setBackgroundColor(Color.parseColor(cbtn.getBackgroundColor()));
                                if (borderSize > 0 || borderRadius > 0) {
                                    posButton.setBackground(ViewUtils.createBorderDrawable(Color.parseColor(cbtn.getBackgroundColor()), Color.parseColor(borderColor), borderSize, borderRadius));
                                }
                            } catch (Exception e) {
                                posButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            // Style width and height are passed as pixels here. The row-width
                            // check compares the same width against screenWidthDp.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);

                            // Texts longer than 18 characters are shifted up by a negative top
                            // margin of 8.
                            if (cbtn.getText() != null && cbtn.getText().length() > 18) {
                                lp.setMargins(0, -8, 0, 0);
                            }

                            posButton.setLayoutParams(lp);

                            bindButton("ProductWindow", cbtn.getAction(), posButton, null);

                            // Stack the button under existing columns that still have room
                            boolean buttonFound = false;
                            // Before a button opens a new column, it is offered to the columns
                            // already built. Row i is checked against rowsHeight.get(i), and
                            // column j against columnsHeight.get(j). A button fits if it is
                            // shorter than the tallest button in that row and the column plus the
                            // button stays within the tallest column. Example: columns of 100 and
                            // 200, row max 200, button height 80: column 0 gives 100 + 80 = 180 <=
                            // 200, so it fits.
                            try {
                                for (int i = 0; i < buttonsLayout.getChildCount(); i++) {

                                    LinearLayout llayout = (LinearLayout) buttonsLayout.getChildAt(i);
                                    int layoutAreaMaxHeight = rowsHeight.get(i);

                                    for (int j = 0; j < llayout.getChildCount(); j++) {

                                        LinearLayout childLayout = (LinearLayout) llayout.getChildAt(j);

                                        if (childLayout != null) {
                                            // A missing key here unboxes null and throws. The
                                            // catch below then ends the stacking attempt for this
                                            // button, and the button goes on to the row-width
                                            // check.
                                            int childMaxHeight = columnsHeight.get(j);
                                            int layoutTotalHeight = 0;
                                            for (int h = 0; h < columnsHeight.size(); h++) {
                                                if (columnsHeight.get(h) > layoutTotalHeight) {
                                                    layoutTotalHeight = columnsHeight.get(h);
                                                }
                                            }

                                            // The loop keeps going after a match. Each later
                                            // column that also qualifies detaches the view from
                                            // its previous parent and adds it again, so the view
                                            // ends in the last qualifying column.
                                            if (layoutHeight < layoutAreaMaxHeight && childMaxHeight + layoutHeight <= layoutTotalHeight) {

                                                // With an icon, the button, icon and text share a
                                                // FrameLayout. The two text views are drawn over the
                                                // button.
                                                if (cbtn.getIcon() != null) {
                                                    // Create a FrameLayout to host overlay effects
                                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                                    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));

                                                    // A view can have only one parent, so it is detached
                                                    // before being added to the new container.
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    buttonLayout.addView((View) posButton);

                                                    if (iconTextView.getParent() != null) {
                                                        ((ViewGroup) iconTextView.getParent()).removeView(iconTextView);
                                                    }
                                                    buttonLayout.addView((View) iconTextView);

                                                    if (textView.getParent() != null) {
                                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                                    }
                                                    buttonLayout.addView((View) textView);

                                                    childLayout.addView(buttonLayout);
                                                } else {
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }

                                                    childLayout.addView((View) posButton);
                                                }

                                                insertedButtons.add(btn);
                                                buttonFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                            // The width check runs even when the button was just stacked. In that
                            // case the scan for this row ends, even though the button is already
                            // recorded in insertedButtons.
                            if ((currentRowWidth + layoutWidth) > screenWidthDp) {
                                break used;
                            }

                            if (buttonFound == false) {
                                LinearLayout verticalLayout = new LinearLayout(getActivity());
                                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                // The button is recorded before being added, so later passes skip
                                // it.
                                insertedButtons.add(btn);
                                if (cbtn.getIcon() != null) {
                                    // Create a FrameLayout to host overlay effects
                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));

                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    buttonLayout.addView((View) posButton);

                                    if (iconTextView.getParent() != null) {
                                        ((ViewGroup) iconTextView.getParent()).removeView(iconTextView);
                                    }
                                    buttonLayout.addView((View) iconTextView);

                                    if (textView.getParent() != null) {
                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                    }
                                    buttonLayout.addView((View) textView);

                                    verticalLayout.addView(buttonLayout);
                                } else {

                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    verticalLayout.addView((View) posButton);
                                }

                                rowLayout.addView(verticalLayout);

                                // A column height grows only when a button opens that column.
                                // Stacked buttons are not added to it.
                                if (columnsHeight.get(column) != null) {
                                    columnsHeight.put(column, columnsHeight.get(column) + layoutHeight);
                                } else {
                                    columnsHeight.put(column, layoutHeight);
                                }

                                // Only the tallest button height is kept per row. The row total
                                // comes from these values.
                                if (rowsHeight.get(row2) != null) {
                                    if (layoutHeight > rowsHeight.get(row2)) {
                                        rowsHeight.put(row2, layoutHeight);
                                    }
                                } else {
                                    rowsHeight.put(row2, layoutHeight);
                                }

                                // A new column advances both the column index and the used width
                                // of this row.
                                column++;
                                currentRowWidth += layoutWidth;
                                productInserted = true;
                            }
                        } else {
                            // An image button loads "<image>.png" from the custom folder under the
                            // app's external files directory.
                            TextView textView = new TextView(getActivity());
                            ImageButton posButton = new ImageButton(getActivity());

                            String filePath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", cbtn.getImage());

                            File imgFile = new File(filePath);
                            // If the file is missing, the button keeps no drawable but is still
                            // styled and placed.
                            if (imgFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                                posButton.setImageDrawable(drawable);
                            }

                            posButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            posButton.setAdjustViewBounds(true);

                            if (cbtn.getText() != null) {
                                textView.setText(cbtn.getText());

                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                textView.setElevation(10);
                                textView.setGravity(Gravity.CENTER);
                                if (textPadding != null && !textPadding.isEmpty()) {
                                    String[] pList = textPadding.split(",");
                                    if (pList.length == 2) {
                                        textView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                    }
                                }
                                try {
                                    textView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        textView.setTextColor(Color.parseColor(foreColor));
                                    } catch (Exception e2) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }



                            try {
                                posButton.setBackgroundColor(Color.parseColor(cbtn.getBackgroundColor()));
                                if (borderSize > 0 || borderRadius > 0) {
                                    posButton.setBackground(ViewUtils.createBorderDrawable(Color.parseColor(cbtn.getBackgroundColor()), Color.parseColor(borderColor), borderSize, borderRadius));
                                }
                            } catch (Exception e) {
                                posButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);

                            if (cbtn.getText() != null && cbtn.getText().length() > 18) {
                                lp.setMargins(0, -8, 0, 0);
                            }

                            posButton.setLayoutParams(lp);

                            bindImageButton("ProductWindow", cbtn.getAction(), posButton, null);

                            // Stack the button under existing columns that still have room
                            boolean buttonFound = false;
                            try {
                                for (int i = 0; i < buttonsLayout.getChildCount(); i++) {

                                    LinearLayout llayout = (LinearLayout) buttonsLayout.getChildAt(i);
                                    int layoutAreaMaxHeight = rowsHeight.get(i);

                                    for (int j = 0; j < llayout.getChildCount(); j++) {

                                        LinearLayout childLayout = (LinearLayout) llayout.getChildAt(j);

                                        if (childLayout != null) {
                                            int childMaxHeight = columnsHeight.get(j);
                                            int layoutTotalHeight = 0;
                                            for (int h = 0; h < columnsHeight.size(); h++) {
                                                if (columnsHeight.get(h) > layoutTotalHeight) {
                                                    layoutTotalHeight = columnsHeight.get(h);
                                                }
                                            }

                                            if (layoutHeight < layoutAreaMaxHeight && childMaxHeight + layoutHeight <= layoutTotalHeight) {

                                                // In the image branch, the text overlay is attached
                                                // only when the button also has an icon. Otherwise
                                                // the text view is built but never added.
                                                if(cbtn.getIcon() != null) {
                                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);
                                                    buttonLayout.setLayoutParams(llp);

                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    buttonLayout.addView((View) posButton);

                                                    if (textView.getParent() != null) {
                                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                                    }
                                                    buttonLayout.addView((View) textView);

                                                    childLayout.addView(buttonLayout);
                                                }  else {
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    childLayout.addView((View) posButton);
                                                }

                                                insertedButtons.add(btn);
                                                buttonFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            if ((currentRowWidth + layoutWidth) > screenWidthDp) {
                                break used;
                            }
                            if (buttonFound == false) {
                                LinearLayout verticalLayout = new LinearLayout(getActivity());
                                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                insertedButtons.add(btn);

                                if(cbtn.getIcon() != null) {
                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);
                                    buttonLayout.setLayoutParams(llp);
                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    buttonLayout.addView((View) posButton);

                                    if (textView.getParent() != null) {
                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                    }
                                    buttonLayout.addView((View) textView);
                                    verticalLayout.addView(buttonLayout);
                                } else {
                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    verticalLayout.addView((View) posButton);
                                }

                                rowLayout.addView(verticalLayout);


                                if (columnsHeight.get(column) != null) {
                                    columnsHeight.put(column, columnsHeight.get(column) + layoutHeight);
                                } else {
                                    columnsHeight.put(column, layoutHeight);
                                }

                                if (rowsHeight.get(row2) != null) {
                                    if (layoutHeight > rowsHeight.get(row2)) {
                                        rowsHeight.put(row2, layoutHeight);
                                    }
                                } else {
                                    rowsHeight.put(row2, layoutHeight);
                                }
                                column++;
                                currentRowWidth += layoutWidth;
                                productInserted = true;
                            }
                        }
                    }
                }
            }

            // row2 advances on every pass, including passes that place nothing.
            row2++;

            // Passes that placed nothing add no row view.
            if (productInserted) {
                buttonsLayout.addView(rowLayout);
            }
        }

        // Sum of the tallest button height of each row. It is read later by the layout listener.
        totalRowHeight = 0;
        for(int h = 0;h<rowsHeight.size();h++) {
            totalRowHeight += rowsHeight.get(h);
        }

        // Fit the products area into the screen height left by the header, info bar and button rows
        RelativeLayout rlProducts = (RelativeLayout) view.findViewById(R.id.rlProducts);
        ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) rlProducts.getLayoutParams();
        // Captured as a local so the listener below can use it.
        float f = (float) dm.heightPixels;

        // The header and root layouts are measured now. Their heights are then fixed values inside
        // the listener.
        headerLayout.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The 6 is added to the header's measured height as extra space.
        int headerHeight = headerLayout.getMeasuredHeight() + 6;

        rootLayout.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        int rootHeight = rootLayout.getMeasuredHeight();

        LinearLayout llInfo = (LinearLayout) view.findViewById(R.id.llInfo);

        // The info bar has no height until layout has run, so the calculation waits for a global
        // layout pass.
        ViewTreeObserver observer = llInfo.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Passes where the info bar still has no height are ignored. The listener stays
                // registered for the next pass.
                if (llInfo.getMeasuredHeight() <= 0)
                    return;

                // Removed once the height is known, so the products area is sized only once.
                llInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                // Space taken above the products: info bar + 6, plus header + 12 when the header
                // is visible (otherwise + 8), plus the root layout when it is visible. Example: a
                // 2000 px screen, info 60, visible header 126, visible root 150 gives 66 + 138 +
                // 150 = 354. With addSize 100 and totalRowHeight 400, that leaves 2000 − 354 − 100
                // − 400 = 1146.
                int buttonHeight = llInfo.getMeasuredHeight() + 6;

                if (headerLayout.getVisibility() == View.VISIBLE) {
                    buttonHeight = buttonHeight + headerHeight + 12;
                } else {
                    buttonHeight = buttonHeight + 8;
                }

                if (rootLayout.getVisibility() == View.VISIBLE) {
                    buttonHeight = buttonHeight + rootHeight;
                }


                int totalSize = ((int) f - buttonHeight - addSize  - totalRowHeight);

                // When the fixed parts take more than the screen, the products area collapses to 0
                // instead of a negative height.
                if (totalSize < 0) {
                    totalSize = 0;
                }

                // Layout params are only reapplied when the height changes, which avoids a
                // needless relayout.
                if (layoutParams.height != totalSize) {
                    layoutParams.height = totalSize;
                    rlProducts.setLayoutParams(layoutParams);
                }
            }
        });

    }

}
