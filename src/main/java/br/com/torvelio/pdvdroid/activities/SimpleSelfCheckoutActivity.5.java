package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import app.sync.ButtonConfig;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Activity that builds the self-checkout dialogs. Button layout for a dialog comes entirely from
 * the shared static session.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    /**
     * Shared by every instance of the activity. It must be set before applyDialogLayout runs,
     * because every read below dereferences it without a null check.
     */
    static ReceiptData session;

    private int baseSpacing;

    private Handler handler;
    private Runnable idleRunnable;

    /**
     * Sizes the dialog for the given code and lays out its non-payment buttons in rows of columns.
     * A button can also be stacked under a column from an earlier row when it exactly fills that
     * column up to finalBH. Finally it sizes the information area and the spacer.
     */
    private void applyDialogLayout(g_2 dialogfr, String code) {
        Map<Integer, Integer> colHeight;
        ArrayList<Integer> currIndex;
        int dialogHeight = 0;
        // The first discount entry with this code and a positive height sets the dialog height. If
        // none has one, dialogHeight stays 0 and both the dialog and the information area keep
        // their layout heights.
        for (int h = 0; h < session.getDiscounts().size(); h++) {
            if (session.getDiscounts().get(h).getCode().equals(code) && session.getDiscounts().get(h).getHeight() > 0) {
                dialogHeight = session.getDiscounts().get(h).getHeight();
                break;
            }
        }
        if (dialogHeight > 0) {
            LinearLayout dialog = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (dialog != null) {
                ViewGroup.LayoutParams params = dialog.getLayoutParams();
                params.height = dialogHeight;
                dialog.setLayoutParams(params);
            }
        }

        // The dialog layout must contain llDialogButtons: addView on it further down has no null
        // check.
        LinearLayout currLayView = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        colHeight = new HashMap<>();

        Typeface regular, solid, brands;

        // Loaded once per call and shared by every icon view built below.
        regular = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontawesome-regular.ttf");
        solid = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontawesome-solid.ttf");
        brands = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontastic.ttf");

        // finalBH is the target column height that stacking aims for. It starts at baseSpacing and
        // may be replaced by a style height below.
        int finalBH = baseSpacing, dialogRad = session.getCustomer().getCornerRadius();

        String dialogBg = session.getCustomer().getBackgroundColor();
        // Color.parseColor throws on a malformed string and is not caught here, so a non-empty
        // customer background must be a valid colour.
        if (dialogBg == null || dialogBg.isEmpty()) dialogBg = "#FFFFFF";

        dialogfr.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(dialogBg), dialogRad));

        int dcWidth = 0, dialogWidth, taskWidth;
        boolean ignorAll = false;

        // Sum of the style widths of all matching non-payment buttons. A button whose style id
        // matches no style adds nothing, so dcWidth can be 0.
        for (int h = 0; h < session.getButtons().size(); h++) {
            if (!isPaymentButton(session.getButtons().get(h)) && session.getButtons().get(h).getCode().equals(code)) {
                int iblIdx = session.getButtons().get(h).getStyleId();
                for (int lh = 0; lh < session.getCustomer().getButtonStyles().size(); lh++)
                    if (iblIdx == session.getCustomer().getButtonStyles().get(lh).getId()) {
                        dcWidth += session.getCustomer().getButtonStyles().get(lh).getWidth();
                        break;
                    }
            }
        }

        // If any matching button has style id 0, finalBH is left at baseSpacing.
        for (int h = 0; h < session.getButtons().size(); h++)
            if (!isPaymentButton(session.getButtons().get(h)) && session.getButtons().get(h).getCode().equals(code))
                if (session.getButtons().get(h).getStyleId() == 0) {
                    ignorAll = true;
                    break;
                }

        // The inner break only leaves the style search. The outer loop keeps going, so the last
        // matching button whose style is found decides finalBH.
        if (!ignorAll)
            for (int h = 0; h < session.getButtons().size(); h++) {
                if (!isPaymentButton(session.getButtons().get(h)) && session.getButtons().get(h).getCode().equals(code) &&
                    session.getButtons().get(h).getStyleId() != 0) {
                    int buttonIdx = session.getButtons().get(h).getStyleId();
                    for (int lh = 0; lh < session.getButtons().size(); lh++) {
                        if (!isPaymentButton(session.getButtons().get(lh)) && buttonIdx == session.getCustomer().getButtonStyles().get(lh).getId()) {
                            finalBH = session.getCustomer().getButtonStyles().get(lh).getHeight();
                            break;
                        }
                    }
                }
            }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // The 20px margin applies only when the summed width is wider than the full screen. A sum
        // between widthPixels - 20 and widthPixels is kept as is.
        int screenWidth = (int) (metrics.widthPixels - 20.0F);
        dialogWidth = dcWidth > metrics.widthPixels ? screenWidth : dcWidth;
        taskWidth = 0; boolean _continueX = false;

        // A matching discount entry with a positive width overrides the computed width. The first
        // such entry wins.
        for (int h = 0; h < session.getDiscounts().size(); h++) {
            if (session.getDiscounts().get(h).getCode().equals(code)) {
                if (session.getDiscounts().get(h).getWidth() > 0) {
                    taskWidth = session.getDiscounts().get(h).getWidth();
                    _continueX = true;
                    break;
                }
            }
        }

        if (_continueX)
            dialogWidth = taskWidth;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogfr.getWindow().getAttributes());

        // Window width is the content width plus the corner radius on each side, e.g. 600 + 2 * 12
        // = 624.
        layoutParams.width = dialogWidth + 2 * dialogRad;

        dialogfr.getWindow().setAttributes(layoutParams);

        int columns, cCount;
        // Number of row passes, e.g. dcWidth 1500 and dialogWidth 1060 give ceil(1.415) = 2. If
        // both are 0, 0f/0 is NaN and casts to 0, which the next line raises to 1.
        columns = (int) Math.ceil((float) dcWidth / dialogWidth);

        if (columns == 0) columns = 1;
        currIndex = new ArrayList<>();

        // Each pass builds one horizontal row of vertical columns. taskWidth (now the row's used
        // width) and cCount (column position) restart at 0.
        for (int h = 0; h < columns; h++) {
            taskWidth = 0; cCount = 0;

            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int lh = 0; lh < session.getButtons().size(); lh++) {
                // currIndex holds the button indices already placed, so later passes skip them. A
                // button that ended a row for lack of width is not recorded and is retried in the
                // next pass.
                if (!currIndex.contains(lh)) {
                    ButtonConfig buttonConfig;
                    buttonConfig = session.getButtons().get(lh);
                    if (isPaymentButton(buttonConfig)) continue;
                    if (!buttonConfig.getCode().equals(code)) continue;
                    else {
                        int buttonIdx = buttonConfig.getStyleId(), buttonWidth;
                        String buttonTxC = "#FFFFFF", buttonBgC = "#FFFFFF", fileLyI = "",
                                buttonPadding = "";

                        int buttonTxS, cornerRadius, buttonHeight, blWidth, iconSize = 16;
                        buttonWidth = buttonHeight = blWidth = cornerRadius = 0;
                        buttonTxS = 16;

                        for (int lhg = 0; lhg < session.getCustomer().getButtonStyles().size(); lhg++) {
                            if (buttonIdx == session.getCustomer().getButtonStyles().get(lhg).getId()) {
                                if (session.getCustomer().getButtonStyles().get(lhg).getTextSize() != 0)
                                    buttonTxS = session.getCustomer().getButtonStyles().get(lhg).getTextSize();
                                blWidth = session.getCustomer().getButtonStyles().get(lhg).getBorderWidth();
                                buttonWidth = session.getCustomer().getButtonStyles().get(lhg).getWidth();
                                buttonHeight = session.getCustomer().getButtonStyles().get(lhg).getHeight();
                                cornerRadius = session.getCustomer().getButtonStyles().get(lhg).getCornerRadius();

                                // buttonBgC holds the style's border colour (white when unset). It
                                // is the second colour passed to createRoundedLayer.
                                if (session.getCustomer().getButtonStyles().get(lhg).getBorderColor() != null &&
                                        !session.getCustomer().getButtonStyles().get(lhg).getBorderColor().isEmpty())
                                    buttonBgC = session.getCustomer().getButtonStyles().get(lhg).getBorderColor();
                                else buttonBgC = "#FFFFFF";

                                if (session.getCustomer().getButtonStyles().get(lhg).getTextColor() != null &&
                                        !session.getCustomer().getButtonStyles().get(lhg).getTextColor().isEmpty())
                                    buttonTxC = session.getCustomer().getButtonStyles().get(lhg).getTextColor();

                                if (session.getCustomer().getButtonStyles().get(lhg).getIconSize() != 0)
                                    iconSize = session.getCustomer().getButtonStyles().get(lhg).getIconSize();

                                fileLyI = session.getCustomer().getButtonStyles().get(lhg).getIconPadding();
                                buttonPadding = session.getCustomer().getButtonStyles().get(lhg).getTextPadding();

                                break;
                            }
                        }

                        // A button without an image becomes a Button, optionally overlaid with
                        // icon and text views. A button with an image becomes an ImageButton
                        // loaded from external storage.
                        if (buttonConfig.getImage() == null) {
                            TextView iconView = new TextView(this), textView = new TextView(this);
                            Button b = new Button(this);

                            // Zero elevation and no state list animator keep the Button from
                            // rising above the overlaid icon and text views, which sit at
                            // elevation 10 inside the same FrameLayout.
                            b.setElevation(0);
                            b.setStateListAnimator(null);
                            b.setTransformationMethod(null);
                            b.setPadding(0, 0, 0, 1);

                            // Glyph lookup tries regular, then solid, then the fontastic set. The
                            // typeface is switched with each try, so it matches the set where the
                            // glyph was found. If no set has it, the last typeface stays and the
                            // text is whatever the last lookup returned.
                            if (buttonConfig.getIcon() != null) {
                                String iconStr = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", buttonConfig.getIcon());
                                IconFonts.applyTypeface(iconView, regular);

                                if (iconStr == null || iconStr.isEmpty()) {
                                    iconStr = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", buttonConfig.getIcon());
                                    IconFonts.applyTypeface(iconView, solid);

                                    if (iconStr == null || iconStr.isEmpty()) {
                                        iconStr = IconFonts.getIconGlyph("fonts/fontastic.xml", buttonConfig.getIcon());
                                        IconFonts.applyTypeface(iconView, brands);
                                    }
                                }

                                iconView.setText(iconStr);
                                iconView.setElevation(10.0f);

                                iconView.setGravity(Gravity.CENTER);
                                iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
                                // Padding is "left,top" in pixels, e.g. "8,4". Any other number of
                                // parts is ignored, and non-integer parts make Integer.parseInt
                                // throw.
                                if (fileLyI != null && !fileLyI.isEmpty()) {
                                    String[] coords = fileLyI.split(",");
                                    if (coords.length == 2) {
                                        int left = Integer.parseInt(coords[0].trim());
                                        int top = Integer.parseInt(coords[1].trim());

                                        iconView.setPadding(left, top, 0, 0);
                                    }
                                }

                                // Colour falls back from the button's own text colour to the
                                // style's text colour to white. A null or malformed value throws
                                // and moves on to the next.
                                try {
                                    iconView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception d) {
                                    try {
                                        iconView.setTextColor(Color.parseColor(buttonTxC));
                                    } catch (Exception t) {
                                        iconView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if (buttonConfig.getText() != null) {
                                    textView.setText(buttonConfig.getText());
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                    textView.setElevation(10.0f);

                                    textView.setGravity(Gravity.CENTER);
                                    if (buttonPadding != null && !buttonPadding.isEmpty()) {
                                        String[] coords = buttonPadding.split(",");
                                        if (coords.length == 2) {
                                            int left = Integer.parseInt(coords[0].trim());
                                            int top = Integer.parseInt(coords[1].trim());

                                            textView.setPadding(left, top, 0, 0);
                                        }
                                    }

                                    try {
                                        textView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                    } catch (Exception d) {
                                        try {
                                            textView.setTextColor(Color.parseColor(buttonTxC));
                                        } catch (Exception t) {
                                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }
                            else {
                                // Without an icon the text goes on the Button itself. iconView and
                                // textView stay empty and are never added.
                                if (buttonConfig.getText() != null) {
                                    b.setText(buttonConfig.getText());
                                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                    try {
                                        b.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            b.setTextColor(Color.parseColor(buttonTxC));
                                        } catch (Exception t) {
                                            b.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }

                            // The plain colour is replaced by the rounded layer when a border or
                            // radius is set. Any parse failure leaves a white background.
                            try {
                                b.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                                if (blWidth > 0 || cornerRadius > 0)
                                    b.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBgC), blWidth, cornerRadius));
                            } catch (Exception e) {
                                b.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            b.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1.0f));
                            bindButtonAction(code, buttonConfig.getAction(), b, dialogfr);
                            boolean _flipped = false;

                            // Stack the button into an existing column whose height it completes to finalBH
                            try {
                                // Only rows already attached to currLayView are scanned, so a
                                // button can stack only under columns from earlier passes. The row
                                // being built is attached after its loop.
                                for (int f = 0; f < currLayView.getChildCount(); f++) {
                                    LinearLayout hlayer = (LinearLayout)currLayView.getChildAt(f);

                                    for (int cd = 0; cd < hlayer.getChildCount(); cd++) {
                                        LinearLayout llLayer = (LinearLayout)hlayer.getChildAt(cd);
                                        if (llLayer == null) continue;

                                        // colHeight is keyed by column position within a row and
                                        // is never reset. Position k therefore holds the summed
                                        // heights of column k across all rows.
                                        int cc = 0;
                                        for (int g = 0; g < colHeight.size(); g++)
                                            cc = colHeight.get(cd);

                                        // Stacks only when the button exactly completes the
                                        // column, e.g. column 40 + button 40 == finalBH 80. Any
                                        // exception from the scan is caught below and the button
                                        // continues to the width check.
                                        if (cc < finalBH && cc + buttonHeight == finalBH) {
                                            FrameLayout layoutFrame;
                                            if (buttonConfig.getIcon() != null) {
                                                layoutFrame = new FrameLayout(this);
                                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                                        buttonWidth,
                                                        buttonHeight,
                                                        1f));

                                                layoutFrame.addView(b);
                                                layoutFrame.addView(iconView);
                                                layoutFrame.addView(textView);

                                                llLayer.addView(layoutFrame);
                                            } else llLayer.addView(b);

                                            currIndex.add(lh);
                                            _flipped = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A button that would overflow the row ends this pass. If it was
                            // stacked above, it is already recorded and will not be retried.
                            if (taskWidth + buttonWidth > dialogWidth) break;
                            // A stacked button takes no row width and opens no new column.
                            if (_flipped) continue;

                            LinearLayout linearLayout2 = new LinearLayout(this);
                            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            linearLayout2.setOrientation(LinearLayout.VERTICAL);

                            currIndex.add(lh);

                            if (buttonConfig.getIcon() != null) {
                                FrameLayout layoutFrame;
                                layoutFrame = new FrameLayout(this);
                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1f));

                                layoutFrame.addView(b);
                                layoutFrame.addView(iconView);
                                layoutFrame.addView(textView);

                                linearLayout2.addView(layoutFrame);
                            }
                            else linearLayout2.addView(b);

                            linearLayout.addView(linearLayout2);

                            // Adds this button's height to the column position it opens.
                            if (colHeight.get(cCount) != null)
                                colHeight.put(cCount, colHeight.get(cCount) + buttonHeight);
                            else
                                colHeight.put(cCount, buttonHeight);
                            cCount++;
                            taskWidth += buttonWidth;
                        } else {
                            TextView textView = new TextView(this);
                            ImageButton button = new ImageButton(this);

                            // The image is read from custom/<image>.png under the app's external
                            // files directory. If the file is missing, the button has no drawable
                            // and only the colours and text below apply.
                            File file = new File(getExternalFilesDir(null)+String.format("/custom/%s.png", buttonConfig.getImage()));
                            if (file.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                button.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                            }

                            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            button.setAdjustViewBounds(true);

                            if (buttonConfig.getText() != null) {
                                textView.setText(buttonConfig.getText());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                textView.setElevation(10.0f);

                                textView.setGravity(Gravity.CENTER);
                                if (buttonPadding != null && !buttonPadding.isEmpty()) {
                                    String[] coords = buttonPadding.split(",");
                                    if (coords.length == 2) {
                                        int left = Integer.parseInt(coords[0].trim());
                                        int top = Integer.parseInt(coords[1].trim());

                                        textView.setPadding(left, top, 0, 0);
                                    }

                                }
                                try {
                                    textView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception d) {
                                    try {
                                        textView.setTextColor(Color.parseColor(buttonTxC));
                                    } catch (Exception t) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            try {
                                button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                                if (blWidth > 0 || cornerRadius > 0)
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBgC), blWidth, cornerRadius));
                            } catch (Exception e) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            button.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1f));
                            bindImageButtonAction(code, buttonConfig.getAction(), button, dialogfr);
                            boolean _flipped = false;

                            // Stack the button into an existing column whose height it completes to finalBH
                            try {
                                for (int f = 0; f < currLayView.getChildCount(); f++) {
                                    LinearLayout hlayer = (LinearLayout)currLayView.getChildAt(f);

                                    for (int cd = 0; cd < hlayer.getChildCount(); cd++) {
                                        LinearLayout llLayer = (LinearLayout)hlayer.getChildAt(cd);
                                        if (llLayer == null) continue;

                                        int cc = 0;
                                        for (int g = 0; g < colHeight.size(); g++)
                                            cc = colHeight.get(cd);

                                        if (cc < finalBH && cc + buttonHeight == finalBH) {
                                            // The image path has no icon view. The FrameLayout
                                            // only overlays the text on the ImageButton.
                                            if (buttonConfig.getIcon() != null) {
                                                FrameLayout layoutFrame;
                                                layoutFrame = new FrameLayout(this);
                                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                                        buttonWidth,
                                                        buttonHeight,
                                                        1f));

                                                layoutFrame.addView(button);
                                                layoutFrame.addView(textView);

                                                llLayer.addView(layoutFrame);
                                            } else llLayer.addView(button);

                                            currIndex.add(lh);
                                            _flipped = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (taskWidth + buttonWidth > dialogWidth) break;
                            if (_flipped) continue;

                            LinearLayout linearLayout2 = new LinearLayout(this);
                            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            linearLayout2.setOrientation(LinearLayout.VERTICAL);

                            currIndex.add(lh);

                            if (buttonConfig.getIcon() != null) {
                                FrameLayout layoutFrame;
                                layoutFrame = new FrameLayout(this);
                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1f));

                                layoutFrame.addView(button);
                                layoutFrame.addView(textView);

                                linearLayout2.addView(layoutFrame);
                            }
                            else linearLayout2.addView(button);

                            linearLayout.addView(linearLayout2);

                            if (colHeight.get(cCount) != null)
                                colHeight.put(cCount, colHeight.get(cCount) + buttonHeight);
                            else
                                colHeight.put(cCount, buttonHeight);
                            cCount++;
                            taskWidth += buttonWidth;
                        }
                    }
                }
            }
            currLayView.addView(linearLayout);
        }

        if (dialogHeight > 0) {
            LinearLayout layout = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (layout != null) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // The information area gets the dialog height minus the button height, e.g. 600 -
                // 120 = 480.
                params.height = dialogHeight - finalBH;

                layout.setLayoutParams(params);
            }
        }

        LinearLayout dialogContainer = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);

        if (dialogContainer != null) {
            // Runs once after the first layout pass, when child heights have been measured.
            dialogContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before resizing the spacer, because setLayoutParams triggers another
                    // layout pass that would call this listener again.
                    dialogContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int childrenHeight = 0;
                    for (int i = 0; i < dialogContainer.getChildCount(); i++) {
                        View child = dialogContainer.getChildAt(i);
                        if (child.getId() != br.com.torvelio.pdvdroid.R.id.llDialogSpacer) {
                            childrenHeight += child.getMeasuredHeight();
                        }
                    }

                    // The spacer takes the window attribute height copied above minus the measured
                    // heights of the other children, e.g. 800 - 650 = 150.
                    int spacerHeight = layoutParams.height - childrenHeight;

                    Space spacer = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogSpacer);
                    if (spacer != null) {
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, spacerHeight, 1f);
                        spacer.setLayoutParams(params);
                    }
                }
            });

        }
    }

    /**
     * Removes any pending posts of idleRunnable. handler must already be set.
     */
    private void cancelPendingTask() {
        handler.removeCallbacks(idleRunnable);
    }
}
