/*
 * Checks that TaxTableImporter.importCsvTables reads semicolon-separated cfop.csv and
 * aliquotas.csv from the app's files directory into the CFOP and Aliquots tables. It skips the
 * header and a short malformed row, and importing twice still leaves one row per table.
 */
package app.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxTableImporterTest {

    /**
     * Writes the file into filesDir with a one-line header ahead of the rows, encoded as
     * ISO-8859-1.
     */
    private static void csv(Context context, String name, String rows) throws Exception {
        Files.write(new File(context.getFilesDir(), name).toPath(), ("header\n" + rows).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void csvRowsLandInTheirColumnsOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // CFOP columns 12-15 are indMono, indStock, indPis, indCofins; 16-19 CFOPdevol, CFOPanula, CFOPcompra, ST
        csv(context, "cfop.csv", "5102;Venda de mercadoria;Venda;1;1;0;0;0;0;0;0;0;0;1;0;0;1202;;;1\n5102x;bad row\n");
        // One state row: SP followed by 28 rates, 1,5 up to 28,5, written with a decimal comma.
        StringBuilder rates = new StringBuilder("SP");
        for (int i = 1; i <= 28; i++) rates.append(';').append(i).append(",5");
        csv(context, "aliquotas.csv", rates + "\n");

        // Run twice, so the counts below show that a second import does not duplicate rows.
        new TaxTableImporter(context).importCsvTables();
        new TaxTableImporter(context).importCsvTables();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        assertEquals(1, db.countRows("CFOP"));
        ContentValues cfop = db.queryFirstRow("CFOP", "");
        assertEquals("Venda", cfop.getAsString("Resume"));
        assertEquals(1, (int) cfop.getAsInteger("indStock"));
        assertEquals("1202", cfop.getAsString("CFOPdevol"));
        assertEquals("1", cfop.getAsString("ST"));
        assertEquals(1, db.countRows("Aliquots"));
        ContentValues aliquot = db.queryFirstRow("Aliquots", "");
        // AP reads 4.5, the fourth rate, and EX reads 28.5, the last one. So comma decimals parse
        // as doubles and the columns follow file order.
        assertEquals(4.5, aliquot.getAsDouble("AP"), 1e-9);
        assertEquals(28.5, aliquot.getAsDouble("EX"), 1e-9);
    }
}
