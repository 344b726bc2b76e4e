package app.pos.ui;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.BarcodeScanController;
import br.com.torvelio.pdvdroid.scanner.CameraPreview;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;
import com.bumptech.glide.Glide;
import com.google.zxing.ResultPoint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.barcode.BarcodeCallback;
import app.barcode.BarcodeResult;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.IdLabel;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.Product;

/**
 * Builds the sale screen's dialogs. Each one is created, flagged, sized, shown and only then given
 * its buttons and looked up with findViewById, because an AlertDialog installs its content view
 * when it is first shown.
 */
public class SaleFragment extends Fragment {
    static ReceiptData settings;
    private boolean autoDismiss;
    private boolean closeAfterReturn;
    private String ibgeCode;
    private boolean flashlightOn;

    private AppCompatDialog scanDialog;
    private Spinner paymentModeSpinner;
    private Spinner cashSpinner;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashAccounts;
    private ArrayList<Integer> itemIds;
    private ArrayList<IdLabel> barcodeList;
    private SharedPreferences preferences;
    Thread worker;
    private AppCompatDialog closePosDialog;
    private int selectedItemIndex;
    private int extraPaymentCount;
    private int fontSize;
    private AppCompatDialog pushOrderDialog;
    private AppCompatDialog closeDialog, closeDialog2, depositDialog;
    private EditText valueField;
    private EditText codeInput;
    private EditText quantityInput;
    private Spinner categorySpinner;

