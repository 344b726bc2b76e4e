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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.BarcodeScanController;
import br.com.torvelio.pdvdroid.scanner.BarcodeView;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;
import com.bumptech.glide.Glide;
import com.google.zxing.ResultPoint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.scan.BarcodeCallback;
import app.scan.BarcodeResult;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.IdLabel;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.Product;

/**
 * Hosts the sale screen's pop-up dialogs: price, quantity, barcode scan and the two cash deposit
 * forms. Every dialog is built the same way: builder, title, inflate, create, window setup, show,
 * and only then button grid and view lookups. AlertDialog installs the inflated layout during
 * show(), so a findViewById before it returns null. Each dialog is kept in a field so its
 * listeners and later handlers can reach it.
 */
public class PosDialogFragment extends Fragment{

    /**
     * Static, so every instance shares one settings object. It is read without null checks in
     * every show method, so it must be assigned before any dialog opens.
     */
    static ReceiptData settings;
    private AppCompatDialog cancelDialog;
    private ArrayList<IdLabel> barcodes;
    private EditText amountField;
    private LinearLayout contentLayout;
    private EditText textInput;
    private EditText priceInput;
    private AppCompatDialog listDialog;
    private SharedPreferences preferences;
    private Spinner cashSpinner;
    private Spinner optionSpinner;
    private boolean flashlightOn;
    private AppCompatDialog activeDialog;
    private Spinner paymentModeSpinner;
    private AppCompatDialog infoDialog;
    private AppCompatDialog inputDialog;
    private ProgressOverlay progressOverlay;
    private AppCompatDialog okDialog;
    private AppCompatDialog discountDialog2;
    private ArrayList<Integer> itemIds;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Product> cashEntries;
    private EditText valueField;
    private EditText reasonInput;
    private AppCompatDialog cancelOrderDialog;
    private boolean isNewEntry;
    private AppCompatDialog actionDialog;
    private int selectedIndex;
    private int textSize;


