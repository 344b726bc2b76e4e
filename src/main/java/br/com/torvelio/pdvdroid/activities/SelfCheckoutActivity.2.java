package br.com.torvelio.pdvdroid.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.OrderPayment2;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ViewUtils;

/**
 * Self-checkout screen whose actions are driven by command strings passed to runCommands.
 */
public class SelfCheckoutActivity extends AppCompatActivity
{
	/* Objects */
	public boolean pendingRefresh;
	private ListView productList;
	/**
	 * 0 means no payment method is chosen, and submitPayment refuses to go on with it. It resets
	 * to 0 after each successful sale.
	 */
	private int paymentMethodId = 0;

	/* Dialogs */
	private ProgressOverlay cancelGuard;
	/**
	 * Reset to 0 when returning to MainWindow.
	 */
	private int currentId;
	private int pendingStep;
	private volatile boolean dialogShowing = false;
	private g_2 editOptionsDialog;
	private g_2 paymentDialog;
	private g_2 cancelSaleDialog;
	private g_2 errorDialog;
	g_2 waitPaymentDialog;
	private g_2 editItemDialog;
	private g_2 itemDialog;
	private g_2 emailDialog;
	private g_2 passwordDialog;
	private g_2 clientDialog;
	private g_2 okDialog;
	private EditText discountInput;
	private g_2 scanDialog, observationDialog, priceDialog;
	private g_2 quantityDialog;
	private ProductOptionDialog keypadView;
	private LinearLayout productWindowLayout;
	private LinearLayout actionBarLayout;
	private LinearLayout detailsLayout;
	private LinearLayout detailsLayout2;
	private String deferredCommands;
	private String pendingDialogTag;
	private boolean flashlightOn;
	private g_2 infoDialog;

