package br.com.torvelio.pdvdroid.activities;

import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.sync.Category;
import app.sync.IconFonts;
import app.sync.KeypadView;
import app.sync.LayoutConfig;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.SaleItem;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Self-checkout screen. Each dialog is looked up in the static config by a tag string such as
 * "OkDialog", and that tag drives its title, position, style, options and function.
 */
public class SelfCheckoutActivity extends AppCompatActivity {

	/**
	 * Static, so it is shared by all instances. Every dialog method reads it, so it must be set
	 * before any of them runs.
	 */
	static LayoutConfig config;
	private AppCompatDialog paymentDialog;
	private AppCompatDialog cancelDialog;
	private AppCompatDialog customerDialog;
	private AppCompatDialog discountDialog;
	private AppCompatDialog editOptionsDialog;
	private AppCompatDialog itemDialog;
	private AppCompatDialog priceDialog;
	private AppCompatDialog passwordDialog;
	private AppCompatDialog cancelNfceDialog;
	private AppCompatDialog itemDialog2;
	private AppCompatDialog okDialog;
	AppCompatDialog infoDialog;
	private AppCompatDialog confirmDialog;
	private AppCompatDialog addDialog;
	private AppCompatDialog errorDialog;
	TextView labelView;
	private String pendingDialogTag;
	private AppCompatDialog alertDialog;
	private EditText discountInput;
	private EditText priceInput;
	private EditText observationField;
	private TextView paymentTotalText;
	private TextView paymentItemsText;
	private TextView paymentDiscountText;
	private TextView totalView;
	private EditText discountField;
	private EditText passwordField;
	private ListView productList;
	private int selectedIndex;
	private int optionIndex;
	private int paymentIndex;
	private ArrayList<TransactionResponse> transactions;
	private KeypadView keypadView;
	private ArrayList<ReceiptData> receipts;
	private ArrayList<Category> categories;
	private int itemCount;
	private int saleCount;
	private volatile boolean dialogShowing = false;

