/*
 * Runs DatabaseHelper against a fresh Robolectric database. Inserts return sequential ids,
 * queryFirstRow reads rows back, and updateById and deleteRow change them. Writes flagged to
 * update the checksum move a per-table counter in Checksums: up on insert, down on delete. A
 * second test writes the SyncSettings and SettingsDialogs columns that the schema must already
 * hold on install.
 */
package app.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Builds a ColumnValue list from alternating name and value arguments. An odd argument count
     * throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static ArrayList<ColumnValue> columns(String... pairs) {
        ArrayList<ColumnValue> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) list.add(new ColumnValue(pairs[i], pairs[i + 1]));
        return list;
    }

    @Test
    public void freshInstallCreatesTheSchemaAndInsertsReturnTheirIds() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(context);

        assertEquals(0, db.countRows("Products"));
        // The final true makes each insert count in Checksums. Values go in as strings and come
        // back typed, for example SalePrice reads back as the double 0.8.
        int first = db.insertGetSequence(columns("Code", "10", "Description", "Cafe", "SalePrice", "4.5"), "Products", true);
        int second = db.insertGetSequence(columns("Code", "11", "Description", "Pao", "SalePrice", "0.8"), "Products", true);
        assertEquals(1, first);
        assertEquals(2, second);

        // The second argument is a raw WHERE clause appended to the query.
        ContentValues row = db.queryFirstRow("Products", "WHERE IdProduct = 2");
        assertEquals("Pao", row.getAsString("Description"));
        assertEquals(0.8, row.getAsDouble("SalePrice"), 1e-9);

        // each write with updateChecksum counts in Checksums under the table's label
        ContentValues checksum = db.queryFirstRow("Checksums", "WHERE TableLabel = 'Products'");
        assertEquals(2, (int) checksum.getAsInteger("Checksum"));

        // false leaves the checksum at 2, so only the delete below moves it.
        db.updateById(first, columns("RealStock", "7"), "Products", "IdProduct", false);
        assertEquals(7.0, db.queryFirstRow("Products", "WHERE IdProduct = 1").getAsDouble("RealStock"), 1e-9);
        // true counts the delete, taking the Products checksum from 2 down to 1.
        db.deleteRow(second, "Products", "IdProduct", true);
        assertEquals(1, db.countRows("Products"));
        // a delete counts down
        assertEquals(1, (int) db.queryFirstRow("Checksums", "WHERE TableLabel = 'Products'").getAsInteger("Checksum"));
    }

    @Test
    public void schemaHoldsTheColumnsThatUpgradesAdd() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // false skips the checksum, because these rows are settings rather than synced data.
        db.insertGetSequence(columns("BaseGroup", "G1", "MACAddress", "AA", "DeviceName", "pos"), "SyncSettings", false);
        db.insertGetSequence(columns("HeaderText", "Pagamento"), "SettingsDialogs", false);
        assertEquals("pos", db.rawQueryRows("SELECT DeviceName FROM SyncSettings").get(0).getAsString("DeviceName"));
        assertEquals("Pagamento", db.queryRows("SettingsDialogs", "").get(0).getAsString("HeaderText"));
    }
}
