/*
 * Drives PaymentController through a card sale of amount "0" and checks that the host's refusal
 * comes back with a non-zero code and its text.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {

    private static PaymentController pay(String amount) {
        PaymentController controller = new PaymentController(RuntimeEnvironment.getApplication());
        controller.initialize();
        // 986 is the ISO 4217 code for the Brazilian real.
        controller.startOperation(amount, "986", "2");
        controller.forwardEvent(PWInfoField.PWINFO_CARDTYPE.getCode(), "01");
        controller.forwardEvent(PWInfoField.PWINFO_FINTYPE.getCode(), "01");
        // The outcome arrives asynchronously. The loop below spins for up to 10 seconds until
        // isActive turns true, then returns the controller either way.
        controller.stopTransaction();
        long waitFor = System.currentTimeMillis() + 10000;
        while (!controller.isActive() && System.currentTimeMillis() < waitFor) {
            Thread.yield();
        }
        return controller;
    }

    @Test
    public void aSaleTheHostRefusesComesBackWithItsMessage() {
        PaymentController controller = pay("0");

        // Any non-zero code counts as a refusal. The text must be the host's own message.
        assertNotEquals(0, (int) controller.getRequest().getCode());
        assertEquals("VALOR INVALIDO", controller.getRequest().getText());
    }
}