	/**
	 * Opens the quantity, price and discount editor for the sale item at selectedIndex. The item
	 * is read from the current sale each time, so selectedIndex must be a valid index into
	 * getItems().
	 */
	public void showEditItemDialog() {

		// With no selection, fall back to the last row of the product list. If the list is null or
		// empty, selectedIndex stays negative and no dialog opens.
		if (this.selectedIndex < 0) {

			if (this.productList != null && this.productList.getCount() > 0) {

				this.selectedIndex = this.productList.getCount() - 1;
			}
		}

		if (this.selectedIndex >= 0) {

			// Returns without building any dialog when isItemInCart rejects the selection for this
			// tag.
			if (!this.isItemInCart("EditItemDialog"))
				return;

			// Kept in a local so the worker threads inside the watchers can reach PosSession.
			final android.content.Context context = this;

			AlertDialog.Builder builderPrice = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
			builderPrice = ViewUtils.applyTitle(builderPrice, this, SelfCheckoutActivity.config, "EditItemDialog", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getDescription());
			LayoutInflater inflaterPrice = this.getLayoutInflater();
			View view = inflaterPrice.inflate(R.layout.dialog_item_edit, null);
			builderPrice.r(view);
			this.priceDialog = builderPrice.a();
			this.applyFullscreenFlags(this.priceDialog);
			this.positionDialog(this.priceDialog, "EditItemDialog");

			// show() has to come before the findViewById calls below. The dialog's content is only
			// installed once it is created, and show() does that.
			this.priceDialog.show();
			this.applyDialogStyle(this.priceDialog, "EditItemDialog");

			// A font size of 0 in the customer config means unset, and 14sp is used instead.
			int size = SelfCheckoutActivity.config.getCustomer().getFontSize();

			if (size == 0)
				size = 14;

			TextView keypadViewTitle = (TextView)this.priceDialog.findViewById(R.id.tvQuantityTitle);
			// In this dialog, discountInput holds the item's quantity and discountField holds its
			// discount. Both the watchers and the total read the fields with this meaning.
			this.discountInput = (EditText)this.priceDialog.findViewById(R.id.etQuantity);

			ViewUtils.applyDecimalFormat(this, this.discountInput, 1);

			disableSoftInput(this.discountInput);

			// The precision is built at run time: getDeviceStatus() digits for quantity, so 3
			// turns 2.5 into "2.500". String.format uses the default locale, so the separator may
			// be a comma, which is why the watchers replace "," with "." before parsing.
			this.discountInput.setText(String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getQuantity()));

			TextView priceTitle = (TextView)this.priceDialog.findViewById(R.id.tvPriceTitle);
			this.priceInput = (EditText)this.priceDialog.findViewById(R.id.etPrice);

			ViewUtils.applyDecimalFormat(this, this.priceInput, 0);

			disableSoftInput(this.priceInput);

			this.priceInput.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getUnitPrice()));

			LinearLayout linearLayoutTotal = (LinearLayout)this.priceDialog.findViewById(R.id.llTotal);

			ViewUtils.applyLayoutColors(this, linearLayoutTotal, SelfCheckoutActivity.config);

			TextView totalTitle = (TextView)this.priceDialog.findViewById(R.id.tvTotalTitle);

			this.totalView = (TextView)this.priceDialog.findViewById(R.id.tvTotal);
			// The first total shown is the stored getTotalPrice(). It is recomputed only after a
			// field changes.
			this.totalView.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getTotalPrice()));

			TextView discountTitle = (TextView)this.priceDialog.findViewById(R.id.tvDiscountTitle);
			this.discountField = (EditText)this.priceDialog.findViewById(R.id.etDiscount);

			ViewUtils.applyDecimalFormat(this, this.discountField, 0);

			disableSoftInput(this.discountField);

			this.discountField.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getDiscount()));

			keypadViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			priceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			totalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			discountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.discountField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

			// Bold the field title while its field has focus
			this.discountInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						keypadViewTitle.setTypeface(keypadViewTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						keypadViewTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			// The listener returns the result of handleKeyEvent, so a true result consumes the
			// key.
			this.discountInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			this.priceInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						priceTitle.setTypeface(priceTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						priceTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			this.priceInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			this.discountField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						discountTitle.setTypeface(discountTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						discountTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			this.discountField.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			// Recompute the total as quantity times price whenever either changes
			this.discountInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								// Only the quantity field is checked for empty here. An empty
								// price makes parseDouble throw, and that exception is caught
								// below.
								if (discountInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", 0.0));
								} else {

									// Worked example: quantity "2,5" and price "4,00" give 2.5 ×
									// 4.0 = 10.0, shown as "10.00" when getSettingsLimit() is 2.
									// The discount field plays no part in this total. Text that
									// does not parse, such as a lone ",", throws
									// NumberFormatException, which is caught and logged, and the
									// total keeps its last value.
									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					workThread.start();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			this.priceInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								// Only the price field is checked for empty here. An empty
								// quantity makes parseDouble throw, and that exception is caught
								// below.
								if (priceInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", 0.0));
								} else {

									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					workThread.start();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			this.priceInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								if (priceInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", 0.0));
								} else {

									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					workThread.start();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			// The focus listeners are already attached, so requesting focus here makes the
			// quantity title start out bold.
			this.discountInput.requestFocus();

			this.bindDialogListeners(this.priceDialog, "EditItemDialog");
			ViewUtils.disableOutsideCancel(this.priceDialog, SelfCheckoutActivity.config, "EditItemDialog");
			this.executeFunction("EditItemDialog", "");
		}
	}

	public void showObservationDialog(int index) {

		// Records index as the current selection. index must be valid in the sale's item list, or
		// get() throws.
		this.selectedIndex = index;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.config, "ObservationItemDialog", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(index)).getDescription());
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_observation, null);
		builder.r(view);
		this.itemDialog = builder.a();
		this.applyFullscreenFlags(this.itemDialog);
		this.positionDialog(this.itemDialog, "ObservationItemDialog");

		this.itemDialog.show();
		this.applyDialogStyle(this.itemDialog, "ObservationItemDialog");

		int size = SelfCheckoutActivity.config.getCustomer().getFontSize();

		if (size == 0)
			size = 14;

		this.observationField = (EditText)this.itemDialog.findViewById(R.id.etObservation);

		disableSoftInput(this.observationField);

		this.observationField.setText(((SaleItem)PosSession.getInstance(this).getSale().getItems().get(index)).getObservations());
		this.observationField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		this.observationField.requestFocus();
		this.observationField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				return handleKeyEvent(event);
			}
		});

		this.bindDialogListeners(this.itemDialog, "ObservationItemDialog");
		ViewUtils.disableOutsideCancel(this.itemDialog, SelfCheckoutActivity.config, "ObservationItemDialog");
		this.executeFunction("ObservationItemDialog", "");
	}

	public void showOkDialog() {

		// Only the dialogs that are currently showing are closed, so the OK dialog takes their
		// place.
		if (this.infoDialog != null && this.infoDialog.isShowing())
			this.infoDialog.dismiss();

		if (this.alertDialog != null && this.alertDialog.isShowing())
			this.alertDialog.dismiss();

		if (this.paymentDialog != null && this.paymentDialog.isShowing())
			this.paymentDialog.dismiss();

		if (this.cancelDialog != null && this.cancelDialog.isShowing())
			this.cancelDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.config, "OkDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_info, null);
		builder.r(view);
		this.okDialog = builder.a();
		this.applyFullscreenFlags(this.okDialog);
		this.positionDialog(this.okDialog, "OkDialog");

		this.okDialog.show();
		this.applyDialogStyle(this.okDialog, "OkDialog");

		// Size fallback order: the tag's getMaxLength, then the customer font size, then 14.
		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.config, "OkDialog");

		if (size == 0)
			size = SelfCheckoutActivity.config.getCustomer().getFontSize();

		if (size == 0)
			size = 14;

		ImageView logoImage = (ImageView)this.okDialog.findViewById(R.id.ivInformation);
		TextView textInfo1 = (TextView)this.okDialog.findViewById(R.id.tvInformation1);
		TextView textInfo2 = (TextView)this.okDialog.findViewById(R.id.tvInformation2);
		TextView textInfoIcon = (TextView)this.okDialog.findViewById(R.id.tvInformationIcon);

		textInfo1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		textInfo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.config, "OkDialog");

		String info1 = "";
		String info2 = "";

		if (options.size() > 1) {

			info1 = options.get(0);
			info2 = options.get(1);
		}
		else if (options.size() > 0) {

			info2 = options.get(0);
		}

		ReceiptTemplate receiptData = new ReceiptTemplate();

		if (info1 != null)
			info1 = ViewUtils.applyReplacements(info1, receiptData);

		if (info2 != null)
			info2 = ViewUtils.applyReplacements(info2, receiptData);

		// Double quotes are stripped before the text is parsed as HTML.
		info1 = info1.replace("\"", "");
		textInfo1.setText(Html.fromHtml(info1));
		info2 = info2.replace("\"", "");
		textInfo2.setText(Html.fromHtml(info2));
		textInfoIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		String icon = ViewUtils.getFieldValue(SelfCheckoutActivity.config, "OkDialog");
		String iconImage = ViewUtils.getFieldDefault(SelfCheckoutActivity.config, "OkDialog");

		// Custom image file first, then an icon font glyph, then the enterprise logo
		if (iconImage != null && !iconImage.isEmpty()) {

			File file;
			// The name is lowercased, so a configured "Logo" matches custom/logo.png under the
			// app's external files dir. A PNG wins over a GIF. If neither file exists, the
			// layout's default image stays.
			iconImage = iconImage.toLowerCase();
			String customImagePng = this.getExternalFilesDir(null) + String.format("/custom/%s.png", iconImage);
			file = new File(customImagePng);

			if (file.exists()) {

				Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				logoImage.setImageBitmap(myBitmap);
			}
			else {

				String customImageGif = this.getExternalFilesDir(null) + String.format("/custom/%s.gif", iconImage);
				file = new File(customImageGif);

				if (file.exists())
					com.bumptech.glide.Glide.with(this).load(file).into(logoImage);
			}
		}
		else if (icon != null && !icon.isEmpty()) {

			// All three typefaces are loaded up front. Each lookup sets its own typeface, so the
			// glyph is drawn in the font it came from. If no file has the icon, the fontastic
			// typeface stays with an empty or null glyph.
			Typeface font1 = IconFonts.loadTypeface(this, "fonts/fontawesome-regular.ttf");
			Typeface font2 = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-solid.ttf");
			Typeface font3 = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontastic.ttf");

			logoImage.setVisibility(View.GONE);
			textInfoIcon.setVisibility(View.VISIBLE);

			String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", icon);

			IconFonts.applyTypeface(textInfoIcon, font1);

			if (glyph == null || glyph.isEmpty()) {

				glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", icon);
				IconFonts.applyTypeface(textInfoIcon, font2);

				if (glyph == null || glyph.isEmpty()) {

					glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", icon);
					IconFonts.applyTypeface(textInfoIcon, font3);
				}
			}

			textInfoIcon.setText(glyph);
		}
		else if (PosSession.getInstance(this).getEnterprise() != null) {

			byte[] logoBytes = PosSession.getInstance(this).getEnterprise().getLogo();

			if (logoBytes != null && logoBytes.length > 0) {

				Bitmap bitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
				logoImage.setImageBitmap(bitmap);
			}
		}

		this.okDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Run any action list that was linked to this dialog
				runActionList(pendingDialogTag);
				// Cleared after running, so a later dismiss does not repeat the same action list.
				pendingDialogTag = null;
			}
		});

		this.bindDialogListeners(this.okDialog, "OkDialog");
		ViewUtils.disableOutsideCancel(this.okDialog, SelfCheckoutActivity.config, "OkDialog");
		this.executeFunction("OkDialog", "");
	}

	public void showPasswordDialog() {

		// Every other dialog is closed whether or not it is showing, and so is any earlier
		// password dialog. This keeps the new password dialog as the only one open.
		if (this.paymentDialog != null)
			this.paymentDialog.dismiss();

		if (this.cancelDialog != null)
			this.cancelDialog.dismiss();

		if (this.customerDialog != null)
			this.customerDialog.dismiss();

		if (this.discountDialog != null)
			this.discountDialog.dismiss();

		if (this.editOptionsDialog != null)
			this.editOptionsDialog.dismiss();

		if (this.itemDialog != null)
			this.itemDialog.dismiss();

		if (this.priceDialog != null)
			this.priceDialog.dismiss();

		if (this.cancelNfceDialog != null)
			this.cancelNfceDialog.dismiss();

		// Any selection in progress on the keypad is dropped before the password prompt.
		if (this.keypadView != null)
			this.keypadView.cancelSelection();

		if (this.itemDialog2 != null)
			this.itemDialog2.dismiss();

		if (this.errorDialog != null)
			this.errorDialog.dismiss();

		if (this.passwordDialog != null)
			this.passwordDialog.dismiss();

		if (this.okDialog != null)
			this.okDialog.dismiss();

		// Volatile, so other threads see the cleared flag.
		this.dialogShowing = false;

		if (this.infoDialog != null)
			this.infoDialog.dismiss();

		if (this.alertDialog != null)
			this.alertDialog.dismiss();

		if (this.confirmDialog != null)
			this.confirmDialog.dismiss();

		if (this.addDialog != null)
			this.addDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.config, "PasswordDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password, null);
		builder.r(view);
		this.passwordDialog = builder.a();
		this.applyFullscreenFlags(this.passwordDialog);
		this.positionDialog(this.passwordDialog, "PasswordDialog");

		this.passwordDialog.show();
		this.applyDialogStyle(this.passwordDialog, "PasswordDialog");

		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.config, "PasswordDialog");

		if (size == 0)
			size = SelfCheckoutActivity.config.getCustomer().getFontSize();

		if (size == 0)
			size = 14;

		TextView text = (TextView)this.passwordDialog.findViewById(R.id.tvPassword);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.config, "PasswordDialog");

		String message = "";

		if (options.size() > 0)
			message = options.get(0);

		text.setText(Html.fromHtml(message.replace("\"", "")));

		this.passwordField = (EditText)this.passwordDialog.findViewById(R.id.etPassword);
		// Password variation masks the typed characters.
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		disableSoftInput(this.passwordField);

		this.passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		this.passwordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				return handleKeyEvent(event);
			}
		});
		this.passwordField.requestFocus();

		this.bindDialogListeners(this.passwordDialog, "PasswordDialog");
		ViewUtils.disableOutsideCancel(this.passwordDialog, SelfCheckoutActivity.config, "PasswordDialog");
		this.executeFunction("PasswordDialog", "");
	}

	public void showPaymentDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.config, "PaymentDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_payment_alt, null);
		builder.r(view);
		this.paymentDialog = builder.a();
		this.applyFullscreenFlags(this.paymentDialog);
		this.positionDialog(this.paymentDialog, "PaymentDialog");

		this.paymentDialog.show();
		this.applyDialogStyle(this.paymentDialog, "PaymentDialog");
		// Buttons are built after show() and styling, once the dialog's views exist.
		this.buildDialogButtons(this.paymentDialog, "PaymentDialog");

		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.config, "PaymentDialog");

		if (size == 0)
			size = SelfCheckoutActivity.config.getCustomer().getFontSize();

		if (size == 0)
			size = 14;

		TextView text = (TextView)this.paymentDialog.findViewById(R.id.tvPayment);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.config, "PaymentDialog");

		String message = "";

		if (options.size() > 0)
			message = options.get(0);

		text.setText(Html.fromHtml(message.replace("\"", "")));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		TextView totalText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentTotal);
		TextView itemsText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentItems);
		TextView discountText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentDiscount);

		// The summary fields use only the customer font size, while the message above uses the
		// tag's size.
		int customerSize = SelfCheckoutActivity.config.getCustomer().getFontSize();

		if (customerSize == 0)
			customerSize = 14;

		totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		itemsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		// Copies the activity's current summary texts. paymentTotalText, paymentItemsText and
		// paymentDiscountText must be set before this runs.
		totalText.setText(this.paymentTotalText.getText());
		itemsText.setText(this.paymentItemsText.getText());
		discountText.setText(this.paymentDiscountText.getText());

		TextView totalInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentTotalInfo);
		TextView itemsInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentItemsInfo);
		TextView discountInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentDiscountInfo);

		totalInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		itemsInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		discountInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);

		this.executeFunction("PaymentDialog", "");
		// The shopping list is sent only after the dialog is shown and its function has run.
		PaymentProcessor.getInstance(this).sendShoppingList();
	}

}