    public void editQuantityDialog(boolean confirmOnChange, boolean newItem) {
        autoDismiss = newItem;

        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        // The title defaults to the session value and becomes the item description only when an
        // existing item (index 0 or more) is being edited.
        String title = PosSession.getInstance(requireActivity()).getSession().getDefaultValue();
        if (selectedItemIndex >= 0) {
            if (!newItem) {
                title = PosSession.getInstance(requireActivity()).getSale().getItems().get(selectedItemIndex).getDescription();
            }
        }

        dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "EditQuantityDialog", title);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_quantity, null);
        dialog.setView(view);

        closeDialog2 = dialog.create();
        setFullscreenFlags(closeDialog2);
        sizeDialog(closeDialog2, "EditQuantityDialog");
        closeDialog2.show();
        layoutButtons(closeDialog2, "EditQuantityDialog");

        // A stored font size of 0 means unset; 14 sp is used instead.
        int fontSize = settings.getCustomer().getFontSize();
        if (fontSize == 0)
            fontSize = 14;

        quantityInput = (EditText) closeDialog2.findViewById(R.id.etQuantity);

        ViewUtils.applyDecimalFormat(requireActivity(), quantityInput, 1);
        configureEditKeyboard(quantityInput, true, "EditQuantityDialog");
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem) {
            if (selectedItemIndex >= 0) {
                // getDeviceStatus() is used as the number of decimals. With 3 the pattern is
                // "%.3f", and a quantity of 2.5 shows as "2.500".
                quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getDeviceStatus() + "f", PosSession.getInstance(requireActivity()).getSale().getItems().get(selectedItemIndex).getQuantity()));
            } else {
                // With no item selected, the last quantity used is offered when it is positive;
                // otherwise 1.
                quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getDeviceStatus() + "f", PosSession.getInstance(requireActivity()).getSession().getLastQuantity() > 0 ? PosSession.getInstance(requireActivity()).getSession().getLastQuantity() : 1));
            }
        } else {
            quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getDeviceStatus() + "f", PosSession.getInstance(requireActivity()).getSession().getLastQuantity() > 0 ? PosSession.getInstance(requireActivity()).getSession().getLastQuantity() : 1));
        }

        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        quantityInput.requestFocus();
        quantityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start past stop selects the whole text, so the next digit typed replaces the
                // value instead of being appended.
                quantityInput.setSelection(quantityInput.getText().length(), 0);
            }
        });
        quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        // Confirms the quantity as soon as a positive value is typed
        if (confirmOnChange)
            quantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String result = s.toString();
                        // Auto-confirm only fires while the payment processor reports closing;
                        // otherwise the watcher does nothing and the user confirms by hand.
                        if (!result.isEmpty())
                            if (PaymentProcessor.getInstance(requireActivity()).getClosing()) {
                                // String.format uses the default locale, so the prefilled text can
                                // hold a decimal comma ("2,500"). It is turned into a dot before
                                // parsing. Partial input such as "-" or "." throws, and the catch
                                // below ignores it.
                                double quantity = Double.parseDouble(result.replace(",", "."));

                                if (quantity > 0) {
                                    confirmEditQuantity(closeDialog2);
                                }
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        // Window commands run after the view is fully set up, and the auto-dismiss timer starts
        // last.
        runWindowCommands("EditQuantityDialog", "");
        ViewUtils.disableOutsideCancel(closeDialog2, settings, "EditQuantityDialog");
        dismissAfterDelay(closeDialog2, "EditQuantityDialog");
    }

    public void showScanDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "ScanDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_info_scan, null);
        dialog.setView(view);

        scanDialog = dialog.create();
        setFullscreenFlags(scanDialog);
        sizeDialog(scanDialog, "ScanDialog");
        scanDialog.show();
        layoutButtons(scanDialog, "ScanDialog");

        // The dialog's own max-length setting is used as the font size first, then the customer's
        // size, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(settings, "ScanDialog");
        if (fontSize == 0)
            fontSize = settings.getCustomer().getFontSize();
        if (fontSize == 0)
            fontSize = 14;
        ImageView ivInformation = (ImageView) scanDialog.findViewById(R.id.ivInformation);
        TextView tvInformation = (TextView) scanDialog.findViewById(R.id.tvInformation);
        TextView tvInformationIcon = (TextView) scanDialog.findViewById(R.id.tvInformationIcon);

        DecoratedBarcodeView scanner = (DecoratedBarcodeView) scanDialog.findViewById(R.id.barcodeScanner);
        final float density = requireActivity().getResources().getDisplayMetrics().density;
        // 300 dp converted to pixels, with +0.5 to round. At density 2.0 this gives 600.5, which
        // truncates to 600 px.
        int size = (int) (300 * density + 0.5f);
        sizeScannerView(scanner, size, size, "ScanDialog");
        ivInformation.setVisibility(View.GONE);

        BarcodeScanController controller = new BarcodeScanController(requireActivity(), scanner);
        controller.initialize(requireActivity().getIntent(), null);
        controller.setCallback(new BarcodeCallback() {
            @Override
            public void onResult(BarcodeResult result) {
                // Clearing the flag before pause/resume keeps the state listener from restarting
                // continuous decoding when the preview comes back, so one dialog yields at most
                // one read.
                flashlightOn = false;
                scanner.pause();
                scanner.resume();
                controller.getBeepManager().playBeepSoundAndVibrate();

                String readValue = result.getText();

                if (!readValue.isEmpty()) {
                    boolean found = false;
                    // Stored labels are trimmed but the scanned text is not. The first matching
                    // label wins, and itemIds is reduced to that one id before addOrderItem(0)
                    // runs.
                    for (IdLabel il : barcodeList) {
                        if (il.getLabel() != null && !il.getLabel().isEmpty()) {
                            if (il.getLabel().trim().equals(readValue)) {
                                itemIds.clear();
                                itemIds.add(il.getLabelId());
                                addOrderItem(0);
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found)
                        ViewUtils.showToast(requireActivity(), String.format(getString(R.string.error_product_barcode_not_found), readValue), Toast.LENGTH_LONG);
                }

                // The dialog closes after every result, whether a product matched, none matched or
                // the text was empty.
                scanDialog.dismiss();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        scanner.getBarcodeView().addStateListener(new CameraPreview.CameraStateListener() {
            @Override
            public void previewSized() {
                // Decoding restarts on preview events only while flashlightOn is true.
                if (flashlightOn)
                    scanner.decodeContinuous();
            }

            @Override
            public void previewStarted() {
                if (flashlightOn)
                    scanner.decodeContinuous();
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
            }

            @Override
            public void cameraClosed() {
            }
        });
        scanner.setVisibility(View.VISIBLE);
        scanner.startScanning();

        tvInformation.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> optionList = ViewUtils.getOptionList(settings, "ScanDialog");

        // Only the first option is shown, or empty text when there is none. Double quotes are
        // stripped before the HTML is parsed.
        String result = optionList.size() > 0 ? optionList.get(0) : "";

        tvInformation.setText(Html.fromHtml(result.replace("\"", "")));

        tvInformationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconName = ViewUtils.getFieldValue(settings, "ScanDialog");
        String fileName = ViewUtils.getFieldDefault(settings, "ScanDialog");

        // Image precedence: a custom PNG, then a custom GIF under the app's external files
        // "custom" folder, then a named icon glyph, then the enterprise logo. The name is
        // lower-cased, so files on disk must have lower-case names.
        if (fileName != null && !fileName.isEmpty()) {
            fileName = fileName.toLowerCase();
            String customFile = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", fileName);
            File tempFileImage = new File(customFile);
            if (tempFileImage.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(tempFileImage.getAbsolutePath());
                ivInformation.setImageBitmap(myBitmap);
            } else {
                customFile = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", fileName);
                tempFileImage = new File(customFile);
                if (tempFileImage.exists()) {
                    Glide.with(this)
                            .load(tempFileImage)
                            .into(ivInformation);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface typeFace_regular = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface typeFace_solid = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface typeFace_fontastic = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontastic.ttf");
            ivInformation.setVisibility(View.GONE);
            tvInformationIcon.setVisibility(View.VISIBLE);

            // Glyph lookup goes regular, then solid, then fontastic. The typeface is switched with
            // each attempt, so the one left applied belongs to the last font searched.
            String iconText = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(tvInformationIcon, typeFace_regular);
            if (iconText == null || iconText.isEmpty()) {
                iconText = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(tvInformationIcon, typeFace_solid);
                if (iconText == null || iconText.isEmpty()) {
                    iconText = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(tvInformationIcon, typeFace_fontastic);
                }
            }

            tvInformationIcon.setText(iconText);
        } else {
            if (PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise() != null) {
                byte[] img = PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise().getLogo();

                // A null or empty logo leaves the image unset.
                if (img != null && img.length > 0) {
                    Bitmap logo = BitmapFactory.decodeByteArray(img, 0, img.length);
                    ivInformation.setImageBitmap(logo);
                }
            }
        }

        dismissAfterDelay(scanDialog, "ScanDialog");
        ViewUtils.disableOutsideCancel(scanDialog, settings, "ScanDialog");
        // Dismissing by any path stops the camera and releases the scan controller.
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                scanner.pause();
                controller.destroy();
                controller.shutdown();
            }
        });
        runWindowCommands("ScanDialog", "");
    }

    public void addExtraPaymentRow(final AppCompatDialog dialog) {
        // The counter is raised before the check, so rows 1 to 4 are built and every later call
        // only bumps the counter further.
        extraPaymentCount++;

        if (extraPaymentCount > 4)
            return;

        LinearLayout llExtraPayments = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);

        LinearLayout linearLayoutRow = new LinearLayout(requireActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(1, 0, 1, 0);
        linearLayoutRow.setLayoutParams(params);
        linearLayoutRow.setOrientation(LinearLayout.VERTICAL);

        int fontSize = settings.getCustomer().getFontSize();
        if (fontSize == 0)
            fontSize = 14;

        // Extra rows use ids 3000 + n for the spinner and 3100 + n for the value
        Spinner spinner = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        spinner.setId(extraPaymentCount + 3000);

        LinearLayout.LayoutParams paramsSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        paramsSpinner.setMargins(0, 0, 0, 0);
        spinner.setLayoutParams(paramsSpinner);

        String reference = settings.getReference();
        boolean byReference = false;
        if (reference != null && !reference.trim().isEmpty()) {
            byReference = true;
        }

        ViewUtils.applySpinnerBorder(requireActivity(), spinner, settings);
        ArrayList<String> paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
        spinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

        linearLayoutRow.addView(spinner);

        // The previous extra row's spinner (id 3000 + n - 1). It is null for the first extra row,
        // which falls back to the dialog's main payment spinner.
        Spinner prevSpinner = dialog.findViewById(extraPaymentCount + 2999);

        boolean useDefault = !byReference;
        // With a reference code set, the method whose code matches is preselected. When nothing
        // matches, pos stays 0 and the first entry is chosen.
        if (byReference && paymentMethods != null) {
            int pos = 0;
            for (int i = 0; i < paymentMethods.size(); i++) {
                if (paymentMethods.get(i).getCode().equals(reference)) {
                    pos = i;
                    break;
                }
            }

            // The adapter is built from a filtered name list and may be shorter than
            // paymentMethods. An index past its end falls back to the default choice.
            if (pos < spinner.getAdapter().getCount())
                spinner.setSelection(pos);
            else
                useDefault = true;
        }

        if (useDefault) {
            if (prevSpinner == null) {
                Spinner standardSpinner = (Spinner) dialog.findViewById(R.id.spinnerPaymentMode);
                int pos = standardSpinner.getSelectedItemPosition();
                // A main spinner position beyond this adapter's range falls back to the first
                // entry.
                if (pos < spinner.getAdapter().getCount())
                    spinner.setSelection(pos);
                else
                    spinner.setSelection(0);
            } else {
                spinner.setSelection(prevSpinner.getSelectedItemPosition());
            }
        }

        EditText extraPaidValue = new EditText(requireActivity());
        ViewUtils.applyDecimalFormat(requireActivity(), extraPaidValue, 0);
        configureEditKeyboard(extraPaidValue, true, "PaymentDialog");
        extraPaidValue.setId(extraPaymentCount + 3100);
        extraPaidValue.setHint(R.string.stPaidValue);
        extraPaidValue.setSingleLine(true);
        extraPaidValue.setMaxLines(1);
        extraPaidValue.setSelectAllOnFocus(true);
        extraPaidValue.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        extraPaidValue.setLayoutParams(layoutParams);
        extraPaidValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        extraPaidValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The new row is prefilled with the amount still owed, using getSettingsLimit() decimals.
        // With 2 and 12.5 remaining, it shows "12.50" (decimal separator from the default locale).
        extraPaidValue.setText(String.format("%." + PosSession.getInstance(requireActivity()).getSettingsLimit() + "f", computeRemainingAmount()));
        extraPaidValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // runOnUiThread only calls run() on what it is given. The Thread is never started,
                // and updateChangeDisplay runs on the UI thread.
                requireActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateChangeDisplay();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }));
            }
        });
        linearLayoutRow.addView(extraPaidValue);
        extraPaidValue.requestFocus();

        llExtraPayments.addView(linearLayoutRow);
        // Recomputed right away because the row starts with a value already in it.
        updateChangeDisplay();
    }

    public void openDeposit() {
        // Deposits are only offered in cash mode. Otherwise the user gets a toast and no dialog.
        if (PosSession.getInstance(requireActivity()).isCashMode()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

            String title = "";

            dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "DepositDialog", title);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_supply, null);
            dialog.setView(view);

            // Any open push-order dialog is closed first so the two are not on screen together.
            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();

            depositDialog = dialog.create();
            setFullscreenFlags(depositDialog);
            sizeDialog(depositDialog, "DepositDialog");
            depositDialog.show();
            layoutButtons(depositDialog, "DepositDialog");

            int fontSize = settings.getCustomer().getFontSize();
            if (fontSize == 0)
                fontSize = 14;

            valueField = (EditText) depositDialog.findViewById(R.id.etValue);

            ViewUtils.applyDecimalFormat(requireActivity(), valueField, 0);
            configureEditKeyboard(valueField, true, "DepositDialog");

            paymentModeSpinner = (Spinner) depositDialog.findViewById(R.id.spinnerPaymentMode);
            codeInput = (EditText) depositDialog.findViewById(R.id.etReason);
            codeInput.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            configureEditKeyboard(codeInput, true, "DepositDialog");

            ViewUtils.applySpinnerBorder(requireActivity(), paymentModeSpinner, settings);
            ArrayList<String> paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

            LinearLayout llCash = (LinearLayout) depositDialog.findViewById(R.id.llCash);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                // The current cash account label appears only with more than one account and when
                // isReady2() is false.
                if ((cashAccounts.size() > 1) && !PosSession.getInstance(requireActivity()).isReady2()) {
                    llCash.setVisibility(View.VISIBLE);

                    TextView tvCash = (TextView) depositDialog.findViewById(R.id.tvCash);
                    tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                    // The shown name is the account whose code equals getState(). It stays empty
                    // when none matches.
                    int pdv = PosSession.getInstance(requireActivity()).getState();
                    String name = "";

                    for (Product product : cashAccounts) {
                        if (product.getCode() == pdv) {
                            name = product.getName();
                            break;
                        }
                    }

                    tvCash.setText(name);
                } else {
                    llCash.setVisibility(View.GONE);
                }
            } else {
                llCash.setVisibility(View.GONE);
            }

            valueField.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();

            runWindowCommands("DepositDialog", "");
            ViewUtils.disableOutsideCancel(depositDialog, settings, "DepositDialog");
            dismissAfterDelay(depositDialog, "DepositDialog");
        } else {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same dialog as openDeposit with an extra target-account spinner. Outside cash mode it shows
     * the toast and then throws, so the caller can stop its own flow.
     */
    public void openDepositFrom() throws Exception {
        if (PosSession.getInstance(requireActivity()).isCashMode()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

            String title = "";

            dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "DepositFromDialog", title);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_supply, null);
            dialog.setView(view);

            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();

            // This dialog is held in closeDialog, which replaces any dialog kept there before.
            closeDialog = dialog.create();
            setFullscreenFlags(closeDialog);
            sizeDialog(closeDialog, "DepositFromDialog");
            closeDialog.show();
            layoutButtons(closeDialog, "DepositFromDialog");

            int fontSize = settings.getCustomer().getFontSize();
            if (fontSize == 0)
                fontSize = 14;

            valueField = (EditText) closeDialog.findViewById(R.id.etValue);

            ViewUtils.applyDecimalFormat(requireActivity(), valueField, 0);
            configureEditKeyboard(valueField, true, "DepositFromDialog");

            paymentModeSpinner = (Spinner) closeDialog.findViewById(R.id.spinnerPaymentMode);

            codeInput = (EditText) closeDialog.findViewById(R.id.etReason);
            configureEditKeyboard(codeInput, true, "DepositFromDialog");

            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            ViewUtils.applySpinnerBorder(requireActivity(), paymentModeSpinner, settings);
            ArrayList<String> paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

            LinearLayout llCash = (LinearLayout) closeDialog.findViewById(R.id.llCash);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                if ((cashAccounts.size() > 1) && !PosSession.getInstance(requireActivity()).isReady2()) {
                    llCash.setVisibility(View.VISIBLE);

                    TextView tvCash = (TextView) closeDialog.findViewById(R.id.tvCash);
                    tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                    int pdv = PosSession.getInstance(requireActivity()).getState();
                    String name = "";

                    for (Product product : cashAccounts) {
                        if (product.getCode() == pdv) {
                            name = product.getName();
                            break;
                        }
                    }

                    tvCash.setText(name);
                } else {
                    llCash.setVisibility(View.GONE);
                }
            } else {
                llCash.setVisibility(View.GONE);
            }

            cashSpinner = (Spinner) closeDialog.findViewById(R.id.spinnerCash);
            ViewUtils.applySpinnerBorder(requireActivity(), cashSpinner, settings);

            LinearLayout llCash2 = (LinearLayout) closeDialog.findViewById(R.id.llCash2);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                llCash2.setVisibility(View.VISIBLE);

                // Targets list every cash account except the current one, so funds cannot be moved
                // to the account they come from. With two accounts, exactly one is listed.
                java.util.ArrayList<String> names = new java.util.ArrayList<>();

                for (Product p : cashAccounts) {
                    if (p.getCode() != PosSession.getInstance(requireActivity()).getState())
                        names.add(p.getName());
                }

                cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(requireActivity(), fontSize, names));
            } else {
                llCash.setVisibility(View.GONE);
            }

            valueField.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();

            codeInput.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            runWindowCommands("DepositFromDialog", "");
            ViewUtils.disableOutsideCancel(closeDialog, settings, "DepositFromDialog");
            dismissAfterDelay(closeDialog, "DepositFromDialog");
        } else {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
    }
}
