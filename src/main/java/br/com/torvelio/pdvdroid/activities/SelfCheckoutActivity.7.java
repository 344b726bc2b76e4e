package br.com.torvelio.pdvdroid.activities;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.g_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import app.sync.ButtonConfig;
import app.sync.IconFonts;
import app.sync.ProductOption2;
import app.sync.ReceiptData;
import app.sync.ButtonStyle;
import app.sync.ViewUtils;

public class SelfCheckoutActivity extends androidx.appcompat.app.c_2  {
    /**
     * This is shared by all instances and must be set before applyDialogLayout runs, since every
     * step reads from it.
     */
    static ReceiptData config;
    private int lastPosition;

    @SuppressLint("WrongViewCast")
    private void applyDialogLayout(g_2 dialog, String category) {
        int fixedHeight = 0;
        // The first discount entry of this category with a positive height fixes the dialog
        // height, and later entries are ignored. A height of 0 leaves the height from the layout.
        for (int i = 0; i < config.getDiscounts().size(); i++) {
            if (config.getDiscounts().get(i).getCategory().equals(category) && config.getDiscounts().get(i).getHeight() > 0) {
                fixedHeight = config.getDiscounts().get(i).getHeight();
                break;
            }
        }

        if (fixedHeight > 0) {
            LinearLayout mainLayerLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (mainLayerLayout != null) {
                ViewGroup.LayoutParams params = mainLayerLayout.getLayoutParams();
                params.height = fixedHeight;
                mainLayerLayout.setLayoutParams(params);
            }
        }

        LinearLayout llDialogButtons = dialog.findViewById( br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        Typeface tfRegular = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface tfSolid = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface tfBrand = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontastic.ttf");

        String glyph = null;
        int row_count = lastPosition; // default row height
        int margin = config.getCustomer().getMargin();

        String backgroundColor = config.getCustomer().getBackgroundColor();
        if (backgroundColor == null || backgroundColor.isEmpty()) {
            backgroundColor = "#FFFFFF"; // default white color
        }
        dialog.getWindow().setBackgroundDrawable(
                ViewUtils.createColorLayer(Color.parseColor(backgroundColor), margin)
        );

        // This sums the style widths of the category's non-payment buttons. A button whose style
        // id matches no style adds nothing. For example, styles 200, 200 and 300 wide give 700.
        int totalWidthRequired = 0;

        for (int i = 0; i < config.getButtons().size(); i++) {
            if (isPaymentWindow(config.getButtons().get(i))) {
                continue;
            }

            if (!config.getButtons().get(i).getCategory().equals(category)) {
                continue;
            }

            int styleId = 0;
            {
                styleId = config.getButtons().get(i).getStyleId();

                for (int j = 0; j < config.getCustomer().getStyles().size(); j++) {
                    if (styleId == config.getCustomer().getStyles().get(j).getId()) {
                        totalWidthRequired += config.getCustomer().getStyles().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        // the row height is taken from the styles only when every button of the category has a style
        boolean hasUnstyledButton = false;
        for (int i = 0; i < config.getButtons().size(); i++) {
            if (!isPaymentWindow(config.getButtons().get(i))
                    && config.getButtons().get(i).getCategory().equals(category)
                    && config.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // Each styled button overwrites row_count, so the last match found wins. With no match,
        // row_count stays at lastPosition.
        if (!hasUnstyledButton) {
            for (int i = 0; i < config.getButtons().size(); i++) {
                if (isPaymentWindow(config.getButtons().get(i))) {
                    continue;
                }

                if (!config.getButtons().get(i).getCategory().equals(category)) {
                    continue;
                }

                if (config.getButtons().get(i).getStyleId() == 0) {
                    continue;
                }

                int styleId = config.getButtons().get(i).getStyleId();

                for (int j = 0; j < config.getButtons().size(); j++) {
                    if (isPaymentWindow(config.getButtons().get(j))) {
                        continue;
                    }

                    if (styleId == config.getCustomer().getStyles().get(j).getId()) {
                        row_count = config.getCustomer().getStyles().get(j).getHeight();
                        break;
                    }
                }
            }
        }

        // get screen data
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int screenWidth = realMetrics.widthPixels;
        int maxWidth = (int)(screenWidth - 20);
        int squareSize = totalWidthRequired;
        // Content wider than the screen is capped at the screen width minus 20 pixels, so 1500 on
        // a 1080-pixel screen becomes 1060. Narrower content keeps its own total.
        if (totalWidthRequired > screenWidth) {
            squareSize = maxWidth;
        }

        int width_ = 0;
        boolean button_left_no = false;

        for (int i = 0; i < config.getDiscounts().size(); i++) {
            if (config.getDiscounts().get(i).getCategory().equals(category) && config.getDiscounts().get(i).getWidth() > 0) {
                width_ = config.getDiscounts().get(i).getWidth();
                button_left_no = true;
                break;
            }
        }

        // A discount entry with a positive width for this category replaces squareSize outright,
        // even when that width exceeds the screen.
        if (button_left_no) {
            squareSize = width_;
        }

        // Copying the current attributes first keeps the dialog's other window settings. Only the
        // width changes, padded by the margin on both sides: 1060 + 2 × 16 = 1092.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = squareSize + (margin * 2);
        dialog.getWindow().setAttributes(params);
        int layoutWith, layoutHeight, strokeWidth, cornerRadius, textSize, textSize2;
        String strokeColor, textColor, paddingText, paddingLabel;

        // This is the number of row passes. For example, a total width of 1500 over a squareSize
        // of 1060 gives ceil(1.42) = 2. When both are 0 the division yields NaN, which casts to 0
        // and is then raised to 1.
        int width_responsive = (int) Math.ceil((double) totalWidthRequired / squareSize);
        width_responsive = width_responsive == 0 ? 1 : width_responsive;
        // mHeight holds the stacked height per column position. iContains holds the indices of
        // buttons already placed, so later row passes skip them.
        Map<Integer, Integer> mHeight = new HashMap<>();
        ArrayList<Integer> iContains = new ArrayList<Integer>();

        for (int j = 0; j < width_responsive; j++){
            int current_width = 0;  // controle para calcular a largura atual
            int altura = 0;
            // Each pass builds one horizontal row, filled left to right until the width budget
            // runs out.
            LinearLayout llRow = new LinearLayout(this);
            llRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            llRow.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < config.getButtons().size(); i++) {
                if (iContains.contains(i)) {
                    continue;
                }

                if (isPaymentWindow(config.getButtons().get(i))) {
                    continue;
                }

                if (!config.getButtons().get(i).getCategory().equals(category)) {
                    continue;
                }

                int styleId = 0;
                styleId = config.getButtons().get(i).getStyleId();

                // These values are reset for each button so that a button without a matching style
                // does not inherit the previous one's values. Such a button gets width and height
                // 0.
                layoutWith = 0;
                layoutHeight = 0;
                cornerRadius = 0;
                strokeWidth = 0;
                strokeColor = "#FFFFFF";
                textColor = "#FFFFFF";
                textSize = 16;
                textSize2 = 16;
                paddingText = "";
                paddingLabel = "";

                for (ButtonStyle b : config.getCustomer().getStyles()) {
                    if (styleId != b.getId()) {
                        continue;
                    }

                    // A text size of 0 in the style keeps the default of 16 sp. The same applies
                    // to the second size.
                    textSize = (b.getTextSize() != 0)?b.getTextSize():textSize;
                    strokeWidth = b.getStrokeWidth();
                    layoutWith = b.getWidth();
                    layoutHeight = b.getHeight();
                    cornerRadius = b.getCornerRadius();
                    strokeColor = (b.getStrokeColor() != null && !b.getStrokeColor().isEmpty()) ? b.getStrokeColor() : "#FFFFFF";
                    textColor = (b.getTextColor() != null && !b.getTextColor().isEmpty()) ? b.getTextColor() : "#FFFFFF";
                    textSize2 = (b.getTextSize2() != 0)?b.getTextSize2():textSize2;
                    paddingText = b.getPaddingText();
                    paddingLabel = b.getPaddingLabel();

                    break;
                }

                // Buttons without an image become text or icon buttons. Those with an image take
                // the branch below.
                if (config.getButtons().get(i).getImage() == null) {
                    TextView textView = null;
                    TextView textView2  = null;
                    Button button = new Button(this);

                    // This removes the default raised look and press animation. The null
                    // transformation method keeps label text in its given case instead of any caps
                    // transformation from the theme.
                    button.setElevation(0f);
                    button.setStateListAnimator(null);
                    button.setTransformationMethod(null);

                    button.setPadding(0, 0, 0, 1);

                    if (config.getButtons().get(i).getIcon() != null) {
                        textView = new TextView(this);
                        textView2 = new TextView(this);
                        // Glyph lookup falls back from the regular set to solid and then to brand,
                        // switching the typeface with each try. If none matches, the brand
                        // typeface stays and the glyph is whatever the last lookup returned.
                        glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", config.getButtons().get(i).getIcon());

                        IconFonts.applyTypeface(textView, tfRegular);

                        if (glyph == null || glyph.isEmpty()) {
                            glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", config.getButtons().get(i).getIcon());
                            IconFonts.applyTypeface(textView, tfSolid);

                            if (glyph == null || glyph.isEmpty()) {
                                glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", config.getButtons().get(i).getIcon());
                                IconFonts.applyTypeface(textView, tfBrand);
                            }
                        }

                        textView.setText(glyph);

                        textView.setElevation(10f);
                        textView.setGravity(Gravity.CENTER);
                        // The icon uses the style's second text size, and the label below uses the
                        // first.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                        // Padding is given as "left,top" in pixels, so "8,4" sets left 8 and top
                        // 4. Any other number of parts is ignored.
                        if (paddingText != null && !paddingText.isEmpty()) {
                            String[] array = paddingText.split(",");
                            if (array.length == 2) {
                                textView.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                            }
                        }

                        // Colours fall back from the button's own text colour, to the style's, to
                        // white. Any parse failure, including a missing value, moves on to the
                        // next step.
                        try {
                            textView.setTextColor(Color.parseColor(config.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                textView.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }

                        if (config.getButtons().get(i).getLabel() != null) {
                            textView2.setText(config.getButtons().get(i).getLabel());
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                            textView2.setElevation(10f);
                            textView2.setGravity(Gravity.CENTER);

                            if (paddingLabel != null && !paddingLabel.isEmpty()) {
                                String[] array = paddingLabel.split(",");
                                if (array.length == 2) {
                                    textView2.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                                }
                            }

                            try {
                                textView2.setTextColor(Color.parseColor(config.getButtons().get(i).getTextColor()));
                            } catch (Exception e) {
                                try {
                                    textView2.setTextColor(Color.parseColor(textColor));
                                } catch (Exception e0) {
                                    textView2.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    }else if (config.getButtons().get(i).getLabel() != null) {
                        button.setText(config.getButtons().get(i).getLabel());
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                        try {
                            button.setTextColor(Color.parseColor(config.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                button.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                button.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    // An unparseable background colour, or stroke colour when rounding applies,
                    // falls back to plain white without rounding. The rounded layer is used only
                    // when the style has a stroke or a corner radius.
                    try {
                        button.setBackgroundColor(Color.parseColor(config.getButtons().get(i).getBackgroundColor()));
                        if (strokeWidth > 0 || cornerRadius > 0) {
                            button.setBackground(
                                    ViewUtils.createRoundedLayer(Color.parseColor(config.getButtons().get(i).getBackgroundColor()),
                                            Color.parseColor(strokeColor), strokeWidth, cornerRadius)
                            );
                        }
                    } catch (Exception e) {
                        button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            layoutWith, layoutHeight, 1.0f));

                    this.bindButton(category, config.getButtons().get(i).getAction(), button, dialog);

                    // the search goes on after a fit; adding the placed button again throws and ends it
                    boolean foundRoom = false;
                    try {
                        // Only rows already attached to llDialogButtons are searched. The row
                        // being built in this pass is attached after its loop ends, so its own
                        // columns are never stacked into.
                        for (int z = 0; z < llDialogButtons.getChildCount(); z++) {
                            LinearLayout rowExists = (LinearLayout) llDialogButtons.getChildAt(z);
                            for (int x = 0; x < rowExists.getChildCount(); x++) {
                                LinearLayout columnExists = (LinearLayout) rowExists.getChildAt(x);

                                if (columnExists == null) {
                                    continue;
                                }

                                int height_current = 0;
                                for (int y = 0; y < mHeight.size(); y++) {
                                    // mHeight is keyed by column position within a row, and every
                                    // row restarts that position at 0. Columns at the same
                                    // position in different rows therefore share one height total.
                                    height_current = mHeight.get(x);
                                }

                                // A button joins an existing column only when that column's
                                // recorded height plus the button's height equals row_count
                                // exactly. For example, a 100-high column takes a 100-high button
                                // when row_count is 200, but not a 120-high one. Stacked buttons
                                // add no width to the row.
                                if (height_current < row_count && height_current + layoutHeight == row_count) {
                                    if (config.getButtons().get(i).getIcon() != null) {
                                        FrameLayout flButton = new FrameLayout(this);
                                        flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                                        flButton.addView(button);
                                        flButton.addView(textView);
                                        flButton.addView(textView2);

                                        columnExists.addView(flButton);
                                    } else {
                                        columnExists.addView(button);
                                    }
                                    // Recording the index here keeps later passes from building
                                    // this button again.
                                    iContains.add(i);
                                    foundRoom = true;
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    int width_area = 0;
                    width_area = current_width + layoutWith;
                    // The row ends at the first button that would push its width past squareSize.
                    // If no room was found above, the button is not recorded in iContains, so the
                    // next pass builds it again. On the last pass it is left out.
                    if (width_area > squareSize ) {
                        break;
                    }

                    if (foundRoom == false) {
                        LinearLayout llColumn;

                        llColumn = new LinearLayout(this);
                        llColumn.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        llColumn.setOrientation(LinearLayout.VERTICAL);

                        // The index is recorded before the views are attached, so a failure while
                        // adding still counts the button as placed.
                        iContains.add(i);

                        if (config.getButtons().get(i).getIcon() != null) {
                            FrameLayout flButton = new FrameLayout(this);
                            flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                            flButton.addView(button);
                            flButton.addView(textView);
                            flButton.addView(textView2);

                            llColumn.addView(flButton);
                        }else{
                            llColumn.addView(button);
                        }
                        llRow.addView(llColumn);
                        // This adds the button's height to the total for this column position,
                        // which an earlier row may already have started. altura then moves on to
                        // the next column position.
                        if (mHeight.get(altura) != null) {
                            mHeight.put(altura, mHeight.get(altura) + layoutHeight);
                        } else {
                            mHeight.put(altura, layoutHeight);
                        }

                        altura = altura + 1;
                        current_width = width_area;
                    }
                } else {
                    TextView textView2 = new TextView(this);
                    ImageButton button = new ImageButton(this);

                    // Images are read from the custom folder under the app's external files
                    // directory as the image name plus ".png". If the file is absent, the button
                    // shows no picture but keeps its background.
                    String path = getExternalFilesDir(null) + "/custom/" + String.format("%s.png", config.getButtons().get(i).getImage());
                    File imgFile = new File(path);
                    if (imgFile.exists()) {
                        Bitmap ExternalBitmapMutable = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        Drawable drawable = new BitmapDrawable(getResources(), ExternalBitmapMutable);
                        button.setImageDrawable(drawable);
                    }

                    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    button.setAdjustViewBounds(true);

                    if (config.getButtons().get(i).getLabel() != null) {
                        textView2.setText(config.getButtons().get(i).getLabel());
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                        textView2.setElevation(10f);
                        textView2.setGravity(Gravity.CENTER);

                        if (paddingLabel != null && !paddingLabel.isEmpty()) {
                            String[] array = paddingLabel.split(",");
                            if (array.length == 2) {
                                textView2.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                            }
                        }

                        try {
                            textView2.setTextColor(Color.parseColor(config.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                textView2.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                textView2.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    try {
                        button.setBackgroundColor(Color.parseColor(config.getButtons().get(i).getBackgroundColor()));
                        if (strokeWidth > 0 || cornerRadius > 0) {
                            button.setBackground(
                                    ViewUtils.createRoundedLayer(Color.parseColor(config.getButtons().get(i).getBackgroundColor()),
                                            Color.parseColor(strokeColor), strokeWidth, cornerRadius)
                            );
                        }
                    } catch (Exception e) {
                        button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            layoutWith, layoutHeight, 1.0f));

                    this.bindImageButton(category, config.getButtons().get(i).getAction(), button, dialog);

                    // the search goes on after a fit; adding the placed button again throws and ends it
                    boolean foundRoom = false;
                    try {
                        for (int r = 0; r < llDialogButtons.getChildCount(); r++) {
                            LinearLayout rowExists = (LinearLayout) llDialogButtons.getChildAt(r);
                            for (int z = 0; z < rowExists.getChildCount(); z++) {
                                LinearLayout columnExists = (LinearLayout) rowExists.getChildAt(z);

                                if (columnExists == null) {
                                    continue;
                                }

                                int height_current = 0;
                                for (int y = 0; y < mHeight.size(); y++) {
                                    height_current = mHeight.get(z);
                                }

                                if (height_current < row_count && height_current + layoutHeight == row_count) {
                                    // An image button carries its label only when the config also
                                    // gives an icon. Otherwise the bare image button is placed and
                                    // textView2 is dropped.
                                    if (config.getButtons().get(i).getIcon() != null) {
                                        FrameLayout flButton = new FrameLayout(this);
                                        flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                                        flButton.addView(button);
                                        flButton.addView(textView2);

                                        columnExists.addView(flButton);
                                    } else {
                                        columnExists.addView(button);
                                    }

                                    iContains.add(i);
                                    foundRoom = true;
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    int width_area = 0;
                    width_area = current_width + layoutWith;
                    if (width_area > squareSize) {
                        break;
                    }

                    if (foundRoom == false) {
                        LinearLayout llColumn;

                        llColumn = new LinearLayout(this);
                        llColumn.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        llColumn.setOrientation(LinearLayout.VERTICAL);

                        iContains.add(i);

                        if (config.getButtons().get(i).getIcon() != null) {
                            FrameLayout flButton = new FrameLayout(this);
                            flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                            flButton.addView(button);
                            flButton.addView(textView2);

                            llColumn.addView(flButton);
                        }else{
                            llColumn.addView(button);
                        }
                        llRow.addView(llColumn);
                        if (mHeight.get(altura) != null) {
                            mHeight.put(altura, mHeight.get(altura) + layoutHeight);
                        } else {
                            mHeight.put(altura, layoutHeight);
                        }

                        altura = altura + 1;
                        current_width = width_area;
                    }
                }
            }
            // The row is attached even when no button was added to it.
            llDialogButtons.addView(llRow);
        }

        // Set the height of the information text panel
        if (fixedHeight > 0) {
            // The information panel gets what is left of the fixed height after one row height,
            // e.g. 600 − 200 = 400.
            LinearLayout infoLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (infoLayout != null) {
                ViewGroup.LayoutParams params2 = infoLayout.getLayoutParams();
                params2.height = fixedHeight - row_count;
                infoLayout.setLayoutParams(params2);
            }
        }

        // Adjust the empty space in the dialog layout with Space view
        LinearLayout dialogLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
        if (dialogLayout != null) {
            final LinearLayout finalDialogLayout = dialogLayout;
            final WindowManager.LayoutParams finalParams = params;
            dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener at once means the spacer size is computed only once,
                    // after the first layout pass.
                    finalDialogLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int usedHeight = 0;
                    int childCount = finalDialogLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = finalDialogLayout.getChildAt(i);
                        if (child.getId() == br.com.torvelio.pdvdroid.R.id.llDialogSpacer) {
                            continue;
                        }
                        usedHeight += child.getMeasuredHeight();
                    }
                    // finalParams.height is the window height copied from the dialog's attributes
                    // before the width was set, not the measured dialog height. The spacer takes
                    // whatever that leaves after the other children.
                    int emptySpace = finalParams.height - usedHeight;
                    Space spacer = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogSpacer);
                    if (spacer != null) {
                        ViewGroup.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                emptySpace,
                                1.0f
                        );
                        spacer.setLayoutParams(spacerParams);
                    }
                }
            });
        }
    }

}
