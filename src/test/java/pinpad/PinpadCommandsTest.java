package pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.sync.DatabaseHelper;
import app.sync.PosConstants;
import app.sync.PosSession;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinpadCommandsTest {

    @Test
    public void aCardSaleThroughTheTefLibraryIsApprovedAndItsReceiptsQueuedForPrinting() throws Exception {
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();

        String result = PinpadCommands.runPaymentWithReceipt(context,
                String.valueOf(PosConstants.AcquirerType.PAYGO.getCode()), "1", "12,50", "1", "0");

        String[] fields = result.split("\\|", -1);
        assertEquals(result, 10, fields.length);
        assertEquals(6, fields[1].length());
        assertEquals("CREDITO", fields[4]);
        assertEquals("1250", fields[7]);
        String[] receipts = new File(context.getFilesDir(), "printer").list();
        assertEquals(2, receipts.length);
        assertTrue(String.join(",", receipts).contains("TRANSACTION-CLI"));
        assertTrue(String.join(",", receipts).contains("TRANSACTION-EST"));
    }
}
