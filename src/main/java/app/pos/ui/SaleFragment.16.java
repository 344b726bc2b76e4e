package app.pos.ui;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleItem;
import app.sync.ViewUtils;

/**
 * Sale screen that builds the payment, order list and price edit dialogs. Each dialog is kept in a
 * field so key handlers can reach it after this method returns.
 */
public class SaleFragment extends Fragment {

	private TextView amountView;
	private TextView changeTitle;
	private EditText changeField;
	private LinearLayout changeBox;
	private Spinner categorySpinner;
	private Spinner paymentModeSpinner;
	private ProductGridAdapter orderAdapter;
	private GridView categoryGrid;
	private int fontSize;
	private int extraPaymentCount;
	private androidx.appcompat.app.g_2 listDialog;
	private androidx.appcompat.app.g_2 closePosDialog;
	private SharedPreferences preferences;
	private ArrayList<PaymentMethod> paymentMethods;
	private int selectedItemIndex;
	private boolean closeAfterReturn;
	private androidx.appcompat.app.g_2 confirmDialog2;
	private androidx.appcompat.app.g_2 creditDialog;
	private androidx.appcompat.app.g_2 cashDialog;

	static ReceiptData settings;
	private ProgressOverlay errorHandler;
	int counter = 0;

	/**
	 * Opens the payment dialog, prefilled with the sum of the item prices, and lets the user pick
	 * a payment method.
	 */
	public void paymentDialog() {

		androidx.appcompat.app.b_2.a_2 alertDialogBuilder = ViewUtils.applyTitle(
				new androidx.appcompat.app.b_2.a_2(
						n(), R.style.AppTheme_DialogNoMargin),
				n(), settings, "PaymentDialog", "");

		View view = E().inflate(R.layout.dialog_payment, null);

		alertDialogBuilder.r(view);
		// Reset on every opening so no count carries over from an earlier payment.
		extraPaymentCount = 0;
		confirmDialog2 = alertDialogBuilder.a();

		setFullscreenFlags(confirmDialog2);
		sizeDialog(confirmDialog2, "PaymentDialog");

		// Shown before its views are looked up through the dialog and its buttons laid out; keep
		// this order.
		confirmDialog2.show();

		layoutButtons(confirmDialog2, "PaymentDialog");

		int customerTextSize = settings.getCustomer().getTextSize();
		// A text size of 0 means unset, so 14 sp is used.
		if (customerTextSize == 0) customerTextSize = 14;

		changeField = (EditText) confirmDialog2.findViewById(
				R.id.etPaidValue);

		ViewUtils.applyDecimalFormat(n(), changeField, 0);

		configureEditKeyboard(changeField, true, "PaymentDialog");

		// Precision comes from the settings limit: a limit of 2 and a sum of 12.5 give "12.50".
		// String.format uses the default locale, so the decimal separator may be a comma.
		changeField.setText(
				String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", sumItemPrices()));

		changeTitle = (TextView) confirmDialog2.findViewById(
				R.id.tvChangeTitle);

		amountView = (TextView) confirmDialog2.findViewById(
				R.id.tvChange);
		paymentModeSpinner = (Spinner) confirmDialog2.findViewById(
				R.id.spinnerPaymentMode);
		changeBox = (LinearLayout) confirmDialog2.findViewById(
				R.id.llChange);

		ViewUtils.applyLayoutColors(n(), changeBox, settings);

		// Unit 2 is TypedValue.COMPLEX_UNIT_SP.
		changeField.setTextSize(2, customerTextSize);
		amountView.setTextSize(2, customerTextSize);
		changeTitle.setTextSize(2, customerTextSize);

		String savedPayment = settings.getReference();
		// True when no payment reference is saved, meaning null or blank.
		boolean hasSettings = savedPayment == null || savedPayment.trim().isEmpty();
		ViewUtils.applySpinnerBorder(n(), paymentModeSpinner, settings);
		paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(n(),
				customerTextSize, ViewUtils.buildFilteredNames(hasSettings, paymentMethods, new ArrayList<>())));

		int sequence = PaymentProcessor.getInstance(n()).getSequence();
		// With no saved reference and no sequence, the last adapter entry is selected.
		if (hasSettings && sequence == 0) {
			paymentModeSpinner.setSelection(paymentModeSpinner.getAdapter().getCount() - 1);
		} else if (paymentMethods != null) {
			// Match by saved name when no sequence is set, otherwise by id
			int selectedPos = 0;
			for (int i = 0; i < paymentMethods.size(); i++) {
				if (sequence == 0
						? paymentMethods.get(i).getName().equals(savedPayment)
						: paymentMethods.get(i).getId() == sequence) {
					selectedPos = i;
					break;
				}
			}
			// The index is taken from paymentMethods, but the adapter list may be shorter. Fall
			// back to 0, which is also the result when nothing matched.
			if (selectedPos < paymentModeSpinner.getAdapter().getCount()) {
				paymentModeSpinner.setSelection(selectedPos);
			} else {
				paymentModeSpinner.setSelection(0);
			}
		}

		changeField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				return handleKeyEvent(event);
			}
		});
		changeField.requestFocus();
		changeField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				// The Thread is only used as a Runnable; runOnUiThread calls run() and never
				// starts it. Errors are printed and swallowed so typing goes on.
				n().runOnUiThread(new Thread(new Runnable() {
					public void run() {
						try {
							updateChangeDisplay();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}));
			}

			public void beforeTextChanged(
					CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {
			}
		});

		// The prefilled text was set before the watcher was added, so the change display is
		// refreshed once by hand.
		updateChangeDisplay();
		ViewUtils.disableOutsideCancel(confirmDialog2, settings,
				"PaymentDialog");
		runWindowCommands("PaymentDialog", "");
		dismissAfterDelay(confirmDialog2, "PaymentDialog");

		PaymentProcessor.getInstance(n()).sendShoppingList();
	}

	/**
	 * Lists the given orders. Tapping one highlights it and pops that order under the given title.
	 */
	public void showOrdersDialog(
			ArrayList<PosOrder> al, String title) {

		clearFocus();

		androidx.appcompat.app.b_2.a_2 alertDialogBuilder = ViewUtils.applyTitle(
				new androidx.appcompat.app.b_2.a_2(
						n(), R.style.AppTheme_DialogNoMargin),
				n(), settings, "PopOrderDialog", "");

		View view = E().inflate(R.layout.dialog_orders, null);
		alertDialogBuilder.r(view);

		listDialog = alertDialogBuilder.a();

		setFullscreenFlags(listDialog);
		sizeDialog(listDialog, "PopOrderDialog");

		listDialog.show();

		layoutButtons(listDialog, "PopOrderDialog");

		categoryGrid = (GridView) listDialog.findViewById(
				R.id.gvOrders);

		int colWidth = settings.getCustomer().getColumnWidth();
		categoryGrid.setColumnWidth(colWidth);
		categoryGrid.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(
							AdapterView<?> parent,
							View view, int position, long id) {

						orderAdapter.setSelectedPosition(position);
						orderAdapter.notifyDataSetChanged();
						view.setSelected(true);

						ProductItem item = (ProductItem) parent.getItemAtPosition(position);
						// Null items are ignored, and a failing popOrder leaves the dialog open.
						if (item != null) {
							try {
								popOrder(item.getOrderId(), title);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

		showSales(al);

		ViewUtils.disableOutsideCancel(listDialog, settings, "PopOrderDialog");

		runWindowCommands("PopOrderDialog", "");

		dismissAfterDelay(listDialog, "PopOrderDialog");
	}

	private EditText priceInput;
	private boolean autoDismiss;

	/**
	 * Edits the price of the selected item. When autoClose is true or no item is selected (index
	 * below 0), the session's title and price are used instead.
	 */
	public void editPriceDialog(boolean autoClose) {

		autoDismiss = autoClose;

		androidx.appcompat.app.b_2.a_2 alertDialogBuilder = new androidx.appcompat.app.b_2.a_2(
				n(), R.style.AppTheme_DialogNoMargin);

		String ticket = PosSession.getInstance(n())
				.getSession().getTitle();

		String title = ticket;
		// selectedItemIndex must be within the sale's items here, or get() throws.
		if (!autoClose && selectedItemIndex >= 0) {
			title = ((SaleItem) PosSession.getInstance(n()).getSale().getItems()
					.get(selectedItemIndex)).getTitle();
		}

		alertDialogBuilder = ViewUtils.applyTitle(
				alertDialogBuilder, n(), settings,
				"EditPriceDialog", title);

		View view = E().inflate(R.layout.dialog_price,
				null);
		alertDialogBuilder.r(view);

		creditDialog = alertDialogBuilder.a();

		setFullscreenFlags(creditDialog);
		sizeDialog(creditDialog, "EditPriceDialog");

		creditDialog.show();

		layoutButtons(creditDialog, "EditPriceDialog");

		int expectedTextSize = settings.getCustomer().getTextSize();
		if (expectedTextSize == 0) expectedTextSize = 14;

		priceInput = (EditText) creditDialog.findViewById(
				R.id.etPrice);

		ViewUtils.applyDecimalFormat(n(), priceInput, 0);

		configureEditKeyboard(priceInput, true, "EditPriceDialog");
		// 8194 is TYPE_CLASS_NUMBER with TYPE_NUMBER_FLAG_DECIMAL.
		priceInput.setInputType(8194);

		if (autoClose || selectedItemIndex < 0) {
			priceInput.setText(String.format(
					"%." + PosSession.getInstance(n()).getSettingsLimit() + "f",
					PosSession.getInstance(n())
							.getSession().getPrice()));
		} else {
			priceInput.setText(String.format(
					"%." + PosSession.getInstance(n()).getSettingsLimit() + "f",
					((SaleItem) PosSession.getInstance(n()).getSale()
							.getItems().get(selectedItemIndex)).getPrice()));
		}

		priceInput.setTextSize(2, expectedTextSize);
		priceInput.requestFocus();
		priceInput.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Selects the whole value, anchor at the end and cursor at the start, so
						// the next keystroke replaces it.
						priceInput.setSelection(
								priceInput.getText()
										.length(),
								0);
					}
				});
		priceInput.setOnKeyListener(
				new View.OnKeyListener() {
					public boolean onKey(View v,
							int keyCode,
							KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

		runWindowCommands("EditPriceDialog", "");

		ViewUtils.disableOutsideCancel(creditDialog, settings, "EditPriceDialog");

		dismissAfterDelay(creditDialog, "EditPriceDialog");
	}

}
