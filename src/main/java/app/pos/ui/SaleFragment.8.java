package app.pos.ui;

import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import app.sync.OrderOperations;
import app.sync.PaymentDetails;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductCustomization;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

public class SaleFragment extends Fragment {
    private ArrayList<TransactionResponse> cartItems;
    private String cartTotal;
    private ArrayList<Integer> itemIds;
    volatile boolean dismissedFlag;
    Thread worker;

    /**
     * Adds the selected row to the order once cash, order state and client checks pass; each
     * failed check shows a toast and stops.
     */
    private void addOrderItem(int cursorPosition) {
        if (!PosSession.getInstance(n()).hasAllocations()) {
            if (PosSession.getInstance(n()).isReady()) {
                ViewUtils.showToast(n(), V(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(n(), V(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            }
            return;
        }

        if (OrderOperations.getInstance(n()).isClosed()) {
            ViewUtils.showToast(n(), V(br.com.torvelio.pdvdroid.R.string.error_order_closed), Toast.LENGTH_LONG);
            return;
        }

        if (OrderOperations.getInstance(n()).isClientRequired()) {
            ViewUtils.showToast(n(), V(br.com.torvelio.pdvdroid.R.string.error_order_client_required), Toast.LENGTH_LONG);
            return;
        }

        boolean isCancelled = false;
        boolean isRefunded = false;
        // cursorPosition must be a valid index into itemIds, or get() throws.
        int transactionId = itemIds.get(cursorPosition);
        boolean isFound = false;
        boolean isApproved = false;
        ProductCustomization xmlCustomization = null;
        PaymentDetails details = null;
        int index = 0;

        // If no row has this id, details stays null and every flag stays false, so the method
        // falls through to clear() and newOrderDisplay(); only the first matching row is used.
        while (index < cartItems.size()) {
            if (cartItems.get(index).getId() == transactionId) {
                int installmentCount = cartItems.get(index).getId();
                String paymentMethod = cartItems.get(index).getPaymentMethod();
                String authorizationCode = cartItems.get(index).getAuthorizationCode();
                String qrCode = cartItems.get(index).getQrCode();
                // Cancelled (action 1) and refunded (action 2) read the same field, so at most one
                // of them is true.
                isCancelled = cartItems.get(index).getAction() == 1;
                if (isCancelled) {
                    isFound = PaymentProcessor.getInstance(n()).contains(cartItems.get(index).getQrCode());
                }
                isRefunded = cartItems.get(index).getAction() == 2;
                if (cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                    isApproved = true;
                }
                double discountValue = cartItems.get(index).getDiscountValue();
                double totalAmount = cartItems.get(index).getTotalAmount();
                int quantity = cartItems.get(index).getQuantity();
                if (((cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                        || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                        || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                        || cartItems.get(index).getBarcodeType() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                        && cartItems.get(index).getXml() != null && !cartItems.get(index).getXml().isEmpty())) {
                    xmlCustomization = cartItems.get(index).getCustomization(PosSession.getInstance(n()).getReceipts());
                    // On a customization error the item goes on as a plain item instead of opening
                    // the editor.
                    if (cartItems.get(index).hasCustomizationError()) {
                        ViewUtils.showToast(n(), V(br.com.torvelio.pdvdroid.R.string.stErrorWhileGettingProductXML), Toast.LENGTH_SHORT);
                        xmlCustomization = null;
                    }
                }

                details = new PaymentDetails();
                details.setInstallmentCount(installmentCount);
                details.setPaymentMethod(paymentMethod);
                details.setAuthCode(authorizationCode);
                details.setCancelled(isCancelled);
                details.setRefunded(isRefunded);
                details.setApproved(isApproved);
                details.setDiscount(totalAmount);
                details.setTotal(discountValue);
                details.setQuantity(quantity);
                details.setQrCode(qrCode);
                // The next item number is drawn for every matching row, including rows that then
                // go to the options editor.
                details.setSequence(PosSession.getInstance(n()).getNextItemNumber());
                // A customized plain item skips printer settings here, since it returns to the
                // options editor below; every other matching item gets them.
                if (xmlCustomization == null || isRefunded || isCancelled || isApproved) {
                    PosSession.getInstance(n()).setPrinterSettings(details);
                }
                break;
            }
            index++;
        }

        // Items with a product customization go through the options editor instead
        if (xmlCustomization != null) {
            showEditXmlOptions(xmlCustomization, details);
            return;
        }

        if (!isCancelled && !isRefunded && !isApproved) {
            PaymentProcessor.getInstance(n()).clear();
        }

        // Option and grill items take precedence; cancelled and refunded rows open only their own
        // dialog.
        if (isApproved) {
            showGrillDialog();
        } else if (isCancelled || isRefunded) {
            if (isCancelled) {
                editQuantityDialog(isFound, true);
                // The sale is printed only when the cancelled row's QR code was found in the
                // processor.
                if (isFound) {
                    printSale();
                }
            }

            if (isRefunded) {
                editPriceDialog(true);
            }
        }

        newOrderDisplay();
    }
}
