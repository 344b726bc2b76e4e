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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ServerAccount;
import app.sync.ViewUtils;
import br.com.torvelio.pdvdroid.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment that builds the sale dialogs and lays out their configured buttons in rows and columns
 * taken from the shared static settings.
 */
public class SaleFragment extends Fragment {

    /**
     * Static, so every instance of this fragment reads and sees the same settings object.
     */
    static ReceiptData settings;

    private AppCompatDialog orderDialog, paymentDialog, pendingDialog, confirmDialog2;

    /**
     * Read by layoutButtons as the starting target column height. It stays in force when the page
     * has an unstyled button.
     */
    private int defaultPaymentType;

    /**
     * Twice this value replaces the summed button width when that sum is wider than the display.
     */
    private int defaultPaymentId;

    private ArrayList<ServerAccount> clientLabels;

    private Map<Integer, String> clientNamesById;

    private Spinner clientSpinner;

    /**
     * Show driver options dialog.
     */
    private void showDriverDialog() {
        AlertDialog.Builder paymentsDialogBuilder = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);

        paymentsDialogBuilder = ViewUtils.applyTitle(paymentsDialogBuilder, n(), settings, "DriverDialog", "");

        LayoutInflater inflater = getLayoutInflater();

        View paymentsView = inflater.inflate(R.layout.dialog_driver, null);
        paymentsDialogBuilder.r(paymentsView);

        // Other dialogs are dismissed first so that the driver dialog is the only one showing.
        if (pendingDialog != null)
            pendingDialog.dismiss();

        if (orderDialog != null)
            orderDialog.dismiss();

        if (confirmDialog2 != null)
            confirmDialog2.dismiss();

        paymentDialog = paymentsDialogBuilder.a();

        setFullscreenFlags(paymentDialog);

        sizeDialog(paymentDialog, "DriverDialog");

        // show() must come before layoutButtons and findViewById, because the dialog's content
        // views are only installed once it is shown.
        paymentDialog.show();

        layoutButtons(paymentDialog, "DriverDialog");

        int customerTextSize = settings.getCustomer().getTextSize();
        // A text size of 0 means it is unset, so the spinner falls back to 14.
        if (customerTextSize == 0) customerTextSize = 14;

        clientSpinner = paymentDialog.findViewById(R.id.spinnerDriver);

        ArrayList<String> items = new ArrayList<>();

        clientNamesById = new HashMap<>();

        // Only active accounts are listed. Accounts that share an id collapse to the last one in
        // clientLabels.
        for (ServerAccount it : clientLabels) {
            if (it.isActive())
                clientNamesById.put(it.getId(), String.format("%s - %s", it.getName(), it.getAddress()));
        }

        // HashMap iteration order is unspecified, so spinner positions follow neither clientLabels
        // order nor id order.
        for (Map.Entry<Integer, String> entry : clientNamesById.entrySet()) {
            items.add(entry.getValue());
        }

        ViewUtils.applySpinnerBorder(n(), clientSpinner, settings);

        clientSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), customerTextSize, items));

        runWindowCommands("DriverDialog", "");
    }

    /**
     * Layout the buttons in the dialog
     *
     * @param dialog The dialog
     * @param page   The page
     */
    private void layoutButtons(final AppCompatDialog dialog, String page) {

        // The first discount entry for this page with a positive height wins. That height is also
        // used below to size llInformation.
        int overriddenHeight = 0;

        for (int i = 0; i < settings.getDiscounts().size(); i++) {
            if (settings.getDiscounts().get(i).getPage().equals(page)) {
                if (settings.getDiscounts().get(i).getHeight() > 0) {
                    overriddenHeight = settings.getDiscounts().get(i).getHeight();
                    break;
                }
            }
        }

        if (overriddenHeight > 0) {
            LinearLayout llDialog = dialog.findViewById(R.id.llDialog);
            if (llDialog != null) {
                ViewGroup.LayoutParams params = llDialog.getLayoutParams();
                params.height = overriddenHeight;
                llDialog.setLayoutParams(params);
            }
        }

        LinearLayout grid = dialog.findViewById(R.id.llDialogButtons);

        // The typefaces are loaded once per layout pass and shared by every button built below.
        Typeface faRegular = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface fastic = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");

        // Target height a column must reach. A button is stacked under an existing column only
        // when it brings that column to exactly this height.
        int maxButtonsTopPadding = defaultPaymentType;

        int buttonsTopPadding = settings.getCustomer().getDialogPadding();

        String dialogBackground = settings.getCustomer().getDialogBackground();
        // An unset background falls back to white. A set value must be parseable by
        // Color.parseColor, because no exception is caught here.
        if (dialogBackground == null || dialogBackground.isEmpty()) dialogBackground = "#FFFFFF";

        dialog.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(dialogBackground), buttonsTopPadding));

        int maxWidth = 0;

        // Sums the widths of the page's styled buttons. A button whose style id matches no style
        // adds nothing, and neither does an unstyled one.
        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getPage().equals(page)) {
                int styleId = settings.getButtons().get(i).getStyleId();
                for (int s = 0; s < settings.getCustomer().getButtonStyles().size(); s++) {
                    if (styleId == settings.getCustomer().getButtonStyles().get(s).getId()) {
                        maxWidth += (settings.getCustomer().getButtonStyles().get(s).getWidth());
                        break;
                    }
                }
            }
        }

        // A button without a style keeps the default column height
        boolean hasUnstyledButton = false;

        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getPage().equals(page) && settings.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // With only styled buttons on the page, the target height becomes the height of the last
        // matching button in list order, because the outer loop never breaks.
        if (!hasUnstyledButton) {
            for (int i = 0; i < settings.getButtons().size(); i++) {
                if (settings.getButtons().get(i).getPage().equals(page) && settings.getButtons().get(i).getStyleId() != 0) {
                    int styleId = settings.getButtons().get(i).getStyleId();
                    for (int s = 0; s < settings.getCustomer().getButtonStyles().size(); s++) {
                        if (styleId == settings.getCustomer().getButtonStyles().get(s).getId()) {
                            maxButtonsTopPadding = settings.getCustomer().getButtonStyles().get(s).getHeight();
                            break;
                        }
                    }
                }
            }
        }

        int maxHeight = defaultPaymentId * 2;

        DisplayMetrics metrics = new DisplayMetrics();

        Display display = n().getWindowManager().getDefaultDisplay();

        display.getRealMetrics(metrics);

        // Keeps the original summed width even if maxWidth is replaced below. The row count is
        // derived from this value.
        float dialogWidthCorrection = maxWidth;
        float realWidth = metrics.widthPixels;
        // Compared in real pixels, system bars included. For example, a sum of 1500 on a 1280 px
        // display sets maxWidth to twice defaultPaymentId.
        if (dialogWidthCorrection > realWidth) {
            maxWidth = maxHeight;
        }

        boolean maxDialogButtonWidthDeclared = false;
        int maxDialogButtonWidth = 0;

        // A positive width from the first matching discount entry caps each row. Only when none is
        // declared is maxWidth used.
        for (int i = 0; i < settings.getDiscounts().size(); i++) {
            if (settings.getDiscounts().get(i).getPage().equals(page)) {
                if (settings.getDiscounts().get(i).getWidth() > 0) {
                    maxDialogButtonWidth = settings.getDiscounts().get(i).getWidth();
                    maxDialogButtonWidthDeclared = true;
                    break;
                }
            }
        }

        if (!maxDialogButtonWidthDeclared) {
            maxDialogButtonWidth = maxWidth;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());

        // The padding counts on both sides. For example, padding 16 with a 600 px row width gives
        // a 632 px window.
        lp.width = (buttonsTopPadding * 2)
                + maxDialogButtonWidth;

        dialog.getWindow().setAttributes(lp);

        // Number of rows to build. For example, a 900 px sum with a 400 px row limit gives
        // ceil(2.25) = 3 rows.
        int columns = (int) Math.ceil(dialogWidthCorrection / maxDialogButtonWidth);
        // A page with no styled buttons gives 0. Forcing 1 still builds and adds one row.
        if (columns == 0) columns = 1;

        // Maps a column index to the total height stacked in that column across all rows.
        Map<Integer, Integer> columnsList = new HashMap<>();
        // Indices into settings.getButtons() that are already placed, so each button appears at
        // most once across all rows.
        List<Integer> rendered = new ArrayList<>();

        // Each pass builds one horizontal row. Buttons still unplaced after the last pass are not
        // added to the dialog.
        for (int i = 0; i < columns; i++) {
            LinearLayout lLayout = new LinearLayout(n());
            lLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            lLayout.setOrientation(LinearLayout.HORIZONTAL);

            // i2 resets per row, so the k-th column of every row adds to the same columnsList
            // entry.
            int i2 = 0;
            int w = 0;

            for (int s = 0; s < settings.getButtons().size(); s++) {

                // A button that ended a previous row by overflowing was left out of rendered, so
                // it is retried here at the start of this row.
                if (rendered.contains(s))
                    continue;

                final ButtonConfig rowData = settings.getButtons().get(s);

                if (rowData.getPage().equals(page)) {

                    Button tv;

                    boolean pivoted = false;

                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    // Defaults apply when the style id matches no style. In that case width and
                    // height stay 0.
                    int buttonTextAppearance = 16;
                    int buttonCornerRadius = 0;
                    int buttonBorderSize = 0;
                    String buttonBorderColor = "#FFFFFF";
                    String buttonTextColor = "#FFFFFF";
                    String buttonIconSize = "";
                    String buttonTextSize = "";
                    int buttonIconTextAppearance = 16;

                    int styleId = rowData.getStyleId();

                    Iterator<ButtonStyle> styles = settings.getCustomer().getButtonStyles().iterator();
                    while (styles.hasNext()) {
                        ButtonStyle style = styles.next();
                        if (styleId == style.getId()) {
                            // A text or icon size of 0 in the style means unset, so 16 sp is used.
                            if (style.getTextSize() != 0)
                                buttonTextAppearance = style.getTextSize();
                            else
                                buttonTextAppearance = 16;
                            buttonCornerRadius = style.getCornerRadius();
                            buttonWidth = style.getWidth();
                            buttonHeight = style.getHeight();
                            buttonBorderSize = style.getBorderSize();
                            if (style.getBorderColor() != null && !style.getBorderColor().isEmpty())
                                buttonBorderColor = style.getBorderColor();
                            if (style.getTextColor() != null && !style.getTextColor().isEmpty())
                                buttonTextColor = style.getTextColor();
                            if (style.getIconSize() != 0)
                                buttonIconTextAppearance = style.getIconSize();
                            else
                                buttonIconTextAppearance = 16;

                            // These strings are expected as "left,top" in pixels. Any other part
                            // count is ignored, and non-integer parts throw NumberFormatException,
                            // which nothing here catches.
                            buttonIconSize = style.getIconPadding();
                            buttonTextSize = style.getTextPadding();
                            break;
                        }
                    }

                    if (rowData.getImage() == null) {

                        TextView tvIcon = new TextView(n());
                        TextView tvText = new TextView(n());
                        tv = new Button(n());
                        // Removing the Button's default elevation and press animation keeps it
                        // flat. setTransformationMethod(null) below drops the default all-caps
                        // text.
                        tv.setElevation(0);
                        tv.setStateListAnimator(null);
                        tv.setTransformationMethod(null);
                        tv.setPadding(0, 0, 0,  1);

                        // With an icon, the Button only paints the background. The glyph and label
                        // are separate views stacked over it in a FrameLayout.
                        if (rowData.getIcon() != null) {
                            // The glyph is looked up in regular, then solid, then fontastic. The
                            // typeface is switched at each step so it matches the map the glyph
                            // came from. The last lookup is used even if it is empty.
                            String glyphString = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", rowData.getIcon());
                            IconFonts.applyTypeface(tvIcon, faRegular);
                            if (glyphString == null || glyphString.isEmpty()) {
                                glyphString = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", rowData.getIcon());
                                IconFonts.applyTypeface(tvIcon, faSolid);
                                if (glyphString == null || glyphString.isEmpty()) {
                                    glyphString = IconFonts.getIconGlyph("fonts/fontastic.xml", rowData.getIcon());
                                    IconFonts.applyTypeface(tvIcon, fastic);
                                }
                            }

                            tvIcon.setText(glyphString);
                            // An elevation above the Button's makes the overlaid glyph and label
                            // draw on top of it inside the frame.
                            tvIcon.setElevation(10);
                            tvIcon.setGravity(Gravity.CENTER);
                            tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonIconTextAppearance);
                            if (buttonIconSize != null && !buttonIconSize.isEmpty()) {
                                String[] parts = buttonIconSize.split(",");
                                if (parts.length == 2)
                                    tvIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }

                            // Colour fallback order: the row's own text colour, then the style's
                            // text colour, then white. A null colour string also lands in the
                            // catch.
                            try {
                                tvIcon.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tvIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tvIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (rowData.getText() != null) {
                                tvText.setText(rowData.getText());
                                tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);
                                tvText.setElevation(10);
                                tvText.setGravity(Gravity.CENTER);
                                if (buttonTextSize != null && !buttonTextSize.isEmpty()) {
                                    String[] parts = buttonTextSize.split(",");

                                    if (parts.length == 2)
                                        tvText.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                                }

                                try {
                                    tvText.setTextColor(Color.parseColor(rowData.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        tvText.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception e2) {
                                        tvText.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                        } else if (rowData.getText() != null) {
                            tv.setText(rowData.getText());
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);

                            try {
                                tv.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tv.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        // A corner radius or border replaces the plain colour. Any unparsable
                        // colour, including the border colour, turns the whole background white.
                        try {
                            tv.setBackgroundColor(Color.parseColor(rowData.getBackgroundColor()));
                            if (buttonCornerRadius > 0 || buttonBorderSize > 0)
                                tv.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(rowData.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonCornerRadius, buttonBorderSize));
                        } catch (Exception e) {
                            tv.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        tv.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));

                        bindButton(page, rowData.getAction(), tv, dialog);

                        //update vertical
                        for (int p = 0; p < grid.getChildCount(); p++) {
                            try {
                                // Only rows already added to grid are scanned, because the current
                                // row is attached after its loop ends. A child that is not a
                                // LinearLayout, or a column with no recorded height, throws. The
                                // catch then ends the scan, and the button goes to the horizontal
                                // placement unless it was already stacked.
                                LinearLayout row = (LinearLayout) grid.getChildAt(p);

                                for (int r = 0; r < row.getChildCount(); r++) {
                                    LinearLayout column = (LinearLayout) row.getChildAt(r);

                                    if (column == null)
                                        continue;

                                    int vertical = 0;

                                    for (int q = 0; q < columnsList.size(); q++) {
                                        vertical = columnsList.get(r);
                                    }

                                    // For example, with a target of 120, a column at 60 takes a
                                    // 60-high button but not a 50- or 70-high one.
                                    if (vertical < maxButtonsTopPadding && vertical + buttonHeight == maxButtonsTopPadding) {

                                        if (rowData.getIcon() != null) {
                                            FrameLayout fl = new FrameLayout(n());
                                            fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                            fl.addView(tv);
                                            fl.addView(tvIcon);
                                            fl.addView(tvText);

                                            column.addView(fl);
                                        } else {
                                            column.addView(tv);
                                        }
                                        rendered.add(s);
                                        pivoted = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Update horizontal
                        if (w + buttonWidth > maxDialogButtonWidth)
                            break;

                        if (!pivoted) {
                            LinearLayout column = new LinearLayout(n());
                            column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            column.setOrientation(LinearLayout.VERTICAL);

                            rendered.add(s);

                            if (rowData.getIcon() != null) {
                                FrameLayout fl = new FrameLayout(n());
                                fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                fl.addView(tv);
                                fl.addView(tvIcon);
                                fl.addView(tvText);

                                column.addView(fl);
                            } else {
                                column.addView(tv);
                            }

                            lLayout.addView(column);

                            if (columnsList.get(i2) != null) {
                                columnsList.put(i2, columnsList.get(i2) + buttonHeight);
                            } else {
                                columnsList.put(i2, buttonHeight);
                            }
                            i2++;

                            w += buttonWidth;
                        }
                    } else {
                        // tvIcon here holds the text label drawn over the image. It is framed, and
                        // so shown, only when the row also has an icon.
                        TextView tvIcon = new TextView(n());

                        ImageButton ibtn = new ImageButton(n());
                        // Images are read from <external files dir>/custom/<image>.png. If the
                        // file is missing, the button keeps no image but is still placed and
                        // bound.
                        File icon = new File(n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", rowData.getImage()));
                        if (icon.exists()) {
                            Bitmap b = BitmapFactory.decodeFile(icon.getAbsolutePath());
                            Drawable drawable = new BitmapDrawable(getResources(), b);
                            ibtn.setImageDrawable(drawable);
                        }
                        ibtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ibtn.setAdjustViewBounds(true);

                        if (rowData.getText() != null) {
                            tvIcon.setText(rowData.getText());
                            tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);
                            tvIcon.setElevation(10);
                            tvIcon.setGravity(Gravity.CENTER);
                            if (buttonTextSize != null && !buttonTextSize.isEmpty()) {
                                String[] parts = buttonTextSize.split(",");

                                if (parts.length == 2)
                                    tvIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }

                            try {
                                tvIcon.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tvIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tvIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            ibtn.setBackgroundColor(Color.parseColor(rowData.getBackgroundColor()));
                            if (buttonCornerRadius > 0 || buttonBorderSize > 0)
                                ibtn.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(rowData.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonCornerRadius, buttonBorderSize));
                        } catch (Exception e) {
                            ibtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        ibtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));

                        bindImageButton(page, rowData.getAction(), ibtn, dialog);

                        //update vertical
                        for (int p = 0; p < grid.getChildCount(); p++) {
                            try {
                                LinearLayout row = (LinearLayout) grid.getChildAt(p);

                                for (int r = 0; r < row.getChildCount(); r++) {
                                    LinearLayout column = (LinearLayout) row.getChildAt(r);

                                    if (column == null)
                                        continue;

                                    int vertical = 0;

                                    for (int q = 0; q < columnsList.size(); q++) {
                                        vertical = columnsList.get(r);
                                    }

                                    if (vertical < maxButtonsTopPadding && vertical + buttonHeight == maxButtonsTopPadding) {

                                        if (rowData.getIcon() != null) {
                                            FrameLayout fl = new FrameLayout(n());
                                            fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                            fl.addView(ibtn);
                                            fl.addView(tvIcon);

                                            column.addView(fl);
                                        } else {
                                            column.addView(ibtn);
                                        }
                                        rendered.add(s);
                                        pivoted = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Update horizontal
                        if (w + buttonWidth > maxDialogButtonWidth)
                            break;

                        if (!pivoted) {
                            LinearLayout column = new LinearLayout(n());
                            column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            column.setOrientation(LinearLayout.VERTICAL);

                            rendered.add(s);

                            if (rowData.getIcon() != null) {
                                FrameLayout fl = new FrameLayout(n());
                                fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                fl.addView(ibtn);
                                fl.addView(tvIcon);

                                column.addView(fl);
                            } else {
                                column.addView(ibtn);
                            }

                            lLayout.addView(column);

                            if (columnsList.get(i2) != null) {
                                columnsList.put(i2, columnsList.get(i2) + buttonHeight);
                            } else {
                                columnsList.put(i2, buttonHeight);
                            }
                            i2++;

                            w += buttonWidth;
                        }
                    }
                }
            }

            grid.addView(lLayout);
        }

        if (overriddenHeight > 0) {
            LinearLayout llInformation = dialog.findViewById(R.id.llInformation);
            if (llInformation != null) {
                ViewGroup.LayoutParams params = llInformation.getLayoutParams();
                // The information area gets whatever the overridden dialog height leaves after the
                // target column height. For example, 700 - 120 gives 580.
                params.height = overriddenHeight - maxButtonsTopPadding;
                llInformation.setLayoutParams(params);
            }
        }
    }
}