	// Runs a ';'-separated list of "command,argument" instructions for the given screen.
	private void runCommands(String screenName, String commands, g_2 dialog)
	{
		try
		{
			cancelScheduledUpdate();
			clearPendingState();
			// Digits are stripped so a numbered screen such as "PaymentDialog2" matches the plain
			// names in the switches below.
			if (screenName != null && !screenName.isEmpty())
				screenName = screenName.replaceAll("\\d", "");

			// Numbered dialogs open before the instruction loop runs. They never open when
			// "WaitPaymentDialog" appears anywhere in the string, in any letter case.
			if (commands.toUpperCase().contains("DIALOG") && !commands.toUpperCase().contains("WaitPaymentDialog".toUpperCase()))
			{
				Pattern p = Pattern.compile("DIALOG\\d+");
				if (p.matcher(commands.toUpperCase()).find())
				{
					Pattern pBuscaIdDialog = Pattern.compile("\\d+");
					// Takes the first run of digits anywhere in commands, which need not be the
					// one after "DIALOG". If "ClientDialog" appears anywhere, the id goes to the
					// customer dialog instead.
					Matcher mBuscaIdDialog = pBuscaIdDialog.matcher(commands);
					if (mBuscaIdDialog.find())
						if (commands.toUpperCase().contains("ClientDialog".toUpperCase())) showCustomerDialog(mBuscaIdDialog.group());
						else showNumberedDialog(mBuscaIdDialog.group());
				}
			}

			String[] instructions = commands.split(";");
			for (int a = 0; a < instructions.length; a++)
			{

				String[] commands2 = instructions[a].split(",");
				String command = commands2[0];
				// Only the first field after the command is used, so "Print,a,b" gives argument
				// "a". An empty segment from ";;" yields command "", which matches no case.
				String argument = commands2.length > 1 ? commands2[1] : "";
				// Remaining instructions, from the current one to the end
				String rest = String.join(";", Arrays.copyOfRange(instructions, a, instructions.length)) + ";";

				switch (command)
				{
					case "OkDialog":
						showOkDialog();
						break;

					case "WaitPaymentDialog":
						showWaitPaymentDialog();
						break;

					case "ErrorDialog":
						showErrorDialog("");
						break;

					case "ScanDialog":
						showScanDialog();
						break;

					case "DeleteItem":
						removeSaleItem(dialog);
						break;

					case "ClearSale":
						resetSale();
						break;

					case "CancelSaleDialog":
						showCancelSaleDialog();
						break;

					case "CancelNFCe":
					case "CancelNFCeDemo":
						// With no showing dialog, cancellation falls back to cancelSale(0).
						if (dialog != null && dialog.isShowing())
							cancelSelectedSale(dialog);
						else
							PaymentProcessor.getInstance(this).cancelSale(0);
						break;

					case "Synchronize":
						pendingRefresh = true;
						PaymentProcessor.getInstance(this).openSplashScreen();
						break;

					case "GetLastNFCe":
					case "GetLastNFCeDemo":
					case "SendEmail":

						break;

					case "CreateNFCe":
						// A null screenName makes this switch throw a NullPointerException. The
						// catch below then drops all remaining instructions. Screen names not
						// listed do nothing.
						switch (screenName)
						{
							case "MainWindow":
								completeSale(PosConstants.ServerMode.NORMAL.getCode());
								break;
							case "PaymentDialog":
								submitPayment(dialog, PosConstants.ServerMode.NORMAL.getCode());
								break;
						}
						break;

					case "CreateNFCeDemo":
						switch (screenName)
						{
							case "MainWindow":
								completeSale(PosConstants.ServerMode.DEMO.getCode());
								break;
							case "PaymentDialog":
								submitPayment(dialog, PosConstants.ServerMode.DEMO.getCode());
								break;
						}
						break;

					case "CreateRequest":

						switch (screenName)
						{
							case "MainWindow":
								validateSale();
								break;
							case "PaymentDialog":
								// Uses the paymentDialog field, not the dialog argument.
								submitPayment(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
								break;
						}
						break;

					case "Settings":
						Intent intent = new Intent(this, SetupActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("Sync", argument);
						startActivity(intent);
						break;

					case "Share":
						PaymentProcessor.getInstance(this).shareDocument(argument);
						break;

					case "MainWindow":
						if (paymentDialog != null) paymentDialog.dismiss();
						if (editItemDialog != null) editItemDialog.dismiss();
						if (editOptionsDialog != null) editOptionsDialog.dismiss();
						if (quantityDialog != null) quantityDialog.dismiss();
						if (observationDialog != null) observationDialog.dismiss();
						if (scanDialog != null) scanDialog.dismiss();
						if (priceDialog != null) priceDialog.dismiss();
						if (cancelSaleDialog != null) cancelSaleDialog.dismiss();
						if (itemDialog != null) itemDialog.dismiss();
						if (clientDialog != null) clientDialog.dismiss();
						if (keypadView != null) keypadView.cancelSelection();
						if (errorDialog != null) errorDialog.dismiss();
						if (okDialog != null) okDialog.dismiss();
						dialogShowing = false;
						if (waitPaymentDialog != null) waitPaymentDialog.dismiss();
						if (infoDialog != null) infoDialog.dismiss();
						if (passwordDialog != null) passwordDialog.dismiss();
						if (emailDialog != null) emailDialog.dismiss();
						pendingStep = 0;
						productList.setVisibility(View.VISIBLE);
						actionBarLayout.setVisibility(View.VISIBLE);
						populateWindow("MainWindow");
						detailsLayout.setVisibility(View.GONE);
						currentId = 0;
						refreshGrid("MainWindow");
						cancelScheduledUpdate();
						clearPendingState();
						break;

					case "CloseDialog":
						dialogShowing = false;
						if (dialog != null) dialog.dismiss();
						if (keypadView != null) keypadView.cancelSelection();
						break;

					case "Ok":
						switch (screenName)
						{
							case "PaymentDialog":
								if (dialog != null && dialog.isShowing())
									submitPayment(dialog, PosSession.getInstance(this).getOperationMode());
								break;

							case "CancelSaleDialog":
								if (cancelSaleDialog != null && cancelSaleDialog.isShowing())
									cancelSelectedSale(cancelSaleDialog);
								break;

							case "ClientDialog":
								if (clientDialog != null && clientDialog.isShowing())
									saveQuantityDialog(clientDialog);
								break;

							case "ObservationItemDialog":
								if (dialog != null && dialog.isShowing())
									saveObservation(dialog);
								break;

							case "EditOptionsDialog":
								if (dialog != null && dialog.isShowing())
									confirmSelection(dialog);
								break;

							case "EditPriceDialog":
								if (dialog != null && dialog.isShowing())
									saveQuantityInput(dialog);
								break;

							case "EditQuantityDialog":
								if (dialog != null && dialog.isShowing())
									saveValueInput(dialog);
								break;

							case "EditItemDialog":
								if (dialog != null && dialog.isShowing())
									editSaleItem(dialog);
								break;

							case "ItemDialog":
								if (itemDialog != null && itemDialog.isShowing())
									refreshItemDialog(false);
								break;

							case "PasswordDialog":
								confirmPassword();
								break;

							case "WaitPaymentDialog":
							case "ErrorDialog":
							case "EmailDialog":
								if (dialog != null && dialog.isShowing())
									dialog.dismiss();
								break;

							case "EditXmlOptionsDialog":
								if (keypadView != null && keypadView.isShowing())
									keypadView.submit();
								break;

							case "OkDialog":
								if (dialog != null && dialog.isShowing())
									pendingDialogTag = rest;
								break;
						}
						break;

					case "PasswordDialog":
						showPasswordDialog();
						deferredCommands = rest;
						// Returning here skips every later instruction and the print batch below.
						// What remains is kept in deferredCommands.
						return;

					case "PaymentDialog":
						showPaymentDialog();
						break;

					case "EditItemDialog":
						showEditItemDialog();
						break;

					case "EditPriceDialog":
						showEditPriceDialog(false);
						break;

					case "EditQuantityDialog":
						showEditQuantityDialog(false, false);
						break;

					case "EditItem":
						editSaleItem(dialog);
						break;

					case "EmailDialog":
						showEmailDialog();
						break;

					case "SelectPayment":
						selectPaymentMethod(argument);
						break;

					case "ProductWindow":
						productList.setVisibility(View.GONE);
						detailsLayout2.setVisibility(View.GONE);
						detailsLayout.setVisibility(View.VISIBLE);
						actionBarLayout.setVisibility(View.GONE);
						populateWindow("ProductWindow");
						productWindowLayout.setVisibility(View.VISIBLE);
						((HorizontalScrollView) findViewById(R.id.hsvGroups)).scrollTo(0, 0);
						refreshGrid("ProductWindow");
						break;

					case "Flashlight":
						flashlightOn = true;
						break;

					case "AddQuantity":
						addToQuantity(argument);
						break;

					case "SubtractQuantity":
						subtractFromItemAmount(argument);
						break;

					case "AddValue":
						addToUnitPrice(argument);
						break;

					case "SetValue":
						setUnitPrice(argument);
						break;

					case "SubtractValue":
						subtractFromPaymentAmount(argument);
						break;

				}
			}

			// Print and paper-cut instructions are sent to the printer as one batch
			if (commands.toUpperCase().contains("PRINT") || commands.toUpperCase().contains("CUT"))
			{
				// Print commands match no case in the first loop and run only here, in a second
				// pass over the whole string, after all other instructions. The trigger is a
				// substring test, so any instruction containing "PRINT" or "CUT" starts a batch.
				// printReceipts sends the batch once, at the end.
				PaymentProcessor.getInstance(this).beginPrint();
				String[] instructions2 = commands.split(";");
				for (String instruction : instructions2)
				{

					String[] commands2 = instruction.split(",");
					String command = commands2[0];
					String argument = commands2.length > 1 ? commands2[1] : "";

					switch (command)
					{

						case "Print":
							PaymentProcessor.getInstance(this).addTemplatePage(argument);
							break;

						case "PrintLogo":
							PaymentProcessor.getInstance(this).addLogoPrint();
							break;

						case "PrintOpen":
							PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
							break;

						case "PrintClose":
							PaymentProcessor.getInstance(this).printCashClosing(argument);
							break;

						case "PrintWithdraw":
							PaymentProcessor.getInstance(this).buildRemovalReport(argument);
							break;

						case "PrintDeposit":
							PaymentProcessor.getInstance(this).buildSupplyReport(argument);
							break;

						case "PrintNFCe":
							PaymentProcessor.getInstance(this).addCustomPrint(argument);
							break;

						case "PrintNFCeDemo":
							PaymentProcessor.getInstance(this).addCurrentPrint(argument);
							break;

						case "PrintNFCeCancel":
							PaymentProcessor.getInstance(this).addSalePrint(argument);
							break;

						case "PrintNFCeDemoCancel":
							PaymentProcessor.getInstance(this).addCashPrint(argument);
							break;

						case "PrintBill":
							PaymentProcessor.getInstance(this).printByType(argument);
							break;

						case "PrintLast":
							PaymentProcessor.getInstance(this).reprintLast();
							break;

						case "CutPaper":
							PaymentProcessor.getInstance(this).applyToLastRow();
							break;
					}
				}
				PaymentProcessor.getInstance(this).printReceipts();
			}
		} catch (Exception ex)
		{
			// Any exception ends the remaining instructions. The overlay is hidden so a failure
			// inside submitPayment does not leave it showing.
			ex.printStackTrace();
			cancelGuard.hide();
		}
	}

	/**
	 * Records one payment of the full computed total with the selected method. It then either
	 * saves the order (OUT_REQUEST) or submits the sale. It throws after a toast and reset when
	 * the sale has no items or no method is chosen, so runCommands abandons later instructions.
	 */
	private void submitPayment(g_2 dialog, int type) throws Exception
	{
		if (PosSession.getInstance(this).getSale().getItems().size() <= 0)
		{
			ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
			PaymentProcessor.getInstance(this).reset();
			if (okDialog != null && okDialog.isShowing()) okDialog.dismiss();
			throw new Exception(getString(R.string.stNoProductsError));
		}

		if (paymentMethodId == 0)
		{
			ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
			PaymentProcessor.getInstance(this).reset();
			if (okDialog != null && okDialog.isShowing()) okDialog.dismiss();
			throw new Exception(getString(R.string.PaymentMethodRequired));
		}

		ArrayList<OrderPayment2> payments = new ArrayList<>();
		int tmpPayForm = paymentMethodId;
		OrderPayment2 methodPayment = new OrderPayment2();
		methodPayment.setPayment(tmpPayForm);
		methodPayment.setValue(computeTotal());
		payments.add(methodPayment);
		PaymentProcessor.getInstance(this).assignPayments(payments);
		if (type == PosConstants.ServerMode.OUT_REQUEST.getCode())
		{
			cancelGuard.show();
			PaymentProcessor.getInstance(this).saveOrder2();
			if (dialog != null)
				dialog.dismiss();
			ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
			PosSession.getInstance(this).startNewSale();
			paymentMethodId = 0;
			// Reached only if saveOrder2 returns. If it throws, the caller's catch hides the
			// overlay.
			cancelGuard.hide();

		} else
		{
			// The dialog closes before the overlay shows and the sale is submitted.
			if (dialog != null) dialog.dismiss();

			cancelGuard.show();

			if (PaymentProcessor.getInstance(this).submitSale(true, type))
			{
				ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
				PosSession.getInstance(this).startNewSale();
				// When submitSale returns false the chosen method is kept, so a retry reuses it.
				paymentMethodId = 0;
			}

			cancelGuard.hide();
		}
	}

	/**
	 * Passes the current session total and number, plus the discount field, to the processor's
	 * asynchronous task.
	 */
	private void startPaymentTask()
	{
		PaymentProcessor.getInstance(this).startAsyncTask(PosSession.getInstance(this).getSession().getTotal(), PosSession.getInstance(this).getSession().getNumber(), discountInput, this);
	}
}
