package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pinpad.callbacks.ConfigCommand;

@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {

    private static PaymentController pay(String amount) {
        PaymentController controller = new PaymentController(RuntimeEnvironment.getApplication());
        controller.initialize();
        controller.startOperation(amount, "986", "2");
        controller.forwardEvent(PWInfoField.PWINFO_CARDTYPE.getCode(), "01");
        controller.forwardEvent(PWInfoField.PWINFO_FINTYPE.getCode(), "01");
        controller.stopTransaction();
        long waitFor = System.currentTimeMillis() + 10000;
        while (!controller.isActive() && System.currentTimeMillis() < waitFor) {
            Thread.yield();
        }
        return controller;
    }

    @Test
    public void aCardSaleIsApprovedWithItsReceiptsAndConfirmed() {
        PaymentController controller = pay("1250");

        assertEquals(0, (int) controller.getRequest().getCode());
        assertTrue(controller.isAborted());
        controller.loadResults();
        controller.confirm(ConfigCommand.PWCNF_CNF_MANU_AUT.getCode());

        OperationListener result = controller.getListener();
        assertEquals("1250", result.getAmount());
        assertEquals("CREDITO", result.getCardBrand());
        assertEquals(6, result.getAuthorizationCode().length());
        String customerReceipt = String.join("\n", controller.getRequest().getCallback().getCustomerReceipt());
        assertTrue(customerReceipt, customerReceipt.startsWith("COMPROVANTE - VIA CLIENTE"));
        assertTrue(customerReceipt.contains("VALOR: R$ 12,50"));
        assertTrue(customerReceipt.contains("AUT: " + result.getAuthorizationCode()));
        assertEquals(5, controller.getRequest().getCallback().getMerchantReceipt().size());
        assertEquals(result.getTransactionId(), controller.getMessage());
    }

    @Test
    public void aSaleTheHostRefusesComesBackWithItsMessage() {
        PaymentController controller = pay("0");

        assertNotEquals(0, (int) controller.getRequest().getCode());
        assertEquals("VALOR INVALIDO", controller.getRequest().getText());
    }
}
