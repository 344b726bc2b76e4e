package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;

import br.com.torvelio.pdvdroid.R;
import com.bumptech.glide.Glide;
import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;
import java.io.File;
import java.util.ArrayList;

import app.sync.Invoice;
import app.sync.IconFonts;
import app.sync.Organization;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.Product;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.SaleItem2;
import app.sync.ViewUtils;

public class PosDialogFragment extends Fragment {

	private static final int DEFAULT_FONT_SIZE = 14;
	static ReceiptData settings;
	private int backCategoryId;
	private EditText etClientCode;
	private EditText etClientDescription;
	private EditText etClientFantasy;
	private EditText etClientTaxNumber;
	private EditText etClientAddress;
	private LinearLayout extraLayout;
	private EditText etClientAddressComp;
	private EditText etClientNumber;
	private EditText etClientDistrict;
	private EditText etClientZipCode;
	private EditText etClientCity;
	private EditText etClientState;
	private EditText etClientPhone;
	private EditText etClientEmail;
	private g_2 auxDialog;
	private g_2 secondaryDialog;
	private Spinner clientStateSpinner;
	private EditText inputField;
	private Spinner optionSpinner;
	private boolean flashlightOn;
	private g_2 tuxDialog;
	private int selectionIndex;
	private g_2 clientDialog;
	private Spinner paymentSpinner;
	private g_2 infoDialog;
	private ProgressOverlay progressOverlay;
	private g_2 closePosDialog;
	private ArrayList<PaymentMethod> paymentsList;
	private ArrayList<Product> cashEntries;
	private EditText etPaymentValue;
	private String cityIbge;
	private int tvFontSize;

	/**
	 * Shows the client form. Type "1" inflates the tax-number-only layout and any other type uses
	 * the full client layout, but only "0" and "1" wire up fields. Without a loaded session, a
	 * toast is shown and no dialog is built.
	 */
	public void showClientDialog(String dialogType) {
		PosSession posSession = PosSession.getInstance(n());

		if (!posSession.isLoaded()) {
			ViewUtils.showToast(n(), P().getString(R.string.error_partner), Toast.LENGTH_SHORT);
			return;
		}

		// The settings key is "ClientDialog" plus the type, e.g. "ClientDialog1". Title, size and
		// button grid are looked up under this key.
		String clientDialogTitle = String.format("%s%s", "ClientDialog", dialogType);
		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, clientDialogTitle, "");

		int layoutRes = R.layout.dialog_client;
		// Map client dialog type to its layout
		switch (dialogType) {
			case "1": // Tax number
				layoutRes = R.layout.dialog_tax_number;
				break;
		}

		dialogBuilder.r(E().inflate(layoutRes, null));
		clientDialog = dialogBuilder.a();
		applyFullscreen(clientDialog);
		sizeDialogWindow(clientDialog, clientDialogTitle);
		clientDialog.show();
		buildButtonGrid(clientDialog, clientDialogTitle);

		// Keep track of the text height for matching EditText sizes
		int clientFontSize = settings.getCustomer().getFontSize();
		// A font size of zero means unset and falls back to 14 sp.
		if (0 == clientFontSize)
			clientFontSize = DEFAULT_FONT_SIZE;

