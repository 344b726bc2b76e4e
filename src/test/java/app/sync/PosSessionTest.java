/*
 * Exercises PosSession on a fresh install for each test. loadConfig(null) writes a default layout
 * into Settings, SettingsLayout, SettingsButtons and the dialogs. authenticate finds a user by
 * email or name, compares a salted SHA-256 hash and checks the user's status. loadConfig with an
 * XML layout replaces the stored settings rather than merging them. Every test first clears the
 * PosSession and DatabaseHelper singletons, because both are read through getInstance.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosSessionTest {

    private Context context;

    @Before
    public void freshInstall() throws Exception {
        // each test is a fresh install: no session and no database kept from another test
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Pairs alternating name and value arguments into ColumnValue entries; the argument count must
     * be even.
     */
    private static ArrayList<ColumnValue> columns(String... pairs) {
        ArrayList<ColumnValue> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) list.add(new ColumnValue(pairs[i], pairs[i + 1]));
        return list;
    }

    /**
     * Stores a user under enterprise 1. Password holds the lowercase hex SHA-256 of the password
     * followed by a per-user salt built from the name, which is the form authenticate is expected
     * to match.
     */
    private void addUser(String name, String password, String status) throws Exception {
        String salt = "s4lt" + name;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((password + salt).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so each byte becomes exactly two hex digits and the hash is 64
        // digits long.
        for (byte b : digest) hex.append(String.format("%02x", b));
        DatabaseHelper.getInstance(context).insertGetSequence(columns("IdEnterprise", "1", "Name", name,
                "Email", name + "@loja.example", "Password", hex.toString(), "Salt", salt, "Status", status,
                "Notes", ""), "Users", false);
    }

    @Test
    public void bootsOnAFreshInstallWithTheDefaultLayoutAndNoLicence() {
        PosSession session = PosSession.getInstance(context);
        // A new session reports nothing loaded until loadConfig runs.
        assertFalse(session.isLoaded());

        // Passing null writes the defaults that the assertions below read back.
        session.loadConfig(null);

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ContentValues settings = db.queryFirstRow("Settings", "");
        assertEquals("PDVdroid", settings.getAsString("MainWindowText"));
        // Repeated functions are stored as one string, each followed by a semicolon.
        assertEquals("PaymentDialog;ClearSale;", settings.getAsString("MainWindowFunction"));
        assertEquals(21, (int) db.queryFirstRow("SettingsLayout", "").getAsInteger("Mode"));
        assertEquals(3, db.queryRows("SettingsButtons", "").size());
        assertEquals("Pagamento", session.getSettings().getDialogs().get(0).getHeaderText());
    }

    @Test
    public void authenticatesByHashedPasswordAndRefusesWrongOrBlockedUsers() throws Exception {
        addUser("joao", "1234", "ATIVO");
        addUser("ana", "abcd", "BLOQUEADO");
        PosSession session = PosSession.getInstance(context);

        // Logging in by email succeeds. The wrong-password case below reaches the password check,
        // which shows that the name also finds the user.
        assertTrue(session.authenticate("joao@loja.example", "1234"));
        assertTrue(session.isLoggedIn());
        assertEquals("joao", session.getUserName());

        // Each refusal is thrown as an exception with a Portuguese message rather than returned as
        // false. The message tells which check failed.
        try {
            session.authenticate("joao", "4321");
            fail("a wrong password logs in");
        } catch (Exception e) {
            assertEquals("Senha incorreta.", e.getMessage());
        }
        try {
            // A BLOQUEADO status refuses the user even with the right password.
            session.authenticate("ana", "abcd");
            fail("a blocked user logs in");
        } catch (Exception e) {
            assertEquals("Usuário bloqueado.", e.getMessage());
        }
        try {
            session.authenticate("maria", "1234");
            fail("an unknown user logs in");
        } catch (Exception e) {
            assertEquals("Usuário inválido.", e.getMessage());
        }
    }

    @Test
    public void loadConfigReplacesTheSettingsWithTheGivenLayout() {
        PosSession session = PosSession.getInstance(context);
        session.loadConfig(null);

        // Settings elements flatten into columns named parent plus child, so
        // POSPrinter/PrinterWidth becomes POSPrinterPrinterWidth. The two Function elements join
        // as MainWindow;PaymentDialog;.
        session.loadConfig("<PDVdroid><Settings><POSPrinter><PrinterWidth>576</PrinterWidth></POSPrinter>"
                + "<ProductWindow><Function>MainWindow</Function><Function>PaymentDialog</Function></ProductWindow></Settings>"
                + "<ProductPrinter><Name>Cozinha</Name><Port>9100</Port></ProductPrinter>"
                + "<Layout><Mode>31</Mode></Layout><OkDialog><HeaderText>Ok</HeaderText><CloseTimer>3</CloseTimer></OkDialog></PDVdroid>");

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // There is still one Settings row: the defaults were replaced, not added to. The default
        // MainWindowText is now null and the three default buttons are gone.
        assertEquals(1, db.queryRows("Settings", "").size());
        ContentValues settings = db.queryFirstRow("Settings", "");
        assertEquals(576, (int) settings.getAsInteger("POSPrinterPrinterWidth"));
        assertEquals("MainWindow;PaymentDialog;", settings.getAsString("ProductWindowFunction"));
        assertEquals(null, settings.getAsString("MainWindowText"));
        assertEquals("Cozinha", db.queryFirstRow("SettingsProductPrinters", "").getAsString("Name"));
        assertEquals(0, db.queryRows("SettingsButtons", "").size());
        // getSettings reflects the new layout and dialogs right after the call.
        assertEquals(31, session.getSettings().getLayout().getMode());
        assertEquals(3, session.getSettings().getDialogs().get(0).getCloseTimer());
    }
}
