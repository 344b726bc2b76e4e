package br.com.torvelio.pdvdroid.activities;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import java.io.File;
import java.util.ArrayList;
import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonEntry;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

public class SelfCheckoutActivity extends AppCompatActivity {
    static ReceiptData config;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList();

    /**
     * Builds the buttons of one group into rows inside llDialogImageButtons. Only entries passing
     * isPaymentWindow and matching buttonGroup are shown. This method reads the static config, so
     * that must be set first.
     */
    private void buildDialogButtons(g_2 dialogView, final String buttonGroup) {
        this.buttonEntries = new ArrayList();
        LinearLayout mainLLayout = (LinearLayout) dialogView.findViewById(R.id.llDialogImageButtons);

        Typeface faRegular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface faBrand = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        // Sum the widths of the group's buttons to work out how many rows are needed
        int totalWidth = 0;
        // Widths are summed with the same filter and style lookup used when placing buttons, so
        // that the row estimate matches what is drawn.
        for (int i = 0; i < config.getR().size(); i++) {
            if (isPaymentWindow(config.getR().get(i))) {
                if (config.getR().get(i).getGroup().equals(buttonGroup)) {
                    int styleId = config.getR().get(i).getStyleId();
                    for (ButtonStyle style : config.getCustomer().getExtra())
                        if (styleId == style.getId()) {
                            totalWidth += style.getWidth();
                            break;
                        }
                }
            }
        }

        // Row count is the summed style width over the dialog window width, rounded up. For
        // example, 900 px of buttons in a 400 px window gives 2.25, so 3 rows.
        int btnLines = (int) Math.ceil((float) totalWidth / (float) dialogView.getWindow().getAttributes().width);

        // With no matching buttons, or only zero-width styles, the count is 0. Forcing one row
        // means the container still gets a row.
        if (btnLines == 0) btnLines++;

        ArrayList<Integer> skipables = new ArrayList();
        for (int j = 0; j < btnLines; j++) {
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < config.getR().size(); i++) {
                // Indexes already placed are skipped on later row passes, so each config entry is
                // added at most once across all rows. Entries from other groups never enter the
                // list and are re-checked on every pass.
                if (skipables.contains(i)) continue;
                else {
                    ButtonConfig b = config.getR().get(i);
                    if (isPaymentWindow(b)) {
                        if (b.getGroup().equals(buttonGroup)) {
                            int styleId = b.getStyleId();
                            int textSize = 16;
                            int borderWidth = 0;
                            int width = 0;
                            int height = 0;
                            int iconSize = 16;
                            String iconPadding = "";
                            String textsPadding = "";
                            String textColor = "#FFFFFF";
                            String borderColor = "#FFFFFF";
                            int radius = 0;
                            // The first style whose id matches wins. With no match the defaults
                            // stay: zero width and height, size 16, and white text and border.
                            for (ButtonStyle style : config.getCustomer().getExtra()) {
                                if (styleId == style.getId()) {
                                    // A size of 0 means unset and falls back to 16. The same
                                    // applies to the icon size below.
                                    textSize = style.getTextSize() != 0 ? style.getTextSize() : 16;
                                    borderWidth = style.getBorderWidth();
                                    width = style.getWidth();
                                    height = style.getHeight();
                                    radius = style.getRadius();
                                    borderColor = style.getBorderColor() != null && !style.getBorderColor().isEmpty() ? style.getBorderColor() : "#FFFFFF";
                                    textColor = style.getTextColor() != null && !style.getTextColor().isEmpty() ? style.getTextColor() : "#FFFFFF";
                                    iconSize = style.getIconSize() != 0 ? style.getIconSize() : 16;
                                    iconPadding = style.getPadding();
                                    textsPadding = style.getTextPadding();
                                    break;
                                }
                            }
                            if (b.getImageName() == null) {
                                TextView iconText = new TextView(this);
                                TextView btnText = new TextView(this);
                                Button imageBtn = new Button(this);

                                // Zero elevation and no state list animator keep the Button from
                                // drawing above the icon and label TextViews stacked over it in
                                // the FrameLayout. A null transformation method keeps the label
                                // from being shown in all caps.
                                imageBtn.setElevation(0.0f);
                                imageBtn.setStateListAnimator(null);
                                imageBtn.setTransformationMethod(null);
                                imageBtn.setPadding(0, 0, 0, 1);
                                if (b.getIconName() != null) {
                                    // Try each icon font in turn until one defines the icon
                                    String unicodeKey = IconFonts.findIconCode("fonts/fontawesome-regular.xml", b.getIconName());
                                    // The typeface is set before knowing whether this font defines
                                    // the icon. If no font matches, the last fallback font stays
                                    // applied and the text is left null or empty.
                                    IconFonts.applyTypeface(iconText, faRegular);
                                    if (unicodeKey == null || unicodeKey.isEmpty()) {
                                        unicodeKey = IconFonts.findIconCode("fonts/fontawesome-solid.xml", b.getIconName());
                                        IconFonts.applyTypeface(iconText, faSolid);
                                        if (unicodeKey == null || unicodeKey.isEmpty()) {
                                            unicodeKey = IconFonts.findIconCode("fonts/fontastic.xml", b.getIconName());
                                            IconFonts.applyTypeface(iconText, faBrand);
                                        }
                                    }
                                    iconText.setText(unicodeKey);
                                    iconText.setElevation(10.0f);
                                    // 17 is Gravity.CENTER, and unit 2 is
                                    // TypedValue.COMPLEX_UNIT_SP.
                                    iconText.setGravity(17);
                                    iconText.setTextSize(2, (float) iconSize);
                                    if (iconPadding != null && !iconPadding.isEmpty()) {
                                        // Padding is expected as "left,top" in pixels. Any other
                                        // number of comma-separated parts is ignored. A
                                        // non-numeric part throws NumberFormatException, which is
                                        // not caught here.
                                        String[] paddingSize = iconPadding.split(",");
                                        if (paddingSize.length == 2) {
                                            iconText.setPadding(Integer.parseInt(paddingSize[0].trim()), Integer.parseInt(paddingSize[1].trim()), 0, 0);
                                        }
                                    }
                                    // Colour falls back in order: the button's own colour, then
                                    // the style's text colour, then white. Color.parseColor throws
                                    // on an unparseable value, which moves on to the next choice.
                                    try {
                                        iconText.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            iconText.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            iconText.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                    // The separate label view is only filled when an icon is
                                    // shown. Without an icon, the text is set on the Button itself
                                    // below.
                                    if (b.getText() != null) {
                                        btnText.setText(b.getText());
                                        btnText.setTextSize(2, (float) textSize);
                                        btnText.setElevation(10.0f);
                                        btnText.setGravity(17);
                                        if (textsPadding != null && !textsPadding.isEmpty()) {
                                            String[] paddingSize2 = textsPadding.split(",");
                                            if (paddingSize2.length == 2) {
                                                btnText.setPadding(Integer.parseInt(paddingSize2[0].trim()), Integer.parseInt(paddingSize2[1].trim()), 0, 0);
                                            }
                                        }
                                        try {
                                            btnText.setTextColor(Color.parseColor(b.getTextColor()));
                                        } catch (Exception e2) {
                                            try {
                                                btnText.setTextColor(Color.parseColor(textColor));
                                            } catch (Exception ex) {
                                                btnText.setTextColor(Color.parseColor("#FFFFFF"));
                                            }
                                        }
                                    }
                                } else if (b.getText() != null) {
                                    imageBtn.setText(b.getText());
                                    imageBtn.setTextSize(2, (float) textSize);
                                    try {
                                        imageBtn.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e3) {
                                        try {
                                            imageBtn.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            imageBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                                // A border or radius replaces the plain colour with a drawable.
                                // Any colour parse failure leaves a plain white background and
                                // drops the border.
                                try {
                                    imageBtn.setBackgroundColor(Color.parseColor(b.getBackgroundColor()));
                                    if (borderWidth > 0 || radius > 0) {
                                        imageBtn.setBackground(ViewUtils.createBorderDrawable(Color.parseColor(b.getBackgroundColor()), Color.parseColor(borderColor), borderWidth, radius));
                                    }
                                } catch (Exception e4) {
                                    imageBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                                // Style width and height are raw pixel values. With weight 1.0, a
                                // zero width takes a share of the row's spare space.
                                imageBtn.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                bindButton(buttonGroup, b.getCode(), imageBtn, dialogView);
                                LinearLayout llRowsWithBtns = new LinearLayout(this);
                                llRowsWithBtns.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
                                llRowsWithBtns.setOrientation(LinearLayout.VERTICAL);
                                skipables.add(i);
                                if (b.getIconName() != null) {
                                    // FrameLayout draws children in add order, so the icon and
                                    // label sit on top of the button.
                                    FrameLayout flb = new FrameLayout(this);
                                    flb.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                    flb.addView(imageBtn);
                                    flb.addView(iconText);
                                    flb.addView(btnText);
                                    llRowsWithBtns.addView(flb);
                                } else {
                                    llRowsWithBtns.addView(imageBtn);
                                }
                                row.addView(llRowsWithBtns);
                            } else {
                                TextView btnText3 = new TextView(this);
                                ImageButton imageBtn2 = new ImageButton(this);
                                // Images are read from custom/<imageName>.png under the
                                // app-specific external files directory. If the file is absent,
                                // the button is left without an image.
                                File imgFile = new File(new StringBuilder().append(getExternalFilesDir(null)).append(String.format("/custom/%s.png", b.getImageName())).toString());
                                if (imgFile.exists()) {
                                    imageBtn2.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(imgFile.getAbsolutePath())));
                                }
                                imageBtn2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageBtn2.setAdjustViewBounds(true);
                                if (b.getText() != null) {
                                    btnText3.setText(b.getText());
                                    btnText3.setTextSize(2, (float) textSize);
                                    btnText3.setElevation(10.0f);
                                    btnText3.setGravity(17);
                                    if (textsPadding != null && !textsPadding.isEmpty()) {
                                        String[] paddingSize3 = textsPadding.split(",");
                                        if (paddingSize3.length == 2) {
                                            btnText3.setPadding(Integer.parseInt(paddingSize3[0].trim()), Integer.parseInt(paddingSize3[1].trim()), 0, 0);
                                        }
                                    }
                                    try {
                                        btnText3.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e5) {
                                        try {
                                            btnText3.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            btnText3.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                                try {
                                    imageBtn2.setBackgroundColor(Color.parseColor(b.getBackgroundColor()));
                                    if (borderWidth > 0 || radius > 0) {
                                        imageBtn2.setBackground(ViewUtils.createBorderDrawable(Color.parseColor(b.getBackgroundColor()), Color.parseColor(borderColor), borderWidth, radius));
                                    }
                                } catch (Exception e6) {
                                    imageBtn2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                                imageBtn2.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                bindImageButton(buttonGroup, b.getCode(), imageBtn2, dialogView);
                                // Only image buttons are recorded here, together with their
                                // colours and border width. The list is rebuilt on each call.
                                this.buttonEntries.add(new ButtonEntry(imageBtn2, b.getBackgroundColor(), borderColor, borderWidth));
                                LinearLayout llRowsWithBtns2 = new LinearLayout(this);
                                llRowsWithBtns2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
                                llRowsWithBtns2.setOrientation(LinearLayout.VERTICAL);
                                skipables.add(i);
                                if (b.getText() != null) {
                                    FrameLayout flb2 = new FrameLayout(this);
                                    flb2.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                    flb2.addView(imageBtn2);
                                    flb2.addView(btnText3);
                                    llRowsWithBtns2.addView(flb2);
                                } else {
                                    llRowsWithBtns2.addView(imageBtn2);
                                }
                                row.addView(llRowsWithBtns2);
                            }
                        }
                    }
                }
            }
            mainLLayout.addView(row);
        }
    }

}
