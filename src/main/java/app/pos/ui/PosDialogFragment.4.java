package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ViewUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosDialogFragment extends Fragment {

    /**
     * Shared by every instance of this fragment, and it must be set before the grid is built.
     */
    static ReceiptData settings;
    private boolean flashlightOn;
    private int columnIndex;
    private Spinner spinner;
    private int cardWidth;

    /**
     * Fills the dialog for the group buttonUuid with its buttons, laid out as horizontal lines of
     * vertical columns that are each bounded by maxWidth. The dialog is also resized from the
     * first discount entry with the same uuid. Requires settings to be loaded and the dialog
     * layout to be inflated.
     */
    private void buildButtonGrid(g_2 dialog, String buttonUuid) {
        int dialogHeight = 0;
        // The first matching entry with a positive height wins. If none matches, dialogHeight
        // stays 0 and both layout heights are left as inflated.
        for (int ibtnheight = 0; ibtnheight < settings.getDiscounts().size(); ibtnheight++) {
            if(settings.getDiscounts().get(ibtnheight).getUuid().equals(buttonUuid) && settings.getDiscounts().get(ibtnheight).getHeight() > 0) {
                dialogHeight = settings.getDiscounts().get(ibtnheight).getHeight();
                break;
            }
        }

        if (dialogHeight > 0) {
            LinearLayout llDialog = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (llDialog != null) {
                ViewGroup.LayoutParams dlgParams = llDialog.getLayoutParams();
                dlgParams.height = dialogHeight;
                llDialog.setLayoutParams(dlgParams);
            }
        }

        // Used below without a null check, so the dialog layout must contain this view.
        LinearLayout llButtons = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        Typeface regularTypeFace = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface solidTypeFace = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface brandTypeFace = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
        // This is the column height unless every button in the group has a style, in which case
        // the loop below replaces it.
        int maxButtonHeight = this.columnIndex;
        // This value serves both as the argument to the background color layer and as the margin
        // added on each side of the window width.
        int spaceBetweenButtons = settings.getCustomer().getNickname();

        String backgroundColor = settings.getCustomer().getPayments();
        // A null or empty color falls back to white. Any other value must be a string that
        // Color.parseColor accepts.
        if (backgroundColor == null || backgroundColor.isEmpty()) backgroundColor = "#FFFFFF";

        dialog.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(backgroundColor), spaceBetweenButtons));

        // Sums the style widths of the group's buttons. A button whose style id matches no style
        // adds nothing. Example: styles 200, 200 and 150 wide give 550.
        int textWidths = 0;
        for (int i = 0; i < settings.getButtons().size(); i++){
            if (settings.getButtons().get(i).getGroupUuid().equals(buttonUuid)) {
                int buttonStyleId = settings.getButtons().get(i).getStyleId();
                for(int z = 0; z < settings.getCustomer().getExtra().size(); z++){
                    if(buttonStyleId == settings.getCustomer().getExtra().get(z).getId()){
                        textWidths += settings.getCustomer().getExtra().get(z).getWidth();
                        break;
                    }
                }
            }
        }

        // A style id of 0 marks a button with no style.
        boolean hasUnstyledButton = false;
        for (int i = 0; i < settings.getButtons().size(); i++){
            if (settings.getButtons().get(i).getGroupUuid().equals(buttonUuid) && settings.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // Only when every button has a style does the column height come from those styles
        if (!hasUnstyledButton) {
            // Every match overwrites maxButtonHeight, so the height kept is that of the last
            // styled button in list order, not the largest.
            for (int i = 0; i < settings.getButtons().size(); i++){
                if(settings.getButtons().get(i).getGroupUuid().equals(buttonUuid) && settings.getButtons().get(i).getStyleId() != 0) {
                    int buttonStyleId = settings.getButtons().get(i).getStyleId();
                    for(int j = 0; j < settings.getCustomer().getExtra().size(); j++){
                        if(buttonStyleId == settings.getCustomer().getExtra().get(j).getId()){
                            maxButtonHeight = settings.getCustomer().getExtra().get(j).getHeight();
                            break;
                        }
                    }
                }
            }
        }

        int baseWidth = cardWidth * 2;
        Display display = n().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical width in pixels, without subtracting system
        // decoration.
        display.getRealMetrics(outMetrics);
        float deviceWidth = outMetrics.widthPixels;
        // totalWidth keeps the unclamped sum, and it is used later to count lines even when
        // textWidths is replaced by baseWidth.
        float totalWidth = textWidths;

        // Example: widths summing to 1500 on a 1080-pixel display with cardWidth 300 give
        // textWidths = 600.
        if(totalWidth > deviceWidth) {
            textWidths = baseWidth;
        }

        int maxWidth = textWidths;
        boolean hasButtons = false;

        // A positive width on the matching discount entry overrides the computed width. Otherwise
        // the width stays as computed.
        for (int i = 0; i < settings.getDiscounts().size(); i++){
            if(settings.getDiscounts().get(i).getUuid().equals(buttonUuid) && settings.getDiscounts().get(i).getWidth() > 0) {
                maxWidth = settings.getDiscounts().get(i).getWidth();
                hasButtons = true;
                break;
            }
        }

        if(!hasButtons) {
            maxWidth = textWidths;
        }

        // Copying the current attributes means only the width changes. Example: maxWidth 600 and a
        // spacing of 8 give a window width of 616.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = maxWidth + ( 2 * spaceBetweenButtons);
        dialog.getWindow().setAttributes(params);

        // This is the number of lines. For example, totalWidth 1500 with maxWidth 600 gives
        // ceil(2.5) = 3. A totalWidth of 0 gives 0, or NaN, which casts to 0, so the count is
        // raised to 1 and one line is still built.
        int widthDiv = (int) Math.ceil(totalWidth / maxWidth);
        if (widthDiv == 0) {
            widthDiv = 1;
        }

        // columns maps a column position to its summed button height. added holds the indexes of
        // placed buttons, so no button is placed twice across lines.
        Map<Integer, Integer> columns = new HashMap<>();
        List<Integer> added = new ArrayList<>();
        // Each pass builds one line from buttons not yet in added. The pass stops at the first
        // button whose width would overflow maxWidth.
        for (int w = 0; w < widthDiv; w++) {
            LinearLayout llLine = new LinearLayout(n());
            LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            llLine.setLayoutParams(paramsLine);
            llLine.setOrientation(LinearLayout.HORIZONTAL);

            // Both counters reset for each line. lineCount is the column position within the line
            // and the key into columns, so column heights add up across lines by position.
            int accumulatedWidth = 0;
            int lineCount = 0;

            for (int i = 0; i < settings.getButtons().size(); i++) {
                if (added.contains(i)) {
                    continue;
                }
                if (settings.getButtons().get(i).getGroupUuid().equals(buttonUuid)) {

                    ButtonConfig buttonConfig = settings.getButtons().get(i);
                    int buttonStyle = buttonConfig.getStyleId();

                    // These defaults apply when no style matches: 16sp text and icon, white
                    // colors, and zero width and height.
                    float defaultTextSize = 16;
                    float textSize = defaultTextSize;
                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    String buttonBorderColor = "#FFFFFF";
                    String buttonTextColor = "#FFFFFF";
                    float buttonIconSize = defaultTextSize;
                    int cornerRadius = 0;
                    int buttonStroke = 0;
                    String buttonIconMargin = "";
                    String buttonTextMargin = "";

                    for(int j = 0; j < settings.getCustomer().getExtra().size(); j++) {
                        ButtonStyle buttonStyleObj = settings.getCustomer().getExtra().get(j);
                        if(buttonStyle == buttonStyleObj.getId()) {

                            // A zero text or icon size, or an empty color, in the style keeps the
                            // default. Margins are copied as they are and may be null.
                            if(buttonStyleObj.getTextSize() != 0) {
                                textSize = buttonStyleObj.getTextSize();
                            }
                            buttonStroke = buttonStyleObj.getBorderWidth();
                            buttonWidth = buttonStyleObj.getWidth();
                            buttonHeight = buttonStyleObj.getHeight();
                            cornerRadius = buttonStyleObj.getCornerRadius();
                            if(buttonStyleObj.getBorderColor() != null && !buttonStyleObj.getBorderColor().isEmpty()) {
                                buttonBorderColor = buttonStyleObj.getBorderColor();
                            }
                            if(buttonStyleObj.getTextColor() != null && !buttonStyleObj.getTextColor().isEmpty()) {
                                buttonTextColor = buttonStyleObj.getTextColor();
                            }
                            if(buttonStyleObj.getIconSize() != 0) {
                                buttonIconSize = buttonStyleObj.getIconSize();
                            }
                            buttonIconMargin = buttonStyleObj.getIconMargin();
                            buttonTextMargin = buttonStyleObj.getTextMargin();
                            break;
                        }
                    }

                    // A button without an image name becomes a Button, with the icon and text
                    // overlaid when it has an icon. A button with an image name becomes an
                    // ImageButton loaded from a file.
                    if(buttonConfig.getImageName() == null) {
                        TextView tvButtonIcon = new TextView(n());
                        TextView tvButtonText = new TextView(n());

                        Button button = new Button(n());
                        // With no elevation and no state-list animator, pressing does not raise
                        // the button. Its overlaid text views, at elevation 10, then stay drawn
                        // above it.
                        button.setElevation(0);
                        button.setStateListAnimator(null);
                        // A null transformation method drops the default all-caps rendering of
                        // Button text.
                        button.setTransformationMethod(null);
                        button.setPadding(0, 0, 0, 1);

                        if (buttonConfig.getIcon() != null) {
                            // The lookup tries regular, then solid, then fontastic. Each typeface
                            // is applied together with its lookup, so the font always matches the
                            // table the glyph came from.
                            String fontSolidIcon = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", buttonConfig.getIcon());

                            IconFonts.applyTypeface(tvButtonIcon, regularTypeFace);

                            if (fontSolidIcon == null || fontSolidIcon.isEmpty()) {
                                fontSolidIcon = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", buttonConfig.getIcon());
                                IconFonts.applyTypeface(tvButtonIcon, solidTypeFace);

                                if (fontSolidIcon == null || fontSolidIcon.isEmpty()) {
                                    fontSolidIcon = IconFonts.getIconGlyph("fonts/fontastic.xml", buttonConfig.getIcon());
                                    IconFonts.applyTypeface(tvButtonIcon, brandTypeFace);
                                }
                            }

                            tvButtonIcon.setText(fontSolidIcon);
                            tvButtonIcon.setElevation(10);
                            tvButtonIcon.setGravity(Gravity.CENTER);
                            tvButtonIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonIconSize);

                            if(buttonIconMargin != null) {
                                if (!buttonIconMargin.isEmpty()) {
                                    // The margin format is "x,y" and is applied as left and top
                                    // padding in pixels. Any other number of parts leaves the
                                    // padding unchanged.
                                    String[] split = buttonIconMargin.split(",");
                                    if (split.length == 2) {
                                        tvButtonIcon.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                    }
                                }
                            }

                            // The text color falls back from the button's own color, to the
                            // style's color, to white, whenever Color.parseColor rejects a value.
                            try {
                                tvButtonIcon.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                            } catch (Exception el) {
                                try {
                                    tvButtonIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception el2) {
                                    tvButtonIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (buttonConfig.getText() != null) {
                                tvButtonText.setText(buttonConfig.getText());
                                tvButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                tvButtonText.setElevation(10);
                                tvButtonText.setGravity(Gravity.CENTER);

                                if(buttonTextMargin != null) {
                                    if (!buttonTextMargin.isEmpty()) {
                                        String[] split = buttonTextMargin.split(",");
                                        if (split.length == 2) {
                                            tvButtonText.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                        }
                                    }
                                }

                                try {
                                    tvButtonText.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception el) {
                                    try {
                                        tvButtonText.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception el2) {
                                        tvButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        } else {
                            // Without an icon, the text is drawn by the Button itself and no
                            // overlay is used.
                            if (buttonConfig.getText() != null) {
                                button.setText(buttonConfig.getText());
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                try {
                                    button.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception el) {
                                    try {
                                        button.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception el2) {
                                        button.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        }

                        // The plain color is replaced by a rounded, bordered layer only when the
                        // stroke or radius is positive. A rejected color leaves a plain white
                        // background.
                        try {
                            button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                            if (buttonStroke > 0 || cornerRadius > 0) {
                                button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonStroke, cornerRadius));
                            }
                        } catch (Exception el) {
                            button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        // Width and height are in pixels and come from the style. Both are 0 when
                        // no style matched.
                        button.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1.0f)
                        );

                        bindButton(buttonUuid, buttonConfig.getAction(), button, dialog);

                        // Stack the button under an existing column whose height it completes
                        int count = 0;
                        boolean found = false;
                        continueTopLevel:
                        {
                            // Any exception during the search is printed and leaves found false.
                            // The button then goes down the new-column path instead.
                            try {
                                for (; count < llButtons.getChildCount(); count++) {

                                    // Only lines from earlier passes are searched, because llLine
                                    // is added to llButtons only after its own pass ends. A button
                                    // can therefore be stacked only under a column built on a
                                    // previous line.
                                    LinearLayout child = (LinearLayout) llButtons.getChildAt(count);
                                    for (int y = 0; y < child.getChildCount(); y++) {

                                        LinearLayout lineChild = (LinearLayout) child.getChildAt(y);
                                        if (lineChild == null) {
                                            continue;
                                        }

                                        int columnTmp = 0;
                                        for (int inf = 0; inf < columns.size(); inf++) {
                                            columnTmp = columns.get(y);
                                        }

                                        // A button is stacked only when it brings the column
                                        // exactly to maxButtonHeight. For example, with a max of
                                        // 200 and a column at 120, an 80-high button is stacked,
                                        // but a 100-high one starts a new column.
                                        if (columnTmp < maxButtonHeight && (columnTmp + buttonHeight) == maxButtonHeight) {

                                            if (buttonConfig.getIcon() != null) {

                                                FrameLayout frameLayout = new FrameLayout(n());
                                                frameLayout.setLayoutParams(
                                                        new LinearLayout.LayoutParams(
                                                                buttonWidth,
                                                                buttonHeight,
                                                                1.0f)
                                                );
                                                frameLayout.addView(button);
                                                frameLayout.addView(tvButtonIcon);
                                                frameLayout.addView(tvButtonText);
                                                lineChild.addView(frameLayout);
                                            } else {
                                                lineChild.addView(button);
                                            }

                                            added.add(i);
                                            found = true;
                                            break continueTopLevel;
                                        }
                                    }
                                }
                            } catch (Exception el) {
                                el.printStackTrace();
                            } // end try
                        }

                        // This check runs after the stacking search, even for a button that was
                        // just stacked. That button stays placed and the line still ends here.
                        int newWidth = accumulatedWidth + buttonWidth;
                        // Ending the line leaves this button unplaced so a later line can take it.
                        // Only widthDiv lines are built, so buttons still unplaced after the last
                        // line are not shown.
                        if (newWidth > maxWidth) {
                            break;
                        }

                        if (!found) {
                            // A new vertical column is started with this button, and its width is
                            // counted against the line.
                            LinearLayout llColumn = new LinearLayout(n());
                            LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            llColumn.setLayoutParams(paramsColumn);
                            llColumn.setOrientation(LinearLayout.VERTICAL);

                            added.add(i);

                            if (buttonConfig.getIcon() != null) {

                                FrameLayout frameLayout = new FrameLayout(n());
                                frameLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                buttonWidth,
                                                buttonHeight,
                                                1.0f)
                                );
                                frameLayout.addView(button);
                                frameLayout.addView(tvButtonIcon);
                                frameLayout.addView(tvButtonText);
                                llColumn.addView(frameLayout);
                            } else {
                                llColumn.addView(button);
                            }

                            llLine.addView(llColumn);

                            // Example: column 0 of the first line holds a 120-high button, and
                            // column 0 of the next line adds 80, giving 200.
                            if (columns.get(lineCount) != null) {
                                columns.put(lineCount, columns.get(lineCount) + buttonHeight);
                            } else {
                                columns.put(lineCount, buttonHeight);
                            }

                            lineCount += 1;
                            accumulatedWidth = newWidth;
                        }
                    } else {

                        TextView tvButtonText = new TextView(n());

                        ImageButton button = new ImageButton(n());

                        // The file is read from custom/<imageName>.png under the app's external
                        // files directory. If the file is missing, the button has no image but is
                        // still sized, styled and bound.
                        String filename = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", buttonConfig.getImageName());

                        File file = new File(filename);
                        if(file.exists()) {
                            // BitmapFactory.decodeFile returns null for a file it cannot decode.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            button.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }

                        // Together these keep the image's aspect ratio inside the fixed button
                        // size.
                        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        button.setAdjustViewBounds(true);

                        if (buttonConfig.getText() != null) {
                            tvButtonText.setText(buttonConfig.getText());
                            tvButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            tvButtonText.setElevation(10);
                            tvButtonText.setGravity(Gravity.CENTER);

                            if(buttonTextMargin != null) {
                                if (!buttonTextMargin.isEmpty()) {
                                    String[] split = buttonTextMargin.split(",");
                                    if (split.length == 2) {
                                        tvButtonText.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                    }
                                }
                            }

                            try {
                                tvButtonText.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                            } catch (Exception el) {
                                try {
                                    tvButtonText.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception el2) {
                                    tvButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                            if (buttonStroke > 0 || cornerRadius > 0) {
                                button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonStroke, cornerRadius));
                            }
                        } catch (Exception el) {
                            button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        button.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1.0f)
                        );

                        bindImageButton(buttonUuid, buttonConfig.getAction(), button, dialog);

                        // Stack the button under an existing column whose height it completes
                        int count = 0;
                        boolean found = false;
                        continueTopLevel2:
                        {
                            try {
                                for (; count < llButtons.getChildCount(); count++) {

                                    LinearLayout child = (LinearLayout) llButtons.getChildAt(count);
                                    for (int y = 0; y < child.getChildCount(); y++) {

                                        LinearLayout lineChild = (LinearLayout) child.getChildAt(y);
                                        if (lineChild == null) {
                                            continue;
                                        }

                                        int columnTmp = 0;
                                        for (int inf = 0; inf < columns.size(); inf++) {
                                            columnTmp = columns.get(y);
                                        }

                                        if (columnTmp < maxButtonHeight && (columnTmp + buttonHeight) == maxButtonHeight) {

                                            if (buttonConfig.getIcon() != null) {

                                                FrameLayout frameLayout = new FrameLayout(n());
                                                frameLayout.setLayoutParams(
                                                        new LinearLayout.LayoutParams(
                                                                buttonWidth,
                                                                buttonHeight,
                                                                1.0f)
                                                );
                                                frameLayout.addView(button);
                                                frameLayout.addView(tvButtonText);
                                                lineChild.addView(frameLayout);
                                            } else {
                                                lineChild.addView(button);
                                            }

                                            added.add(i);
                                            found = true;
                                            break continueTopLevel2;
                                        }
                                    }
                                }
                            } catch (Exception el) {
                                el.printStackTrace();
                            } // end try
                        }

                        int newWidth = accumulatedWidth + buttonWidth;
                        if (newWidth > maxWidth) {
                            break;
                        }

                        if (!found) {
                            LinearLayout llColumn = new LinearLayout(n());
                            LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            llColumn.setLayoutParams(paramsColumn);
                            llColumn.setOrientation(LinearLayout.VERTICAL);

                            added.add(i);

                            if (buttonConfig.getIcon() != null) {

                                FrameLayout frameLayout = new FrameLayout(n());
                                frameLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                buttonWidth,
                                                buttonHeight,
                                                1.0f)
                                );
                                frameLayout.addView(button);
                                frameLayout.addView(tvButtonText);
                                llColumn.addView(frameLayout);
                            } else {
                                llColumn.addView(button);
                            }

                            llLine.addView(llColumn);

                            if (columns.get(lineCount) != null) {
                                columns.put(lineCount, columns.get(lineCount) + buttonHeight);
                            } else {
                                columns.put(lineCount, buttonHeight);
                            }

                            lineCount += 1;
                            accumulatedWidth = newWidth;
                        }
                    }
                }
            }

            // The line is added even when no button was placed in it.
            llButtons.addView(llLine);
        }

        // The information area takes the dialog height minus the column height. Example: 800 − 200
        // = 600.
        if (dialogHeight > 0) {
            LinearLayout llTxtInfo = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (llTxtInfo != null) {
                ViewGroup.LayoutParams txtParamsLand = llTxtInfo.getLayoutParams();
                txtParamsLand.height = dialogHeight - maxButtonHeight;
                llTxtInfo.setLayoutParams(txtParamsLand);
            }
        }
    }

}
