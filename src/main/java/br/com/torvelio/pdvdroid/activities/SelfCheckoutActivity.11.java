package br.com.torvelio.pdvdroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.grid.GridItem2;
import app.grid.TextGridAdapter;

import app.sync.BarcodeResult;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.IdLabel;
import app.sync.Limit;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

public class SelfCheckoutActivity extends AppCompatActivity {

    static ReceiptData config;
	public static Activity currentActivity = null;
	public boolean pendingRefresh;
	private AppCompatDialog alertDialog, confirmDialog, addDialog,
	errorDialog, cancelDialog, customerDialog, itemDialog, itemDialog2,
	priceDialog, okDialog, passwordDialog, cancelNfceDialog, paymentDialog, discountDialog, editOptionsDialog;
	AppCompatDialog infoDialog;
	private int paymentIndex, itemType;
	private GridView itemGrid, categoryGrid;

	private int currentId;
	private int pendingStep;
	private boolean hasGroups;

	private ArrayList<IdLabel> groupList;
	private ArrayList<Integer> selectedIds, gridItemIds;
	private ArrayList<TransactionResponse> items;
	private ArrayList<Limit> optionItems;
	private EditText passwordField;
	TextView statusText;
	private TextView itemPriceInfo, paymentDiscountText;
	private ProductOptionDialog keypadView;
	private Handler handler;
	private Runnable dismissRunnable;
	private ProgressOverlay cancelGuard;

	private volatile boolean dialogShowing = false;

