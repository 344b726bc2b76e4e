package br.com.torvelio.pdvdroid.activities;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;
import app.grid.ItemRow;
import app.grid.OrderItemAdapter;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.ButtonEntry;
import app.sync.PaymentProcessor;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TreeNode;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;

public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    /**
     * Receipt and layout data shared by this screen: product options, buttons and button styles
     * are read from here.
     */
    static ReceiptData session;
    /**
     * Idle delay in minutes used by scheduleRefresh.
     */
    private int maxLength = 10;

    private int paymentState;
    /**
     * Index of the selected sale item. -1 means none is selected.
     */
    private int selectedIndex;

    private g_2 confirmDialog;
    private g_2 passwordDialog;

    /**
     * Action string held while the admin password dialog is open, and run once the password is
     * accepted.
     */
    private String passwordCommand;

    private Handler handler;
    private Runnable idleRunnable;

    private ProgressOverlay busyGuard;

    private EditText codeField2;

    private int cartCount;
    /**
     * 0 means no payment method chosen, and validateSale refuses the sale.
     */
    private int selectedPaymentId = 0;
    private ListView itemList;

    /**
     * Image payment buttons built for the current dialog, with the colours and border they were
     * drawn with.
     */
    private ArrayList<ButtonEntry> coloredButtons = new ArrayList<>();

    private void confirmPassword() {
        if (codeField2 != null) {
            String enteredPassword = codeField2.getText().toString();
            // An empty entry only flags the field. The pending command is kept for the next
            // attempt.
            if (enteredPassword.isEmpty()) {
                codeField2.setError(getString(R.string.error_field_required));
                codeField2.requestFocus();
            } else if (PosSession.getInstance(this).checkAdminPassword(enteredPassword)) {
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
                // The soft keyboard is toggled after the dialog that opened it for the password
                // field is dismissed.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                // The command waiting on the password runs once and is then cleared, so a later
                // confirmation cannot run it again.
                runActions(passwordCommand);
                passwordCommand = null;
            } else {
                // A wrong password leaves the dialog open and the pending command in place.
                codeField2.setError(getString(R.string.error_incorrect_password));
            }
        }
    }

    private boolean hasEntryWithCode(String code) {
        try {
            for (int i = 0; i < session.getProductOptions().size(); i++) {
                // Only the first product option with this code is checked. If it has no image,
                // size, style or colour, the search of options stops, and the code can still match
                // through a button's control.
                if (session.getProductOptions().get(i).getCode().equals(code)) {
                    if (session.getProductOptions().get(i).getImage() != null
                            || session.getProductOptions().get(i).getWidth() != 0
                            || session.getProductOptions().get(i).getStyleId() != 0
                            || session.getProductOptions().get(i).getColor() != null
                            || session.getProductOptions().get(i).getHeight() != 0)
                    {
                        return true;
                    }
                    break;
                }
            }

            for (int i = 0; i < session.getButtons().size(); i++) {
                if (session.getButtons().get(i).getControl().equals(code)) {
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /*
        Validates if the provided button is responsible by payment types
     */
    private boolean isPaymentButton(ButtonConfig button) {
        try {
            // A payment button is one whose action contains "SelectPayment". A missing action ends
            // in the catch and counts as not a payment button.
            if (button.getAction().contains("SelectPayment")) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean isInCategory(int categoryId) {
        try {
            // cartCount holds the category being viewed. 0 means no filter, so every category
            // matches.
            if (cartCount == 0 || cartCount == categoryId) {
                return true;
            }
            // If we are viewing a specific category, check if categoryId is one of its
            // descendants (searched up to five levels deep)
            for (TreeNode n1 : PosSession.getInstance(this).getCategories()) {
                // Only the viewed category's subtree is searched. A category elsewhere in the tree
                // never matches.
                if (n1.getId() == cartCount) {
                    // Current category found, search for categoryId
                    if (n1.getChildren() != null) {
                        for (TreeNode n2 : n1.getChildren()) {
                            if (n2.getId() == categoryId) {
                                return true;
                            }
                            if (n2.getChildren() != null) {
                                for (TreeNode n3 : n2.getChildren()) {
                                    if (n3.getId() == categoryId) {
                                        return true;
                                    }
                                    if (n3.getChildren() != null) {
                                        for (TreeNode n4 : n3.getChildren()) {
                                            if (n4.getId() == categoryId) {
                                                return true;
                                            }
                                            if (n4.getChildren() != null) {
                                                for (TreeNode n5 : n4.getChildren()) {
                                                    if (n5.getId() == categoryId) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void finishSale() throws Exception {
        // The sale is submitted only when the session allows it, but the reset below runs either
        // way.
        if (session.isSubmitEnabled()) {
            PaymentProcessor.getInstance(this).submitSale(false, PosSession.getInstance(this).getOperationMode());
        }
        // The processor is given the sale before initSession runs, so it gets the sale as it
        // stands at the end.
        PaymentProcessor.getInstance(this).setOrder(PosSession.getInstance(this).getSale());
        PosSession.getInstance(this).setDeviceListener(null);
        PosSession.getInstance(this).initSession();
        refreshTotals();
        PaymentProcessor.getInstance(this).setCustomer(null);
        // Returning paymentState to 0 and showing the product screen readies the screen for the
        // next customer.
        paymentState = 0;
        showProductScreen();
    }

    /**
     * Refreshes the item list showing the sale items
     */
    private void refreshItemList() {
        ArrayList<ItemRow> rows = new ArrayList<>();
        ArrayList<SaleItem> orderItems = PosSession.getInstance(this).getSale().getItems();
        for (int i = 0; i < orderItems.size(); i++) {
            String description = orderItems.get(i).getDescription();
            // The barcode is appended to the description only when present and non-empty.
            if (orderItems.get(i).getBarcode() != null
                    && !orderItems.get(i).getBarcode().isEmpty()) {
                description = String.format("%s %s", orderItems.get(i).getDescription(),
                        orderItems.get(i).getBarcode());
            }
            // The decimal places come from the session. Quantity uses getDeviceStatus and price
            // uses getSettingsLimit, so a value of 2 builds "%.2f" and shows 1.5 as "1.50".
            rows.add(new ItemRow(String.format(
                            "%." + PosSession.getInstance(this).getDeviceStatus() + "f",
                    orderItems.get(i).getQuantity()), description,
                    String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f",
                            orderItems.get(i).getTotalPrice()), orderItems.get(i).isSelected()));
        }
        OrderItemAdapter adapter = new OrderItemAdapter(this, rows, session);
        itemList.setAdapter(adapter);
    }

    /**
     * Validates the current sale and processes its payment.
     */
    private void validateSale() throws Exception {
        // The checks run in this order, and the first failure stops the sale. Each failure shows a
        // toast, closes the confirmation dialog and throws with the same message.
        if (!PosSession.getInstance(this).isLoaded()) {
            ViewUtils.showToast(this, getResources().
                    getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.error_partner));
        }
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            // An empty sale, or one with no payment method, also resets the payment processor.
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.stNoProductsError));
        }

        if (selectedPaymentId == 0) {
            ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.PaymentMethodRequired));
        }

        // Either a client or an order code is enough. The sale is refused only when both are null
        // or empty.
        if ((PosSession.getInstance(this).getSale().getClient() == null
                || PosSession.getInstance(this).getSale().getClient().isEmpty())
                && (PosSession.getInstance(this).getSale().getOrderCode() == null
                || PosSession.getInstance(this).getSale().getOrderCode().isEmpty())) {
            ViewUtils.showToast(this, getString(R.string.ClientOrderRequired),
                    Toast.LENGTH_LONG);
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.ClientOrderRequired));
        }
        // The overlay covers the screen while processSale runs.
        busyGuard.show();
        if (PaymentProcessor.getInstance(this).processSale()) {
            ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
            // The chosen payment is cleared only after a successful sale, so a failed attempt
            // keeps it for a retry.
            selectedPaymentId = 0;
        }
        busyGuard.hide();
    }

    /*
        Removes from the order the selected line item, or the most recent one
     */
    private void removeSelectedItem(g_2 itemDialog) throws Exception {
        if (!PosSession.getInstance(this).isLoaded()) {
            ViewUtils.showToast(this, getResources().
                    getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().
                    getString(R.string.error_partner));
        }

        // selectedIndex of -1 means nothing is selected, and the most recent item is removed
        // instead.
        if (selectedIndex >= 0) {
            // Remove the selected item
            if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
                // An index past the end removes nothing, but the selection is still cleared and
                // the dialog closed.
                if (selectedIndex <= PosSession.getInstance(this).getSale().getItems().size() - 1) {
                    PosSession.getInstance(this).getSale().getItems().remove(selectedIndex);
                }
            }

            if (itemDialog != null && itemDialog.isShowing()) {
                itemDialog.dismiss();
            }
            selectedIndex = -1;
        } else {
            if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
                PosSession.getInstance(this).getSale().getItems().
                        remove(PosSession.getInstance(this).getSale().getItems().size() - 1);
            }
        }
        // Totals are refreshed after every removal path, including when nothing was removed.
        refreshTotals();
    }

    /*
        Construct the visual payment buttons components base on current layout setup values and settings
     */
    private void buildPaymentButtons(g_2 paymentDialog, String codeControl) {

        coloredButtons = new ArrayList<>();

        LinearLayout linearLayout = paymentDialog.
                findViewById(R.id.llDialogImageButtons);

        Typeface iconFont = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface iconFontSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface iconFontBrands = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        int width = 0;
        // Build only payment buttons
        for (int idx = 0; idx < session.getButtons().size(); idx++) {
            if (isPaymentButton(session.getButtons().get(idx))
                    && session.getButtons().get(idx).getControl().equals(codeControl)) {
                int group = session.getButtons().get(idx).getStyleId();
                for (int i2 = 0; i2 < session.getLayout().getButtonStyles().size(); i2++) {
                    if (group == session.getLayout().getButtonStyles().get(i2).getId()) {

                        width += session.getLayout().getButtonStyles().get(i2).getWidth();
                        break;
                    }
                }
            }
        }

        // The row count is the summed style widths of the matching payment buttons divided by the
        // dialog window width, rounded up. For example, widths of 300+300+300 in a 400 wide window
        // give ceil(2.25) = 3 rows.
        int rowsNumber = (int) Math.ceil((float) width / paymentDialog.getWindow().getAttributes().width);
        // No matching buttons gives a total width of 0 and so 0 rows. One row is still built so
        // the dialog layout always gets a row.
        if (rowsNumber == 0) {
            rowsNumber = 1;
        }

        ArrayList<Integer> builtButtonIndexes = new ArrayList<>();
        for (int r = 0; r < rowsNumber; r++) {
            LinearLayout row = new LinearLayout(this);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT,
                    WRAP_CONTENT, 1.0f);
            row.setLayoutParams(rowLayoutParams);
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Build only payment buttons
            for (int idx = 0; idx < session.getButtons().size(); idx++) {
                // A button placed in an earlier row is skipped here, so each button index is added
                // to the dialog only once across all rows.
                if (builtButtonIndexes.contains(idx)) {
                    continue;
                }

                ButtonConfig pb = session.getButtons().get(idx);

                if (isPaymentButton(pb) && pb.getControl().equals(codeControl)) {
                    int group = pb.getStyleId();
                    int textSize = 16;
                    int imgTextSize = 16;

                    String borderColor = "#FFFFFF";
                    String currentColor = "#FFFFFF";
                    int borderWidth = 0;
                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    int borderRadius = 0;
                    String textPadding = "";
                    String imageTextPadding = "";

                    // The first style whose id equals the button's styleId wins. With no match the
                    // defaults above stay: 16sp text, white text and border, no border or radius,
                    // and zero size.
                    for (ButtonStyle settings : session.getLayout().getButtonStyles()) {
                        if (group != settings.getId()) {
                            continue;
                        }
                        if (settings.getTextSize() != 0) {
                            textSize = settings.getTextSize();
                        }

                        borderWidth = settings.getBorderWidth();
                        buttonWidth = settings.getWidth();
                        buttonHeight = settings.getHeight();
                        borderRadius = settings.getBorderRadius();

                        if (settings.getBorderColor() != null && !settings.getBorderColor().isEmpty()) {
                            borderColor = settings.getBorderColor();
                        }

                        if (settings.getTextColor() != null && !settings.getTextColor().isEmpty()) {
                            currentColor = settings.getTextColor();
                        }

                        if (settings.getIconSize() != 0) {
                            imgTextSize = settings.getIconSize();
                        }

                        textPadding = settings.getTextPadding();
                        imageTextPadding = settings.getIconPadding();
                        break;
                    }

                    if (pb.getImage() == null) {
                        TextView imgView = new TextView(this);
                        TextView textView = new TextView(this);
                        final Button button1 = new Button(this);
                        // Zero elevation and no state animator keep the button from rising above
                        // the icon and text views (elevation 10) stacked over it in the
                        // FrameLayout when pressed.
                        button1.setElevation(0);
                        button1.setStateListAnimator(null);
                        // Clearing the transformation method shows the configured text as written
                        // rather than in the button's default caps.
                        button1.setTransformationMethod(null);
                        button1.setPadding(0, 0, 0, 1);

                        if (pb.getIcon() != null) {
                            // Look the glyph up in each icon font in turn
                            String iconResource = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", pb.getIcon());
                            IconFonts.applyTypeface(imgView, iconFont);
                            if (iconResource == null || iconResource.isEmpty()) {
                                iconResource = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", pb.getIcon());
                                IconFonts.applyTypeface(imgView, iconFontSolid);
                                if (iconResource == null || iconResource.isEmpty()) {
                                    iconResource = IconFonts.getIconGlyph("fonts/fontastic.xml", pb.getIcon());
                                    IconFonts.applyTypeface(imgView, iconFontBrands);
                                }
                            }
                            imgView.setText(iconResource);
                            imgView.setElevation(10);
                            imgView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                            imgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, imgTextSize);

                            if (imageTextPadding != null && !imageTextPadding.isEmpty()) {
                                // Padding is read as "left,top", for example "8, 4" sets left 8
                                // and top 4. Any other number of parts is ignored, and both parts
                                // must parse as integers.
                                String[] tmp = imageTextPadding.split(",");
                                if (tmp.length == 2) {
                                    imgView.setPadding(
                                            Integer.parseInt(tmp[0].trim()),
                                            Integer.parseInt(tmp[1].trim()),
                                            0,
                                            0
                                    );
                                }
                            }

                            // Colour falls back in order: the button's own text colour, then the
                            // style's text colour, then white.
                            try {
                                imgView.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    imgView.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    imgView.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (pb.getText() != null) {
                                textView.setText(pb.getText());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                textView.setElevation(10);
                                textView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);

                                if (textPadding != null && !textPadding.isEmpty()) {
                                    String[] tmp = textPadding.split(",");
                                    if (tmp.length == 2) {
                                        textView.setPadding(
                                                Integer.parseInt(tmp[0].trim()),
                                                Integer.parseInt(tmp[1].trim()),
                                                0,
                                                0
                                        );
                                    }
                                }

                                try {
                                    textView.setTextColor(Color.parseColor(pb.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        textView.setTextColor(Color.parseColor(currentColor));
                                    } catch (Exception e2) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        } else if (pb.getText() != null) {
                            button1.setText(pb.getText());
                            button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            try {
                                button1.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    button1.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    button1.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            // The plain colour is set first. A border width or radius then
                            // replaces it with a rounded layer using the same fill. If either
                            // colour fails to parse, the background becomes white.
                            button1.setBackgroundColor(Color.parseColor(pb.getBackgroundColor()));
                            if (borderWidth > 0 || borderRadius > 0) {
                                button1.setBackground(ViewUtils.createRoundedLayer(
                                        Color.parseColor(pb.getBackgroundColor()),
                                        Color.parseColor(borderColor),
                                        borderWidth,
                                        borderRadius));
                            }
                        } catch (Exception e) {
                            button1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                                buttonWidth, buttonHeight, 1.0f);

                        button1.setLayoutParams(buttonLayoutParams);
                        bindButtonAction(codeControl, pb.getAction(), button1, paymentDialog);

                        LinearLayout linearLayout1 = new LinearLayout(this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT, 1.0f);
                        linearLayout1.setLayoutParams(linearLayoutParams);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);

                        builtButtonIndexes.add(idx);

                        if (pb.getIcon() != null) {
                            FrameLayout frameLayout = new FrameLayout(this);
                            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                                    buttonWidth, buttonHeight, 1.0f);
                            frameLayout.setLayoutParams(frameLayoutParams);
                            // The order of adding sets the stacking: the button is at the bottom,
                            // with the icon and text drawn over it.
                            frameLayout.addView(button1);
                            frameLayout.addView(imgView);
                            frameLayout.addView(textView);

                            linearLayout1.addView(frameLayout);
                        } else {
                            linearLayout1.addView(button1);
                        }

                        row.addView(linearLayout1);
                    } else {

                        TextView textView = new TextView(this);
                        ImageButton imageButton = new ImageButton(this);
                        // Custom images are PNG files named after the button's image value under
                        // "custom" in the app's external files directory. If the file is missing,
                        // the button is built without an image.
                        String filePath = getExternalFilesDir(null) + String.format("/custom/%s.png", pb.getImage());

                        File file = new File(filePath);

                        if (file.exists()) {
                            // Load the image from the app's external files directory
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Drawable image = new BitmapDrawable(getResources(), bitmap);
                            imageButton.setImageDrawable(image);
                        }

                        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // Ensure aspect ratio is preserved
                        imageButton.setAdjustViewBounds(true);
                        if (pb.getText() != null) {
                            textView.setText(pb.getText());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            textView.setElevation(10);
                            textView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);

                            if (textPadding != null && !textPadding.isEmpty()) {
                                String[] tmp = textPadding.split(",");
                                if (tmp.length == 2) {
                                    textView.setPadding(
                                            Integer.parseInt(tmp[0].trim()),
                                            Integer.parseInt(tmp[1].trim()),
                                            0,
                                            0
                                    );
                                }
                            }

                            try {
                                textView.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    textView.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            imageButton.setBackgroundColor(Color.parseColor(pb.getBackgroundColor()));
                            if (borderWidth > 0 || borderRadius > 0) {
                                imageButton.setBackground(ViewUtils.createRoundedLayer(
                                        Color.parseColor(pb.getBackgroundColor()),
                                        Color.parseColor(borderColor),
                                        borderWidth,
                                        borderRadius));
                            }
                        } catch (Exception e) {
                            imageButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                                buttonWidth, buttonHeight, 1.0f);

                        imageButton.setLayoutParams(buttonLayoutParams);
                        bindImageButtonAction(codeControl, pb.getAction(), imageButton, paymentDialog);

                        // Only image buttons are recorded here, with their colours and border. The
                        // list is rebuilt from empty on every call.
                        coloredButtons.add(new ButtonEntry(imageButton, pb.getBackgroundColor(), borderColor, borderWidth));

                        LinearLayout linearLayout1 = new LinearLayout(this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT, 1.0f);
                        linearLayout1.setLayoutParams(linearLayoutParams);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);

                        builtButtonIndexes.add(idx);

                        // Text is layered over the image only when the button has text. Otherwise
                        // the ImageButton is added alone.
                        if (pb.getText() != null) {
                            FrameLayout frameLayout = new FrameLayout(this);
                            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                                    buttonWidth, buttonHeight, 1.0f);
                            frameLayout.setLayoutParams(frameLayoutParams);
                            frameLayout.addView(imageButton);
                            frameLayout.addView(textView);

                            linearLayout1.addView(frameLayout);
                        } else {
                            linearLayout1.addView(imageButton);
                        }

                        row.addView(linearLayout1);
                    }
                }
            }

            linearLayout.addView(row);
        }
    }

    /*
        Schedules the idle runnable after the configured number of minutes
     */
    private void scheduleRefresh() {
        // The delay is in milliseconds, so maxLength counts minutes: the default 10 gives
        // 10*60*1000 = 600000 ms.
        handler.postDelayed(idleRunnable, maxLength*60*1000);
    }
}