    public void showEditPriceDialog(boolean isNew)
    {
        this.isNewEntry = isNew;

        EditText fieldPrice;
        int f;

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        String title = PosSession.getInstance(requireActivity()).getSession().getDefaultTitle();

        // A selectedIndex of -1 means no row is chosen. Any other value must be a valid position
        // in the sale's item list, or get() throws.
        if(!isNew && this.selectedIndex >= 0) {
            title = ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getDescription();
        }

        // 1) Atualizar o título
        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "EditPriceDialog", title);


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_price, null));
        this.actionDialog = builder.create();
        // Window mode and size are applied before show(), while the dialog window can still take
        // them without a relayout.
        applyFullscreen(this.actionDialog);
        sizeDialogWindow(this.actionDialog, "EditPriceDialog");
        this.actionDialog.show();

        buildButtonGrid(this.actionDialog,"EditPriceDialog");

        // Text size in sp. A value of 0 falls back to 14.
        f = settings.getCustomer().getRounding();

        if(f == 0)
            f = 14;

        // 2) Atualizar preço
        fieldPrice = actionDialog.findViewById(R.id.etPrice);

        this.priceInput = fieldPrice;

        ViewUtils.applyDecimalFormat(requireActivity(), fieldPrice, 0);
        setupKeyboard(fieldPrice,true, "EditPriceDialog");

        fieldPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNew && this.selectedIndex >= 0)
        {
            // Decimal places come from getSettingsLimit. A limit of 2 with a unit price of 12.5
            // shows "12.50", or "12,50" in a comma locale.
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getSettingsLimit() + "f", ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getUnitPrice()));
        }
        else
        {
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getSettingsLimit() + "f", PosSession.getInstance(requireActivity()).getSession().getDefaultPrice()));
        }

        fieldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        fieldPrice.requestFocus();

        fieldPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting from the end back to position 0 marks the whole value, so the next
                // digit typed replaces it instead of appending.
                priceInput.setSelection(priceInput.getText().length(), 0);
            }
        });

        fieldPrice.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        ViewUtils.disableOutsideCancel(this.actionDialog, settings, "EditPriceDialog");

        runDialogCommands("EditPriceDialog", "");
        onDialogShown(this.actionDialog, "EditPriceDialog");
    }

    public void showEditQuantityDialog(boolean closing, boolean isProduct)
    {
        // isNewEntry takes isProduct here. When true, the dialog starts from the session default
        // and not from the selected item.
        this.isNewEntry = isProduct;

        EditText fieldPrice;
        int f;

        AlertDialog.Builder builder;

        // 1) Criar o builder
        builder = new AlertDialog.Builder(
                requireActivity(),
                R.style.AppTheme_DialogNoMargin
        );

        // 2) Preparar o título
        String defaultTitle = PosSession.getInstance(requireActivity()).getSession().getDefaultTitle();
        String title = defaultTitle;

        if (!isProduct && this.selectedIndex >= 0) {
            title = ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getDescription();
        }

        // 3) Aplicar o título no builder
        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "EditQuantityDialog", title);


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_quantity, null));
        this.cancelOrderDialog = builder.create();
        applyFullscreen(this.cancelOrderDialog);
        sizeDialogWindow(this.cancelOrderDialog, "EditQuantityDialog");
        this.cancelOrderDialog.show();

        buildButtonGrid(this.cancelOrderDialog,"EditQuantityDialog");

        f = settings.getCustomer().getRounding();

        if(f == 0)
            f = 14;

        // 2) Atualizar quantidade
        fieldPrice = cancelOrderDialog.findViewById(R.id.etQuantity);

        this.amountField = fieldPrice;

        ViewUtils.applyDecimalFormat(requireActivity(), fieldPrice, 1);
        setupKeyboard(fieldPrice,true, "EditQuantityDialog");

        fieldPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isProduct && this.selectedIndex >= 0)
        {
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getDeviceStatus() + "f", ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getQuantity()));
        }
        else
        {
            // A default quantity of zero or less falls back to 1. With 3 decimal places that shows
            // "1.000".
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getDeviceStatus() + "f", (PosSession.getInstance(requireActivity()).getSession().getDefaultQuantity() > 0 ? PosSession.getInstance(requireActivity()).getSession().getDefaultQuantity() : 1)));
        }

        fieldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        fieldPrice.requestFocus();

        fieldPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountField.setSelection(amountField.getText().length(), 0);
            }
        });

        fieldPrice.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        // In closing mode the dialog commits on every change that parses above zero, with no
        // confirm button. Empty text is ignored. Text that fails to parse, such as "-" or ",", is
        // only printed, and the dialog stays open.
        if(closing)
        {
            fieldPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String strtxt = s.toString();

                        if(strtxt.isEmpty())
                            return;

                        // This local shadows the method parameter. The live value from
                        // PaymentProcessor, not the argument, decides whether each edit saves.
                        boolean closing = PaymentProcessor.getInstance(requireActivity()).getClosing();

                        // Typed or pre-filled text may use a comma as the decimal separator,
                        // because String.format above follows the default locale. "1,5" is
                        // therefore parsed as 1.5.
                        if(closing && Double.parseDouble(strtxt.replace(",", ".")) > 0)
                            savePrice(cancelOrderDialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        ViewUtils.disableOutsideCancel(this.cancelOrderDialog, settings, "EditQuantityDialog");


        runDialogCommands("EditQuantityDialog", "");
        onDialogShown(this.cancelOrderDialog, "EditQuantityDialog");
    }

    public void showScanDialog()
    {
        AlertDialog.Builder builder;

        // 1) Criar o builder
        builder = new AlertDialog.Builder(
                requireActivity(),
                R.style.AppTheme_DialogNoMargin
        );

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "ScanDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info_scan, null));
        this.cancelDialog = builder.create();
        applyFullscreen(this.cancelDialog);
        sizeDialogWindow(this.cancelDialog, "ScanDialog");
        this.cancelDialog.show();

        buildButtonGrid(this.cancelDialog,"ScanDialog");

        // Scan text size is chosen in order: the dialog's own value, then the customer value, then
        // 14 sp.
        int f = ViewUtils.getMaxLength(settings, "ScanDialog");

        if(f == 0)
            f = settings.getCustomer().getRounding();

        if(f == 0)
            f = 14;

        ImageView iv = this.cancelDialog.findViewById(R.id.ivInformation);
        TextView tvInfo = this.cancelDialog.findViewById(R.id.tvInformation);
        TextView tvIcon = this.cancelDialog.findViewById(R.id.tvInformationIcon);

        final DecoratedBarcodeView barcodeView = this.cancelDialog.findViewById(R.id.barcodeScanner);

        // Converts 300 dp to pixels. Adding 0.5 rounds instead of truncating, so a density of
        // 2.625 gives 787.5 + 0.5, which becomes 788 px.
        int widthPx = (int) (300 * requireActivity().getResources().getDisplayMetrics().density + 0.5f);
        int heightPx = (int) (300 * requireActivity().getResources().getDisplayMetrics().density + 0.5f);

        resizeBarcodeView(barcodeView, widthPx, heightPx, "ScanDialog");

        iv.setVisibility(View.GONE);

        final BarcodeScanController controller = new BarcodeScanController(requireActivity(), barcodeView);
        controller.initializeFromIntent(requireActivity().getIntent(), null);
        controller.setCallback(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {
                // The torch flag is cleared and the preview paused before the lookup runs. The
                // dismiss below then happens on every path, including empty data and no match.
                flashlightOn = false;
                barcodeView.pause();

                barcodeView.reset();

                controller.getBeepManager().playBeepSoundAndVibrate();

                String data = result.getText();

                if(!data.isEmpty()) {
                    boolean found = false;

                    for(int i = 0; i < barcodes.size(); i++) {

                        // The stored label is trimmed but the scanned text is not, and the
                        // comparison is exact. The first match wins and replaces itemIds with that
                        // single id before the item is handled.
                        if (barcodes.get(i).getLabel() != null && !barcodes.get(i).getLabel().isEmpty() && barcodes.get(i).getLabel().trim().equals(data)) {

                            itemIds.clear();
                            itemIds.add(barcodes.get(i).getLabelId());

                            handleCartItem(0);
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        // Toast text includes the raw scanned value.
                        ViewUtils.showToast(requireActivity(), String.format(getString(R.string.error_product_barcode_not_found), data), 1);
                    }
                }

                cancelDialog.dismiss();
            }

            @Override
            public void possibleResultPoints(List< ResultPoint > resultPoints) {

            }
        });

        // toggleTorch flips the current state, so flashlightOn records the wanted state. The torch
        // is switched again after the preview is sized or restarted, which turns it off.
        barcodeView.getBarcodeView().addStateListener(new BarcodeView.CameraStateListener() {
            @Override
            public void previewSized() {
                // Reaplica flash se estiver ligado
                if (flashlightOn) {
                    barcodeView.toggleTorch(); // alterna novamente para ligar
                }
            }

            @Override
            public void previewStarted() {
                // Garante flash correto mesmo depois de refresh
                if (flashlightOn) {
                    barcodeView.toggleTorch();
                }
            }

            @Override
            public void previewStopped() { }

            @Override
            public void cameraClosed() { }

            @Override
            public void cameraError(Exception error) { }
        });

        barcodeView.setVisibility(View.VISIBLE);

        // The camera starts only after the callback and state listener are attached, so the first
        // preview events are seen.
        barcodeView.resume();

        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        ArrayList<String> oList = ViewUtils.getOptionList(settings, "ScanDialog");

        String strtxt = "";

        // Only the first option string is used. Double quotes are stripped and the rest is
        // rendered as HTML. With no options the text is empty.
        if(oList.size() > 0)
            strtxt = oList.get(0);

        strtxt = strtxt.replace("\"", "");

        tvInfo.setText(Html.fromHtml(strtxt));

        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        String fieldValue = ViewUtils.getFieldValue(settings, "ScanDialog");
        String filename = ViewUtils.getFieldDefault(settings, "ScanDialog");

        // The image is chosen in this order: a custom file named after the lowercased default, PNG
        // first, then an animated GIF loaded through Glide, then an icon glyph, then the
        // enterprise logo.
        if(filename != null && !filename.isEmpty())
        {
            filename = filename.toLowerCase();

            String final1 = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", filename);
            File imgFile = new File(final1);

            if(imgFile.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                iv.setImageBitmap(myBitmap);
            }
            else
            {
                final1 = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", filename);
                imgFile = new File(final1);

                if(imgFile.exists())
                    Glide.with(this).load(imgFile).into(iv);
            }
        }
        else
        {
            if(fieldValue != null && !fieldValue.isEmpty())
            {
                Typeface typeface = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface typeface2 = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface typeface3 = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontastic.ttf");

                iv.setVisibility(View.GONE);
                tvIcon.setVisibility(View.VISIBLE);
                // The glyph is looked up in three fonts: regular, then solid, then fontastic. Each
                // lookup applies its own typeface, so the code shown always matches the font it
                // came from.
                String fontUnicode = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml",fieldValue);

                IconFonts.applyTypeface(tvIcon, typeface);

                if(fontUnicode == null || fontUnicode.isEmpty())
                {
                    fontUnicode = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml",fieldValue);
                    IconFonts.applyTypeface(tvIcon, typeface2);

                    if(fontUnicode == null || fontUnicode.isEmpty())
                    {
                        fontUnicode = IconFonts.getIconGlyph("fonts/fontastic.xml",fieldValue);
                        IconFonts.applyTypeface(tvIcon, typeface3);
                    }
                }

                tvIcon.setText(fontUnicode);
            }
            else {
                if(PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise() != null) {
                    byte[] array = PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise().getLogo();

                    if (array != null && array.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }

        // This runs however the dialog closes, after a scan or otherwise. It resets the torch flag
        // and stops and releases the camera controller.
        this.cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                flashlightOn = false;
                barcodeView.pause();

                controller.stop();
                controller.release();
            }
        });

        onDialogShown(this.cancelDialog, "ScanDialog");
        ViewUtils.disableOutsideCancel(this.cancelDialog, settings, "ScanDialog");

        runDialogCommands("ScanDialog", "");
    }

    /**
     * Needs a loaded session. Without one it shows a toast and returns quietly.
     */
    public void showDepositDialog()
    {
        if(!PosSession.getInstance(requireActivity()).isLoaded())
        {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), 0);
            return;
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "DepositDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_supply, null));

        // Any previously active dialog is closed first, so two forms are not stacked.
        if(activeDialog != null)
            activeDialog.dismiss();

        this.okDialog = builder.create();
        applyFullscreen(this.okDialog);
        sizeDialogWindow(this.okDialog, "DepositDialog");

        this.okDialog.show();
        buildButtonGrid(this.okDialog, "DepositDialog");

        LinearLayout llCash;
        TextView tvCash;

        int f = settings.getCustomer().getRounding();

        if(f == 0)
            f = 14;

        this.valueField = okDialog.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(requireActivity(), valueField,0);
        setupKeyboard(valueField,true, "DepositDialog");

        this.paymentModeSpinner = okDialog.findViewById(R.id.spinnerPaymentMode);

        this.reasonInput = okDialog.findViewById(R.id.etReason);
        reasonInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        this.reasonInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        setupKeyboard(reasonInput,true, "DepositDialog");

        ViewUtils.applySpinnerBorder(requireContext(), this.paymentModeSpinner, settings);

        // Spinner positions follow the order of the returned names, not necessarily the indices of
        // paymentMethods.
        ArrayList<String> payments = ViewUtils.buildFilteredNames(false, this.paymentMethods, new ArrayList<>());

        this.paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), f, payments));

        llCash = okDialog.findViewById(R.id.llCash);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            // The current cash row is shown only when more than one cash entry exists and isReady2
            // is false. It names the entry whose code equals getState(), or stays empty if none
            // matches.
            if(this.cashEntries.size() > 1 && !PosSession.getInstance(requireActivity()).isReady2()) {
                llCash.setVisibility(View.VISIBLE);

                tvCash = this.okDialog.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

                int state = PosSession.getInstance(requireActivity()).getState();

                String description = "";

                for (Product p : this.cashEntries) {
                    if (p.getCode() == state) {
                        description = p.getName();
                        break;
                    }
                }

                tvCash.setText(description);
            }
            else {
                llCash.setVisibility(View.GONE);
            }
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.requestFocus();

        runDialogCommands("DepositDialog", "");
        ViewUtils.disableOutsideCancel(okDialog, settings, "DepositDialog");

        onDialogShown(this.okDialog, "DepositDialog");
    }

    public void showDepositFromDialog() throws Exception
    {
        // Unlike showDepositDialog, this throws after the toast, so the caller can stop its own
        // flow.
        if(!PosSession.getInstance(requireActivity()).isLoaded())
        {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "DepositFromDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_supply, null));

        if(activeDialog != null)
            activeDialog.dismiss();

        this.discountDialog2 = builder.create();
        applyFullscreen(this.discountDialog2);
        sizeDialogWindow(this.discountDialog2, "DepositFromDialog");
        this.discountDialog2.show();

        buildButtonGrid(this.discountDialog2, "DepositFromDialog");

        LinearLayout llCash;
        LinearLayout llCash2;
        TextView tvCash;

        int f = settings.getCustomer().getRounding();

        if(f == 0)
            f = 14;

        this.valueField = discountDialog2.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(requireActivity(), valueField,0);
        setupKeyboard(valueField,true, "DepositFromDialog");

        this.paymentModeSpinner = discountDialog2.findViewById(R.id.spinnerPaymentMode);

        this.reasonInput = discountDialog2.findViewById(R.id.etReason);

        setupKeyboard(reasonInput,true, "DepositFromDialog");

        this.valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        this.reasonInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        ViewUtils.applySpinnerBorder(requireContext(), this.paymentModeSpinner, settings);

        ArrayList<String> payments = ViewUtils.buildFilteredNames(false, this.paymentMethods, new ArrayList<>());

        this.paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), f, payments));


        llCash = discountDialog2.findViewById(R.id.llCash);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            if(this.cashEntries.size() > 1 && !PosSession.getInstance(requireActivity()).isReady2()) {
                llCash.setVisibility(View.VISIBLE);

                tvCash = this.discountDialog2.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

                int state = PosSession.getInstance(requireActivity()).getState();

                String description = "";

                for (Product p : this.cashEntries) {
                    if (p.getCode() == state) {
                        description = p.getName();
                        break;
                    }
                }

                tvCash.setText(description);
            }
            else {
                llCash.setVisibility(View.GONE);
            }
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.cashSpinner = discountDialog2.findViewById(R.id.spinnerCash);
        ViewUtils.applySpinnerBorder(requireContext(), this.cashSpinner, settings);

        llCash2 = discountDialog2.findViewById(R.id.llCash2);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            llCash2.setVisibility(View.VISIBLE);

            ArrayList<String> c3 = new ArrayList<>();

            // The second spinner lists every cash entry except the current one. With codes 1, 2
            // and 3 and state 2 it holds the names for 1 and 3. Its positions therefore do not
            // line up with cashEntries indices.
            for(Product c : this.cashEntries)
            {
                if(c.getCode() != PosSession.getInstance(requireActivity()).getState())
                    c3.add(c.getName());
            }

            this.cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(requireActivity(), f, c3));
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.requestFocus();

        this.reasonInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        runDialogCommands("DepositFromDialog", "");
        ViewUtils.disableOutsideCancel(discountDialog2, settings, "DepositFromDialog");

        onDialogShown(this.discountDialog2, "DepositFromDialog");
    }



}