	public void showEditOptions() {
		if (editOptionsDialog == null || !editOptionsDialog.isShowing()) {
			// The selection starts empty on every opening; nothing is rebuilt while the dialog is
			// already showing.
			selectedIds = new ArrayList<>();
			Builder builder = new Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.dialog_grill_alt, null);

			itemGrid = dialogLayout.findViewById(R.id.gvProductGrill);
			optionItems = new ArrayList<>();
			ArrayList<GridItem2> gridItems = new ArrayList<>();
			double price = 0;
			int barType = 0;
			String barDesc = "";
			byte[] bitmapIcon = null;

			// If several entries match the session product, the last one sets the name, price,
			// type and icon, but the options of every match are added to the grid. With no match
			// the grid is empty, the name is "" and the price is 0.
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j).getCode() == PosSession.getInstance(this).getSession().getProductId()) {
					optionItems = items.get(j).getEntries();
					barDesc = items.get(j).getAuthorizationCode();
					barType = items.get(j).getItemCount();
					price = items.get(j).getAmount();
					bitmapIcon = items.get(j).getSignature();
					for(int k = 0; k < optionItems.size(); k++){
						gridItems.add(new GridItem2(optionItems.get(k).getName(), optionItems.get(k).getCode(), optionItems.get(k).getMin()));
					}
				}
			}

			itemType = barType;
			// Multiple choice only for PRODUCT_OPTIONS; other types keep the grid's default choice
			// mode.
			if (barType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
				itemGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			}
			
			builder.r(dialogLayout);
			editOptionsDialog = builder.a();
			applyFullscreenFlags(editOptionsDialog);
			positionDialog(editOptionsDialog, "EditOptionsDialog");
			editOptionsDialog.show();

			setupDialogWindow(editOptionsDialog, "EditOptionsDialog");

			// The font size falls back in order: the ItemDialog max length, then the customer
			// rounding, then 14 sp. For example, 0 and 0 give 14, and 0 and 18 give 18.
			int tamparamA = ViewUtils.getMaxLength(config, "ItemDialog"), font = 0;
			tamparamA = tamparamA == 0 ? config.getCustomer().getRounding() : tamparamA;

			// Looked up only after show(), because the dialog installs its content view when first
			// shown and the lookups would return null before that.
			ImageView imgIcon = editOptionsDialog.findViewById(R.id.ivItem);
			TextView itemName = editOptionsDialog.findViewById(R.id.tvItemName);
			itemPriceInfo = editOptionsDialog.findViewById(R.id.tvItemPriceInfo);
			font = tamparamA == 0 ? 14 : tamparamA;
			itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
			itemPriceInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);

			itemName.setText(barDesc);
			// The decimal places come from the session, so 2 places turn 12.5 into "R$ 12.50". The
			// separator follows the default locale, so it may print "12,50".
			itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getDecimalPlaces() + "f", Double.valueOf(price)));

			// The icon is decoded only from a non-empty byte array; otherwise the layout's image
			// stays.
			if (bitmapIcon != null && bitmapIcon.length > 0) {
				imgIcon.setImageBitmap(BitmapFactory.decodeByteArray(bitmapIcon, 0, bitmapIcon.length));
			}

			TextGridAdapter adapter = new TextGridAdapter(this, gridItems, config);
			itemGrid.setAdapter(adapter);
			itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
					toggleOption(editOptionsDialog, position, clicked);
				}
			});

			applyDialogSettings(editOptionsDialog, "EditOptionsDialog");
			ViewUtils.disableOutsideCancel(editOptionsDialog, config, "EditOptionsDialog");
			executeFunction("EditOptionsDialog", "");
		}
	}

	@Override
	public void onBackPressed() {
		new Builder(this).g(getString(R.string.exit_message)).n(getString(R.string.stYes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SelfCheckoutActivity.super.onBackPressed();
					}
				}).j(getString(R.string.stNo), null)
				.t();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference that lets other screens reach this instance.
		currentActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// layoutInDisplayCutoutMode exists only from API 28.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		final View decorView = getWindow().getDecorView();
		// Reapplies the immersive flags whenever the system bars come back, which shows up as the
		// FULLSCREEN bit being cleared.
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
											View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
											View.SYSTEM_UI_FLAG_FULLSCREEN |
											View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
		setContentView(R.layout.activity_selfcheckout_layout);

		config = PosSession.getInstance(this).getServer();
		// The screen is kept awake only when the type code is 1.
		if (config.getTypeCode() == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		cancelGuard = new ProgressOverlay(this);
		initViews();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		hideKeyboard();

		// fechando activity anterior (que seria a MainActivity)
		try {
			// A failure while finishing the previous screen is logged and startup continues.
			if(MainActivity.currentActivity != null) {
				MainActivity.currentActivity.finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		handler = new Handler();
		// Each run closes only the first showing dialog in this order, so nested dialogs close one
		// per run from the top. When nothing is showing, the screen goes back to the product
		// window with the selection cleared.
		dismissRunnable = new Runnable() {
			@Override
			public void run() {
				if (itemDialog2 != null  && itemDialog2.isShowing()) {
					itemDialog2.dismiss();
				} else if (errorDialog != null  && errorDialog.isShowing()) {
					errorDialog.dismiss();
				} else if (paymentDialog != null  && paymentDialog.isShowing()) {
					paymentDialog.dismiss();
				} else if (cancelDialog != null  && cancelDialog.isShowing()) {
					cancelDialog.dismiss();
				} else if (customerDialog != null  && customerDialog.isShowing()) {
					customerDialog.dismiss();
				} else if (discountDialog != null  && discountDialog.isShowing()) {
					discountDialog.dismiss();
				} else if (editOptionsDialog != null  && editOptionsDialog.isShowing()) {
					editOptionsDialog.dismiss();
				} else if (itemDialog != null  && itemDialog.isShowing()) {
					itemDialog.dismiss();
				} else if (priceDialog != null  && priceDialog.isShowing()) {
					priceDialog.dismiss();
				} else if (cancelNfceDialog != null  && cancelNfceDialog.isShowing()) {
					cancelNfceDialog.dismiss();
				} else if (keypadView != null  && keypadView.isShowing()) {
					keypadView.cancelSelection();
				} else if (passwordDialog != null  && passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				} else if (okDialog != null  && okDialog.isShowing()) {
					okDialog.dismiss();
					pendingStep = 0;
					currentId = 0;
					refreshGrid("ProductWindow");
					showProductWindow();
				} else if (infoDialog != null  && infoDialog.isShowing()) {
					// Cleared before dismissing so that onPause no longer treats the info dialog
					// as one to keep open.
					dialogShowing = false;
					infoDialog.dismiss();
				} else if (alertDialog != null  && alertDialog.isShowing()) {
					alertDialog.dismiss();
				} else if (confirmDialog != null  && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				} else if (addDialog != null  && addDialog.isShowing()) {
					addDialog.dismiss();
				} else if (passwordDialog != null  && passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				} else {
					pendingStep = 0;
					currentId = 0;
					refreshGrid("ProductWindow");
					showProductWindow();
				}
			}
		};
		scheduleUpdate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {
		// The back key is kept out of handleKeyEvent; leaving the app goes through the
		// confirmation in onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return handleKeyEvent(key);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		// All dialogs are closed on pause so none stays attached to a window that is going to the
		// background. The keypad cancels its selection instead of being dismissed.
		if (paymentDialog != null) {
			paymentDialog.dismiss();
		}
		if (cancelDialog != null) {
			cancelDialog.dismiss();
		}
		if (customerDialog != null) {
			customerDialog.dismiss();
		}
		if (discountDialog != null) {
			discountDialog.dismiss();
		}
		if (editOptionsDialog != null) {
			editOptionsDialog.dismiss();
		}
		if (itemDialog != null) {
			itemDialog.dismiss();
		}
		if (priceDialog != null) {
			priceDialog.dismiss();
		}
		if (cancelNfceDialog != null) {
			cancelNfceDialog.dismiss();
		}
		if (keypadView != null) {
			keypadView.cancelSelection();
		}
		if (itemDialog2 != null) {
			itemDialog2.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		if (okDialog != null) {
			okDialog.dismiss();
		}
		// The info dialog survives a pause while dialogShowing is true; every other dialog is
		// dismissed unconditionally.
		if (infoDialog != null && !dialogShowing) {
			infoDialog.dismiss();
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		if (addDialog != null) {
			addDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);

		// In cash mode the flag is cleared and the activity recreated, so the login check and data
		// refresh are skipped on this pass.
		if(PosSession.getInstance(SelfCheckoutActivity.this).isCashMode()) {
			PosSession.getInstance(this).setFlagR(false);
			this.recreate();

		} else {

			// Opening the login screen does not stop this method; the refresh below still runs.
			if (!PosSession.getInstance(this).isLoggedIn()) {
				startActivity(new Intent(this, LoginActivity.class));
			}

			// A pending refresh takes precedence over the group check.
			if (pendingRefresh) {
				reloadData();
			} else if (hasGroups) {
				PosSession.getInstance(this).checkBaseGroup(paymentIndex);
			}
		}
	}

	/**
	 * Restarting the scheduled update on each interaction makes its timing count from the latest
	 * touch or key press.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		cancelScheduledUpdate();
		scheduleUpdate();
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * i is a grid position. It is stored in pendingStep even when no item matches, and in that
	 * case no dialog opens. Only the first item whose code matches the mapped id is used.
	 */
	public void selectItem(int i) {
		byte dynamic = 0, option = 0, linked;
		pendingStep = i;
		int id = gridItemIds.get(i);

		for(int ic = 0; ic < items.size(); ic++) {
			if (items.get(ic).getCode() == id) {

				// Installments value 1 marks a dynamic item and 2 a linked one.
				dynamic = items.get(ic).getInstallments() == 1 ? (byte) 1 : 0;
				linked = items.get(ic).getInstallments() == 2 ? (byte) 1 : 0;

				option = (items.get(ic).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) ? (byte) 1 : 0;

				// only barcode and search items with a transaction id are resolved
				BarcodeResult c = (items.get(ic).getItemCount() != PosConstants.BarcodeType.BARCODE_EAN.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) ||
						(items.get(ic).getTransactionId() == null) || items.get(ic).getTransactionId().isEmpty() ? null :
							items.get(ic).execute(PosSession.getInstance(this).getReceipts());

				// Only a plain item (not dynamic, not linked, not an option or grill type, no
				// resolved barcode) gets the simple item dialog.
				if (dynamic == 0 && linked == 0 && option == 0 && c == null) {
					showItemDialog(i);
				} else {
					openItemOptions(true);
				}
				break;
			}
		}
	}
}