		// Every field reference is cleared first so views from an earlier client dialog are never
		// touched. After type "1" only etClientTaxNumber is set, and after other types none are.
		etClientCode = null;
		etClientDescription = null;
		etClientFantasy = null;
		etClientTaxNumber = null;
		etClientAddress = null;
		etClientAddressComp = null;
		etClientNumber = null;
		etClientDistrict = null;
		etClientZipCode = null;
		etClientCity = null;
		etClientState = null;
		etClientPhone = null;
		etClientEmail = null;
		clientStateSpinner = null;
		// Register the client field accordingly
		switch (dialogType) {
			case "0": { // All fields
				etClientCode = clientDialog.findViewById(R.id.etCode);
				setupKeyboard(etClientCode, true, clientDialogTitle);
				etClientCode.setText(PaymentProcessor.getInstance(n()).nextCode());

				etClientDescription = clientDialog.findViewById(R.id.etDescription);
				setupKeyboard(etClientDescription, true, clientDialogTitle);

				etClientFantasy = clientDialog.findViewById(R.id.etFantasy);
				setupKeyboard(etClientFantasy, true, clientDialogTitle);

				etClientTaxNumber = clientDialog.findViewById(R.id.etTaxNumber);
				setupKeyboard(etClientTaxNumber, true, clientDialogTitle);

				etClientAddress = clientDialog.findViewById(R.id.etAddress);
				setupKeyboard(etClientAddress, true, clientDialogTitle);

				etClientAddressComp = clientDialog.findViewById(R.id.etComplement);
				setupKeyboard(etClientAddressComp, true, clientDialogTitle);

				etClientNumber = clientDialog.findViewById(R.id.etDoorNumber);
				setupKeyboard(etClientNumber, true, clientDialogTitle);

				etClientDistrict = clientDialog.findViewById(R.id.etNeighborhood);
				setupKeyboard(etClientDistrict, true, clientDialogTitle);

				etClientZipCode = clientDialog.findViewById(R.id.etZipCode);
				setupKeyboard(etClientZipCode, true, clientDialogTitle);

				etClientCity = clientDialog.findViewById(R.id.etCity);
				setupKeyboard(etClientCity, true, clientDialogTitle);

				etClientState = clientDialog.findViewById(R.id.etPhone);
				setupKeyboard(etClientState, true, clientDialogTitle);

				etClientPhone = clientDialog.findViewById(R.id.etMobile);
				setupKeyboard(etClientPhone, true, clientDialogTitle);

				etClientEmail = clientDialog.findViewById(R.id.etEmail);
				setupKeyboard(etClientEmail, true, clientDialogTitle);

				clientStateSpinner = clientDialog.findViewById(R.id.spinnerState);

				etClientCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientFantasy.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientTaxNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientAddressComp.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientDistrict.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientZipCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientState.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);

				etClientCode.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientDescription.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientFantasy.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientTaxNumber.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientAddress.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientAddressComp.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientNumber.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientDistrict.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientZipCode.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientCity.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientState.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientPhone.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				etClientEmail.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

				// Validate options to set the state
				SpinnerAdapter adapter = clientStateSpinner.getAdapter();
				// The state spinner is preselected by matching each adapter item's text to the
				// invoice value. With no match or no invoice, the spinner keeps its default
				// position.
				Invoice invoice = PosSession.getInstance(n()).getOrder();

				if (null != invoice) {
					String state = invoice.getRecipientDocument();

					for (int i = 0; i < adapter.getCount(); i++) {
						if (String.valueOf(adapter.getItem(i)).equals(state)) {
							clientStateSpinner.setSelection(i);
							break;
						}
					}
				}

				etClientCode.requestFocus();

				// Fill in the address from the ZIP code when it changes
				etClientZipCode.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Each text change starts a new thread, so typing a ZIP code digit by
						// digit launches one lookup per keystroke. The lookup runs off the main
						// thread because Android does not allow network calls on it.
						new Thread() {
							@Override
							public void run() {
								try {
									// Fetch the address for the ZIP code
									final ViaCEPEndereco cep = new ViaCEPClient().getEndereco(etClientZipCode.getText().toString());

									// Update the form on the main thread
									if (null != cep) {
										// View updates are posted back to the UI thread, since
										// views may only be changed from the main thread.
										n().runOnUiThread(new Thread(new Runnable() {
											@Override
											public void run() {
												// Only empty fields are filled, so text already
												// typed or taken from the partner is kept.
												if (etClientAddress.getText().toString().isEmpty())
													etClientAddress.setText(cep.getLogradouro());

												if (etClientAddressComp.getText().toString().isEmpty())
													etClientAddressComp.setText(cep.getComplemento());

												if (etClientDistrict.getText().toString().isEmpty())
													etClientDistrict.setText(cep.getBairro());

												// The city code is replaced on every successful
												// lookup, even when the city field already had text.
												cityIbge = cep.getIbge();

												if (etClientCity.getText().toString().isEmpty())
													etClientCity.setText(cep.getLocalidade());

												// Validate options to set the state
												for (int i = 0; i < adapter.getCount(); i++) {
													if (String.valueOf(adapter.getItem(i)).equals(cep.getUf())) {
														clientStateSpinner.setSelection(i);
														break;
													}
												}
											}
										}));
									}
								} catch (Exception any) {
									any.printStackTrace();
								}
							}
						}.start();
					}
				});

				// Set the values from the current partner if any
				Organization enterprise = PaymentProcessor.getInstance(n()).getPartner();
				// Partner values overwrite the generated next code set above. The city code is
				// stored as text, e.g. 123 becomes "123".
				if (null != enterprise) {
					etClientCode.setText(enterprise.getCode());
					etClientDescription.setText(enterprise.getDescription());
					etClientFantasy.setText(enterprise.getFantasy());
					etClientTaxNumber.setText(enterprise.getNumber());
					etClientAddress.setText(enterprise.getAddress());
					etClientAddressComp.setText(enterprise.getComplement());
					etClientNumber.setText(enterprise.getDoorNumber());
					etClientDistrict.setText(enterprise.getNeighborhood());
					etClientZipCode.setText(enterprise.getZipCode());
					etClientCity.setText(enterprise.getCity());
					etClientState.setText(enterprise.getPhoneNumber1());
					etClientPhone.setText(enterprise.getCellphoneNumber());
					etClientEmail.setText(enterprise.getEmail());
					cityIbge = String.valueOf(enterprise.getCityCode());
				}
				break;
			}

			case "1": { // Tax number
				etClientTaxNumber = clientDialog.findViewById(R.id.etTaxNumber);
				// The tax-number layout may have no button bar, hence the null check.
				GridLayout buttonBar = clientDialog.findViewById(R.id.glButtons);
				if (null != buttonBar)
					buttonBar.setVisibility(View.GONE);

				setupKeyboard(etClientTaxNumber, true, clientDialogTitle);
				etClientTaxNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				etClientTaxNumber.requestFocus();
				etClientTaxNumber.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

				// Set the value from the current partner if any
				Organization enterprise = PaymentProcessor.getInstance(n()).getPartner();
				if (null != enterprise) {
					etClientTaxNumber.setText(enterprise.getNumber());
				} else {
					// Without a partner, the company tax number is used only when it is non-empty,
					// so the field is otherwise left as inflated.
					String companyTax = PaymentProcessor.getInstance(n()).getCnpj();
					if ((null != companyTax) && !companyTax.isEmpty())
						etClientTaxNumber.setText(companyTax);
				}
				break;
			}
		}

		// The commands are keyed by "ClientDialog" without the type suffix, unlike the title and
		// size lookups.
		runDialogCommands("ClientDialog", "");
		ViewUtils.disableOutsideCancel(clientDialog, settings, "ClientDialog");
		onDialogShown(clientDialog, "ClientDialog");
	}

	/**
	 * Shows the cash-closing form. Any open tuxDialog is dismissed first so only one of these
	 * dialogs stays on screen.
	 */
	public void showClosePosDialog() {
		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "ClosePosDialog", "");

		dialogBuilder.r(E().inflate(R.layout.dialog_close_cash, null));

		// Keep track of the text height for matching EditText sizes
		tvFontSize = 0;

		// Close the last dialog if present
		if (null != tuxDialog)
			tuxDialog.dismiss();

		closePosDialog = dialogBuilder.a();
		applyFullscreen(closePosDialog);
		sizeDialogWindow(closePosDialog, "ClosePosDialog");
		closePosDialog.show();
		buildButtonGrid(closePosDialog, "ClosePosDialog");

		int fontSize = settings.getCustomer().getFontSize();
		if (0 == fontSize)
			fontSize = DEFAULT_FONT_SIZE;

		// Closing amount
		etPaymentValue = closePosDialog.findViewById(R.id.etValue);
		ViewUtils.applyDecimalFormat(n(), etPaymentValue, 0);
		setupKeyboard(etPaymentValue, true, "ClosePosDialog");

		// Payment mode of the closing amount
		paymentSpinner = closePosDialog.findViewById(R.id.spinnerPaymentMode);

		// Handle hardware keys in the amount field
		etPaymentValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return handleKeyEvent(event);
			}
		});

		etPaymentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		// Fill the payment mode list
		ViewUtils.applySpinnerBorder(u(), paymentSpinner, settings);
		// Spinner positions come from paymentsList, and the selection below assumes the same
		// order.
		paymentSpinner.setAdapter(ViewUtils.createStringAdapter(n(), fontSize, ViewUtils.buildFilteredNames(false, paymentsList, new ArrayList<>())));

		// Show the cash register to be closed if possible
		final LinearLayout llCash = closePosDialog.findViewById(R.id.llCash);
		if (null != cashEntries && cashEntries.size() > 0) {
			// The register row appears only when there is more than one register and isReady2() is
			// false. The name is found by matching the register code to getState(). With no match,
			// the row shows an empty name.
			if ((cashEntries.size() > 1) && !PosSession.getInstance(n()).isReady2()) {
				llCash.setVisibility(View.VISIBLE);
				TextView tvCash = closePosDialog.findViewById(R.id.tvCash);
				tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				String name = "";
				int id = PosSession.getInstance(n()).getState();
				for (Product cash : cashEntries) {
					if (cash.getCode() == id) {
						name = cash.getName();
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

		// Present the current amount in cash and other payment options
		ArrayList<SaleItem2> payments = PosSession.getInstance(n()).getStoreUnits();

		// Set the first payment option
		if (payments.size() > 0) {
			SaleItem2 session = payments.get(0);
			// A null first entry leaves the spinner and amount as inflated, but the extra rows are
			// still added.
			if (null != session) {
				int payId = session.getPaymentId();
				double payValue = session.getAmount();

				// Find the spinner position of the payment mode
				int selection = 0;
				if (null != paymentsList) {
					for (int i = 0; i < paymentsList.size(); i++) {
						if (paymentsList.get(i).getId() == payId) {
							selection = i;
							break;
						}
					}
				}

				// An index past the adapter's end falls back to the first payment mode.
				if (selection < paymentSpinner.getAdapter().getCount()) {
					paymentSpinner.setSelection(selection);
				} else {
					paymentSpinner.setSelection(0);
				}

				// Present the amount in question
				etPaymentValue.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", payValue));
			}

			// Set up any additional payment options
			if (payments.size() > 1) {
				for (int i = 1; i < payments.size(); i++) {
					addExtraPaymentRow(closePosDialog, payments.get(i).getPaymentId(), payments.get(i).getAmount(), "ClosePosDialog");
				}
			}
		} else {
			// Without stored units, the amount starts at "0" with the first payment mode.
			paymentSpinner.setSelection(0);

			etPaymentValue.setText("0");
		}

		ViewUtils.disableOutsideCancel(closePosDialog, settings, "ClosePosDialog");
		runDialogCommands("ClosePosDialog", "");
		onDialogShown(closePosDialog, "ClosePosDialog");
	}

	/**
	 * The summary is refreshed only when the fragment becomes visible and n() is non-null.
	 */
	@Override
	public void L1(boolean isVisibleToUser) {
		super.L1(isVisibleToUser);

		if (isVisibleToUser && null != n())
			refreshSummary();
	}

	/**
	 * Shows a configurable dialog keyed "Dialog" plus the id, e.g. "Dialog3". It replaces any open
	 * tuxDialog, because the field holds one dialog at a time.
	 */
	public void showOtherDialog(final String id) throws Exception {
		clearSearchFocus();

		final String dialogId = String.format("%s%s", "Dialog", id);

		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, dialogId, "");

		dialogBuilder.r(E().inflate(R.layout.dialog_others, null));

		// Close the last dialog if present
		if (null != tuxDialog)
			tuxDialog.dismiss();

		tuxDialog = dialogBuilder.a();
		applyFullscreen(tuxDialog);
		sizeDialogWindow(tuxDialog, dialogId);
		tuxDialog.show();
		buildButtonGrid(tuxDialog, dialogId);

		// Font size of the dialog text
		int fontSize = ViewUtils.getMaxLength(settings, dialogId);
		if (0 == fontSize)
			fontSize = settings.getCustomer().getFontSize();
		if (0 == fontSize)
			fontSize = DEFAULT_FONT_SIZE;

		TextView view = tuxDialog.findViewById(R.id.tvDialog);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// Each non-empty option line replaces the text set by the previous one, so the last
		// non-empty line is what is shown. The placeholder check ignores case. Double quotes are
		// stripped before the HTML is parsed.
		for (String text : ViewUtils.getOptionList(settings, dialogId)) {
			if (!text.isEmpty()) {
				if (text.toUpperCase().contains("{PAYMENT_LIST}")) {
					String paymentList = buildPaymentList();

					ReceiptTemplate replacements = new ReceiptTemplate();
					replacements.setPlaceholder("{PAYMENT_LIST}", paymentList);
					text = ViewUtils.applyReplacements(text, replacements);
				}

				view.setText(Html.fromHtml(text.replace("\"", "")));
				view.setVisibility(View.VISIBLE);
			}
		}

		ImageView image = tuxDialog.findViewById(R.id.ivDialog);
		TextView icon = tuxDialog.findViewById(R.id.tvDialogIcon);
		String field = ViewUtils.getFieldValue(settings, dialogId);
		String fieldDefault = ViewUtils.getFieldDefault(settings, dialogId);

		// Load and display custom images if applicable
		if ((null != fieldDefault) && !fieldDefault.isEmpty()) {
			String imgTag = fieldDefault.toLowerCase();
			String file = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", imgTag);

			File imgFile = new File(file);
			if (imgFile.exists()) {
				Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				image.setImageBitmap(imgBitmap);
				image.setVisibility(View.VISIBLE);
			} else {
				file = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", imgTag);

				imgFile = new File(file);
				if (imgFile.exists()) {
					Glide.with(this)
							.load(imgFile)
							.into(image);

					image.setVisibility(View.VISIBLE);
				}
			}
		} else if ((null != field) && !field.isEmpty()) {
			// Display a font icon instead
			Typeface faRegular = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
			Typeface faSolid = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
			Typeface faBrands = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");

			image.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);

			String iconName = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", field);
			IconFonts.applyTypeface(icon, faRegular);

			if ((null != iconName) && !iconName.isEmpty()) {
				icon.setText(iconName);
			} else {
				iconName = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", field);
				IconFonts.applyTypeface(icon, faSolid);

				if ((null != iconName) && !iconName.isEmpty()) {
					icon.setText(iconName);
				} else {
					iconName = IconFonts.getIconGlyph("fonts/fontastic.xml", field);
					IconFonts.applyTypeface(icon, faBrands);

					icon.setText(iconName);
				}
			}
		}

		runDialogCommands(dialogId, "");
		ViewUtils.disableOutsideCancel(tuxDialog, settings, dialogId);
		onDialogShown(tuxDialog, dialogId);
	}

}
