/*
 * Seeds eight lookup tables in the local database from semicolon-separated files in the app's
 * private files directory, so that an empty table gets filled once from its matching file. Each
 * table follows the same path: check that the table is empty, check that its file exists, skip the
 * header row, parse every later row into an entry object, then insert each entry as a list of
 * column/value pairs. A row that fails to parse is printed and dropped, and the rest of the file
 * is still read. Every reader opened is recorded in one list and closed at the end, whether the
 * import ends normally or through an exception.
 */
package app.sync;

import android.content.Context;

import com.opencsv.CSVReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Holds only the Context and does all its work in one call; nothing from a run is kept for the
 * next, so state lives in the database row counts alone.
 */
public class TaxTableImporter {
    /**
     * Used for two things: finding the files directory that holds the CSV files and getting the
     * database helper.
     */
    private Context context;

    /**
     * Keeps the given Context as it is; nothing is read from it until importCsvTables runs.
     */
    public TaxTableImporter(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing and throws nothing, because every exception is caught and printed, so a
     * caller cannot tell from the call whether any rows were written. Tables are handled in a
     * fixed order: CFOP, NCM, CST, Aliquots, FCPUF, AliquotsFCP, ErrorCodes, TaxClassification. A
     * table that already has rows is left untouched, so calling this again after a full import
     * inserts nothing. A table left partly filled also has a non-zero count and is skipped on
     * later calls.
     */
    public void importCsvTables() {
        // Collects each CSVReader as it is opened so the finally block can close all of them,
        // including the ones opened before an exception cut the run short.
        ArrayList<Closeable> readers = new ArrayList<>();
        try {
            // The same helper is used for every count and insert below, so all eight tables go
            // through one database object.
            DatabaseHelper db = DatabaseHelper.getInstance(context);

            // Zero rows is the only case that triggers an import. If the table holds even one row,
            // the file is neither opened nor read.
            if (db.countRows("CFOP") == 0) {
                // getFilesDir() is the app's internal storage directory, so the file must already
                // have been placed there by other code before this runs.
                String path = context.getFilesDir() + "/cfop.csv";
                File f = new File(path);

                // A missing file is not an error: the table simply stays empty, and the next call
                // tries again because its count is still zero.
                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    // Opening can still fail if the file vanishes after the exists() check. The
                    // FileNotFoundException then reaches the outer catch, and every table after
                    // this one is skipped for this call.
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    // ISO-8859-1 maps each byte to exactly one character, so accented text in the
                    // descriptions is read byte for byte and decoding never fails. A file saved as
                    // UTF-8 would give two characters for each accented letter.
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    // Fields are split on ';' rather than ',', which lets decimal values such as
                    // "12,5" keep their comma inside a single field.
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    // Registered before any row is read, so a failure while reading still leaves
                    // the reader in the list to be closed.
                    readers.add(csvReader);
                    // The first row is read and discarded as the header. If a file has no header,
                    // its first data row is lost.
                    csvReader.readNext();
                    // The whole file is parsed into memory before any insert starts, so a parse
                    // error in a later row never leaves earlier rows half-inserted.
                    ArrayList<OperationNature> entries = new ArrayList<>();

                    // readNext returns null at the end of the file, which ends the loop. An empty
                    // file, or one with only a header, leaves the list empty.
                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Columns are not passed in file order: 0 to 11 go first, then 16 to
                            // 18, then the flag from 19, then 12 to 15. Columns 16 to 18 fall back
                            // to 0 when they are empty. Every other numeric column must hold an
                            // integer, and column 19 counts as true only when it is exactly "1",
                            // so "01" or " 1" gives false. A row with fewer than 20 fields throws
                            // ArrayIndexOutOfBoundsException.
                            entries.add(new OperationNature(0, Integer.parseInt(line[0]), line[1], line[2], Integer.parseInt(line[3]), Integer.parseInt(line[4]), Integer.parseInt(line[5]), Integer.parseInt(line[6]), Integer.parseInt(line[7]), Integer.parseInt(line[8]), Integer.parseInt(line[9]), Integer.parseInt(line[10]), Integer.parseInt(line[11]), line[16] != null && !line[16].isEmpty() ? Integer.parseInt(line[16]) : 0, line[17] != null && !line[17].isEmpty() ? Integer.parseInt(line[17]) : 0, line[18] != null && !line[18].isEmpty() ? Integer.parseInt(line[18]) : 0, line[19].equals("1"), Integer.parseInt(line[12]), Integer.parseInt(line[13]), Integer.parseInt(line[14]), Integer.parseInt(line[15])));
                        } catch (Exception e) {
                            // Catching here drops just this row, whether it has too few fields or
                            // text that does not parse, and the loop carries on with the next row.
                            // Nothing records how many rows were dropped.
                            e.printStackTrace();
                        }
                    }

                    // When every row failed to parse, this leaves the table empty, so the next
                    // call tries the whole file again.
                    if (entries.size() > 0) {

                        for (OperationNature e : entries) {
                            // A fresh list for each entry. Reusing one list across rows would
                            // carry the previous row's columns into the next insert.
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            cols.add(new ColumnValue("CFOP", String.valueOf(e.cfop())));
                            cols.add(new ColumnValue("Description", e.description()));
                            cols.add(new ColumnValue("Resume", e.resume()));
                            cols.add(new ColumnValue("Type", String.valueOf(e.type())));
                            cols.add(new ColumnValue("indNFe", String.valueOf(e.indNfe())));
                            cols.add(new ColumnValue("indComunica", String.valueOf(e.indComunica())));
                            cols.add(new ColumnValue("indTransp", String.valueOf(e.indTransp())));
                            cols.add(new ColumnValue("indDevol", String.valueOf(e.indDevol())));
                            cols.add(new ColumnValue("indRetor", String.valueOf(e.indRetor())));
                            cols.add(new ColumnValue("indAnula", String.valueOf(e.indAnula())));
                            cols.add(new ColumnValue("indRemes", String.valueOf(e.indRemes())));
                            cols.add(new ColumnValue("indComb", String.valueOf(e.indComb())));
                            cols.add(new ColumnValue("CFOPdevol", String.valueOf(e.cfopDevol())));
                            cols.add(new ColumnValue("CFOPanula", String.valueOf(e.cfopAnula())));
                            cols.add(new ColumnValue("CFOPcompra", String.valueOf(e.cfopCompra())));
                            // The boolean goes back to "1" or "0" on the way in, matching how it
                            // was read from column 19.
                            cols.add(new ColumnValue("ST", String.valueOf(e.st() ? 1 : 0)));
                            cols.add(new ColumnValue("indMono", String.valueOf(e.indMono())));
                            cols.add(new ColumnValue("indStock", String.valueOf(e.indStock())));
                            cols.add(new ColumnValue("indPis", String.valueOf(e.indPis())));
                            cols.add(new ColumnValue("indCofins", String.valueOf(e.indCofins())));
                            // Inserts one row per entry. The returned value is not used, and each
                            // row goes in as a separate call.
                            db.insertGetSequence(cols, "CFOP", false);
                        }
                    }
                }
            }

            // Same gate as above. Because each table checks its own count, the tables are filled
            // independently, and one that fails does not stop a later one from importing on this
            // call.
            if (db.countRows("NCM") == 0) {
                String path = context.getFilesDir() + "/ncm.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of ncm.csv.
                    csvReader.readNext();
                    ArrayList<NcmEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Column 3 is read as a decimal with its comma turned into a dot, so
                            // "7,5" becomes 7.5, and it is passed after the text from column 12.
                            // Columns 2 and 4 to 11 give 0 when empty. Column 12 keeps its text,
                            // with null turned into "". Column 13 is true only when it is
                            // non-empty and parses to 1. Columns 0 and 1 are required, and a
                            // non-numeric column 0 drops the row.
                            entries.add(new NcmEntry(0, Integer.parseInt(line[0]), line[1], line[2] != null && !line[2].isEmpty() ? Integer.parseInt(line[2]) : 0, line[4] != null && !line[4].isEmpty() ? Integer.parseInt(line[4]) : 0, line[5] != null && !line[5].isEmpty() ? Integer.parseInt(line[5]) : 0, line[6] != null && !line[6].isEmpty() ? Integer.parseInt(line[6]) : 0, line[7] != null && !line[7].isEmpty() ? Integer.parseInt(line[7]) : 0, line[8] != null && !line[8].isEmpty() ? Integer.parseInt(line[8]) : 0, line[9] != null && !line[9].isEmpty() ? Integer.parseInt(line[9]) : 0, line[10] != null && !line[10].isEmpty() ? Integer.parseInt(line[10]) : 0, line[11] != null && !line[11].isEmpty() ? Integer.parseInt(line[11]) : 0, line[12] != null ? line[12] : "", line[3] != null && !line[3].isEmpty() ? Double.parseDouble(line[3].replace(",", ".")) : 0, line[13] != null && !line[13].isEmpty() && Integer.parseInt(line[13]) == 1));
                        } catch (Exception e) {
                            // A failed NCM row is skipped the same way, without stopping the rest
                            // of the file.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (NcmEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            // The value from column 0 of the file is written to the NCM column as
                            // text through String.valueOf.
                            cols.add(new ColumnValue("NCM", String.valueOf(e.ncm())));
                            cols.add(new ColumnValue("Description", e.description()));
                            cols.add(new ColumnValue("ExTipi", String.valueOf(e.exTipi())));
                            cols.add(new ColumnValue("CEST0", String.valueOf(e.cest0())));
                            cols.add(new ColumnValue("CEST1", String.valueOf(e.cest1())));
                            cols.add(new ColumnValue("CEST2", String.valueOf(e.cest2())));
                            cols.add(new ColumnValue("CEST3", String.valueOf(e.cest3())));
                            cols.add(new ColumnValue("CEST4", String.valueOf(e.cest4())));
                            cols.add(new ColumnValue("CEST5", String.valueOf(e.cest5())));
                            cols.add(new ColumnValue("CEST6", String.valueOf(e.cest6())));
                            cols.add(new ColumnValue("CEST7", String.valueOf(e.cest7())));
                            cols.add(new ColumnValue("Unit", String.valueOf(e.unit())));
                            // The decimal read from column 3 ends up in this column, converted to
                            // text with String.valueOf.
                            cols.add(new ColumnValue("IPIALIQUOT", String.valueOf(e.ipiAliquot())));
                            // Stored as "1" only for rows whose column 13 held 1. An empty column
                            // 13 becomes "0".
                            cols.add(new ColumnValue("cEnq", String.valueOf(e.cEnq() ? 1 : 0)));
                            db.insertGetSequence(cols, "NCM", false);
                        }
                    }

                }
            }

            // The CST table is filled from cst.csv through the TerminalConfig type.
            if (db.countRows("CST") == 0) {
                String path = context.getFilesDir() + "/cst.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of cst.csv.
                    csvReader.readNext();
                    ArrayList<TerminalConfig> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Flags in columns 3 to 12 are false when the field is exactly "".
                            // Otherwise they must parse as integers and are true only for 1, so
                            // "x" drops the row while "2" just gives false. Columns 0 and 2 are
                            // required integers. Columns 13 to 16 are taken as text, and column 17
                            // gives 0 when empty. The argument order here is 13, 15, 16, 8, 14,
                            // 17, then 9 to 12.
                            entries.add(new TerminalConfig(0,
                                    Integer.parseInt(line[0]),
                                    line[1],
                                    Integer.parseInt(line[2]),
                                    !line[3].equals("") && Integer.parseInt(line[3]) == 1,
                                    !line[4].equals("") && Integer.parseInt(line[4]) == 1,
                                    !line[5].equals("") && Integer.parseInt(line[5]) == 1,
                                    !line[6].equals("") && Integer.parseInt(line[6]) == 1,
                                    !line[7].equals("") && Integer.parseInt(line[7]) == 1,
                                    line[13] != null ? line[13] : "",
                                    line[15] != null ? line[15] : "",
                                    line[16] != null ? line[16] : "",
                                    !line[8].equals("") && Integer.parseInt(line[8]) == 1,
                                    line[14] != null ? line[14] : "",
                                    line[17] != null && !line[17].isEmpty() ? Integer.parseInt(line[17]) : 0,
                                    !line[9].equals("") && Integer.parseInt(line[9]) == 1,
                                    !line[10].equals("") && Integer.parseInt(line[10]) == 1,
                                    !line[11].equals("") && Integer.parseInt(line[11]) == 1,
                                    !line[12].equals("") && Integer.parseInt(line[12]) == 1));
                        } catch (Exception e) {
                            // A failed CST row, for example one with fewer than 18 fields, is
                            // skipped on its own.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (TerminalConfig e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            // The database column each value lands in comes only from the
                            // getter/column pair written on each line here, not from any link
                            // between the getter names and the column names. Reordering these
                            // lines or the constructor arguments above changes which file column
                            // ends up in which table column.
                            cols.add(new ColumnValue("Cst", String.valueOf(e.getTimeout())));
                            cols.add(new ColumnValue("Description", e.getTerminalId()));
                            cols.add(new ColumnValue("Tax", String.valueOf(e.getMaxInstallments())));
                            cols.add(new ColumnValue("ICMS", String.valueOf(e.isAutoConnect() ? 1 : 0)));
                            cols.add(new ColumnValue("ICMSST", String.valueOf(e.isSignatureRequired() ? 1 : 0)));
                            cols.add(new ColumnValue("Normal", String.valueOf(e.isOffline() ? 1 : 0)));
                            cols.add(new ColumnValue("Simple", String.valueOf(e.isChipAllowed() ? 1 : 0)));
                            // Every boolean getter in this block is written as "1" or "0".
                            cols.add(new ColumnValue("Exempt", String.valueOf(e.isHighSecurity() ? 1 : 0)));
                            cols.add(new ColumnValue("ST", String.valueOf(e.isDebitAllowed() ? 1 : 0)));
                            cols.add(new ColumnValue("indCfop", String.valueOf(e.isContactless() ? 1 : 0)));
                            cols.add(new ColumnValue("indPis", String.valueOf(e.isPinRequired() ? 1 : 0)));
                            cols.add(new ColumnValue("indCofins", String.valueOf(e.isSwipeAllowed() ? 1 : 0)));
                            cols.add(new ColumnValue("indIpiDev", String.valueOf(e.isConfirmationRequired() ? 1 : 0)));
                            // The integer from column 17, or 0 when it was empty, is stored here
                            // as text.
                            cols.add(new ColumnValue("Cstcompra", String.valueOf(e.getRetryCount())));
                            // These last four text columns carry the file's text columns through
                            // unchanged; a field that was null was already turned into "" above.
                            cols.add(new ColumnValue("InvoiceXML", e.getEnterpriseName()));
                            cols.add(new ColumnValue("InvoiceObservations", e.getIssuer()));
                            cols.add(new ColumnValue("FCPXML", e.getMerchantName()));
                            cols.add(new ColumnValue("InvoiceReturnObservations", e.getProvider()));
                            db.insertGetSequence(cols, "CST", false);
                        }
                    }

                }
            }

            // The Aliquots table is filled from aliquotas.csv with one decimal value per state
            // column plus EX.
            if (db.countRows("Aliquots") == 0) {
                String path = context.getFilesDir() + "/aliquotas.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of aliquotas.csv.
                    csvReader.readNext();
                    ArrayList<AliquotEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Column 0 is kept as text, and columns 1 to 28 are all parsed as
                            // decimals after swapping a comma for a dot. So "17,5" becomes 17.5,
                            // but "1.234,5" becomes "1.234.5", which throws and drops the row. An
                            // empty field throws NumberFormatException, so every one of the 29
                            // fields must be filled.
                            entries.add(new AliquotEntry(0, line[0], Double.parseDouble(line[1].replace(",", ".")), Double.parseDouble(line[2].replace(",", ".")), Double.parseDouble(line[3].replace(",", ".")), Double.parseDouble(line[4].replace(",", ".")), Double.parseDouble(line[5].replace(",", ".")), Double.parseDouble(line[6].replace(",", ".")), Double.parseDouble(line[7].replace(",", ".")), Double.parseDouble(line[8].replace(",", ".")), Double.parseDouble(line[9].replace(",", ".")), Double.parseDouble(line[10].replace(",", ".")), Double.parseDouble(line[11].replace(",", ".")), Double.parseDouble(line[12].replace(",", ".")), Double.parseDouble(line[13].replace(",", ".")), Double.parseDouble(line[14].replace(",", ".")), Double.parseDouble(line[15].replace(",", ".")), Double.parseDouble(line[16].replace(",", ".")), Double.parseDouble(line[17].replace(",", ".")), Double.parseDouble(line[18].replace(",", ".")), Double.parseDouble(line[19].replace(",", ".")), Double.parseDouble(line[20].replace(",", ".")), Double.parseDouble(line[21].replace(",", ".")), Double.parseDouble(line[22].replace(",", ".")), Double.parseDouble(line[23].replace(",", ".")), Double.parseDouble(line[24].replace(",", ".")), Double.parseDouble(line[25].replace(",", ".")), Double.parseDouble(line[26].replace(",", ".")), Double.parseDouble(line[27].replace(",", ".")), Double.parseDouble(line[28].replace(",", "."))));
                        } catch (Exception e) {
                            // Any single bad value in a row drops all 28 rates for that origin.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (AliquotEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            // The text from column 0 is stored without conversion.
                            cols.add(new ColumnValue("Origin", e.origin()));
                            // Each rate is written back as text through String.valueOf, so 17.5 is
                            // stored as "17.5".
                            cols.add(new ColumnValue("AC", String.valueOf(e.ac())));
                            cols.add(new ColumnValue("AL", String.valueOf(e.al())));
                            cols.add(new ColumnValue("AM", String.valueOf(e.am())));
                            // This column name carries single quotes as it stands, as do 'GO' and
                            // 'TO' below. The quotes are part of the string handed to the insert.
                            cols.add(new ColumnValue("'AP'", String.valueOf(e.ap())));
                            cols.add(new ColumnValue("BA", String.valueOf(e.ba())));
                            cols.add(new ColumnValue("CE", String.valueOf(e.ce())));
                            cols.add(new ColumnValue("DF", String.valueOf(e.df())));
                            cols.add(new ColumnValue("ES", String.valueOf(e.es())));
                            cols.add(new ColumnValue("'GO'", String.valueOf(e.go())));
                            cols.add(new ColumnValue("MA", String.valueOf(e.ma())));
                            cols.add(new ColumnValue("MT", String.valueOf(e.mt())));
                            cols.add(new ColumnValue("MS", String.valueOf(e.ms())));
                            cols.add(new ColumnValue("MG", String.valueOf(e.mg())));
                            cols.add(new ColumnValue("PA", String.valueOf(e.pa())));
                            cols.add(new ColumnValue("PB", String.valueOf(e.pb())));
                            cols.add(new ColumnValue("PR", String.valueOf(e.pr())));
                            cols.add(new ColumnValue("PE", String.valueOf(e.pe())));
                            cols.add(new ColumnValue("PI", String.valueOf(e.pi())));
                            cols.add(new ColumnValue("RN", String.valueOf(e.rn())));
                            cols.add(new ColumnValue("RS", String.valueOf(e.rs())));
                            cols.add(new ColumnValue("RJ", String.valueOf(e.rj())));
                            cols.add(new ColumnValue("RO", String.valueOf(e.ro())));
                            cols.add(new ColumnValue("RR", String.valueOf(e.rr())));
                            cols.add(new ColumnValue("SC", String.valueOf(e.sc())));
                            cols.add(new ColumnValue("SP", String.valueOf(e.sp())));
                            cols.add(new ColumnValue("SE", String.valueOf(e.se())));
                            cols.add(new ColumnValue("'TO'", String.valueOf(e.to())));
                            // EX takes the last parsed field, column 28, so the file must have
                            // exactly this order: AC through TO, then EX.
                            cols.add(new ColumnValue("EX", String.valueOf(e.ex())));
                            db.insertGetSequence(cols, "Aliquots", false);
                        }
                    }

                }
            }

            // The FCPUF table is filled from fcp-uf.csv, where columns 1 to 30 are flags.
            if (db.countRows("FCPUF") == 0) {
                String path = context.getFilesDir() + "/fcp-uf.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of fcp-uf.csv.
                    csvReader.readNext();
                    ArrayList<FcpUfEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Columns 1 to 30 must all parse as integers. Each flag is true only
                            // for 1, so 0 or 2 give false, while an empty or non-numeric field
                            // throws and drops the row. Column 0 is kept as text.
                            entries.add(new FcpUfEntry(0, line[0], Integer.parseInt(line[1]) == 1, Integer.parseInt(line[2]) == 1, Integer.parseInt(line[3]) == 1, Integer.parseInt(line[4]) == 1, Integer.parseInt(line[5]) == 1, Integer.parseInt(line[6]) == 1, Integer.parseInt(line[7]) == 1, Integer.parseInt(line[8]) == 1, Integer.parseInt(line[9]) == 1, Integer.parseInt(line[10]) == 1, Integer.parseInt(line[11]) == 1, Integer.parseInt(line[12]) == 1, Integer.parseInt(line[13]) == 1, Integer.parseInt(line[14]) == 1, Integer.parseInt(line[15]) == 1, Integer.parseInt(line[16]) == 1, Integer.parseInt(line[17]) == 1, Integer.parseInt(line[18]) == 1, Integer.parseInt(line[19]) == 1, Integer.parseInt(line[20]) == 1, Integer.parseInt(line[21]) == 1, Integer.parseInt(line[22]) == 1, Integer.parseInt(line[23]) == 1, Integer.parseInt(line[24]) == 1, Integer.parseInt(line[25]) == 1, Integer.parseInt(line[26]) == 1, Integer.parseInt(line[27]) == 1, Integer.parseInt(line[28]) == 1, Integer.parseInt(line[29]) == 1, Integer.parseInt(line[30]) == 1));
                        } catch (Exception e) {
                            // A failed FCPUF row is skipped, and the remaining rows are still
                            // read.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (FcpUfEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            cols.add(new ColumnValue("Origin", e.origin()));
                            // The first two flags come from columns 1 and 2. The state columns
                            // that follow take columns 3 to 29, and EX takes column 30.
                            cols.add(new ColumnValue("vICMS", String.valueOf(e.vIcms() ? 1 : 0)));
                            cols.add(new ColumnValue("vFCP", String.valueOf(e.vFcp() ? 1 : 0)));
                            cols.add(new ColumnValue("AC", String.valueOf(e.ac() ? 1 : 0)));
                            cols.add(new ColumnValue("AL", String.valueOf(e.al() ? 1 : 0)));
                            cols.add(new ColumnValue("AM", String.valueOf(e.am() ? 1 : 0)));
                            // Quoted name as it stands, the same as in the Aliquots table, so both
                            // tables must use the same column spelling.
                            cols.add(new ColumnValue("'AP'", String.valueOf(e.ap() ? 1 : 0)));
                            cols.add(new ColumnValue("BA", String.valueOf(e.ba() ? 1 : 0)));
                            cols.add(new ColumnValue("CE", String.valueOf(e.ce() ? 1 : 0)));
                            cols.add(new ColumnValue("DF", String.valueOf(e.df() ? 1 : 0)));
                            cols.add(new ColumnValue("ES", String.valueOf(e.es() ? 1 : 0)));
                            cols.add(new ColumnValue("'GO'", String.valueOf(e.go() ? 1 : 0)));
                            cols.add(new ColumnValue("MA", String.valueOf(e.ma() ? 1 : 0)));
                            cols.add(new ColumnValue("MT", String.valueOf(e.mt() ? 1 : 0)));
                            cols.add(new ColumnValue("MS", String.valueOf(e.ms() ? 1 : 0)));
                            cols.add(new ColumnValue("MG", String.valueOf(e.mg() ? 1 : 0)));
                            cols.add(new ColumnValue("PA", String.valueOf(e.pa() ? 1 : 0)));
                            cols.add(new ColumnValue("PB", String.valueOf(e.pb() ? 1 : 0)));
                            cols.add(new ColumnValue("PR", String.valueOf(e.pr() ? 1 : 0)));
                            cols.add(new ColumnValue("PE", String.valueOf(e.pe() ? 1 : 0)));
                            cols.add(new ColumnValue("PI", String.valueOf(e.pi() ? 1 : 0)));
                            cols.add(new ColumnValue("RN", String.valueOf(e.rn() ? 1 : 0)));
                            cols.add(new ColumnValue("RS", String.valueOf(e.rs() ? 1 : 0)));
                            cols.add(new ColumnValue("RJ", String.valueOf(e.rj() ? 1 : 0)));
                            cols.add(new ColumnValue("RO", String.valueOf(e.ro() ? 1 : 0)));
                            cols.add(new ColumnValue("RR", String.valueOf(e.rr() ? 1 : 0)));
                            cols.add(new ColumnValue("SC", String.valueOf(e.sc() ? 1 : 0)));
                            cols.add(new ColumnValue("SP", String.valueOf(e.sp() ? 1 : 0)));
                            cols.add(new ColumnValue("SE", String.valueOf(e.se() ? 1 : 0)));
                            cols.add(new ColumnValue("'TO'", String.valueOf(e.to() ? 1 : 0)));
                            cols.add(new ColumnValue("EX", String.valueOf(e.ex() ? 1 : 0)));
                            // One insert per origin row, with 31 column/value pairs.
                            db.insertGetSequence(cols, "FCPUF", false);
                        }
                    }

                }
            }

            // Filled from fcp-ncm.csv. Rows are keyed by an integer NCM code instead of the text
            // origin used by Aliquots.
            if (db.countRows("AliquotsFCP") == 0) {
                String path = context.getFilesDir() + "/fcp-ncm.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of fcp-ncm.csv.
                    csvReader.readNext();
                    ArrayList<AliquotFcpEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // Column 0 must parse as an integer, so a code such as "8471.30" with
                            // a dot throws and drops the row. Columns 1 to 28 are decimals with a
                            // comma turned into a dot, and each one must be non-empty.
                            entries.add(new AliquotFcpEntry(0, Integer.parseInt(line[0]), Double.parseDouble(line[1].replace(",", ".")), Double.parseDouble(line[2].replace(",", ".")), Double.parseDouble(line[3].replace(",", ".")), Double.parseDouble(line[4].replace(",", ".")), Double.parseDouble(line[5].replace(",", ".")), Double.parseDouble(line[6].replace(",", ".")), Double.parseDouble(line[7].replace(",", ".")), Double.parseDouble(line[8].replace(",", ".")), Double.parseDouble(line[9].replace(",", ".")), Double.parseDouble(line[10].replace(",", ".")), Double.parseDouble(line[11].replace(",", ".")), Double.parseDouble(line[12].replace(",", ".")), Double.parseDouble(line[13].replace(",", ".")), Double.parseDouble(line[14].replace(",", ".")), Double.parseDouble(line[15].replace(",", ".")), Double.parseDouble(line[16].replace(",", ".")), Double.parseDouble(line[17].replace(",", ".")), Double.parseDouble(line[18].replace(",", ".")), Double.parseDouble(line[19].replace(",", ".")), Double.parseDouble(line[20].replace(",", ".")), Double.parseDouble(line[21].replace(",", ".")), Double.parseDouble(line[22].replace(",", ".")), Double.parseDouble(line[23].replace(",", ".")), Double.parseDouble(line[24].replace(",", ".")), Double.parseDouble(line[25].replace(",", ".")), Double.parseDouble(line[26].replace(",", ".")), Double.parseDouble(line[27].replace(",", ".")), Double.parseDouble(line[28].replace(",", "."))));
                        } catch (Exception e) {
                            // Any single bad value in a row drops that row's 28 rates.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (AliquotFcpEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            // The integer code is stored as its decimal text, so leading zeros in
                            // the file, as in "0101", are lost and it is written as "101".
                            cols.add(new ColumnValue("NCM", String.valueOf(e.ncm())));
                            cols.add(new ColumnValue("AC", String.valueOf(e.ac())));
                            cols.add(new ColumnValue("AL", String.valueOf(e.al())));
                            cols.add(new ColumnValue("AM", String.valueOf(e.am())));
                            cols.add(new ColumnValue("'AP'", String.valueOf(e.ap())));
                            cols.add(new ColumnValue("BA", String.valueOf(e.ba())));
                            cols.add(new ColumnValue("CE", String.valueOf(e.ce())));
                            cols.add(new ColumnValue("DF", String.valueOf(e.df())));
                            cols.add(new ColumnValue("ES", String.valueOf(e.es())));
                            cols.add(new ColumnValue("'GO'", String.valueOf(e.go())));
                            cols.add(new ColumnValue("MA", String.valueOf(e.ma())));
                            cols.add(new ColumnValue("MT", String.valueOf(e.mt())));
                            cols.add(new ColumnValue("MS", String.valueOf(e.ms())));
                            cols.add(new ColumnValue("MG", String.valueOf(e.mg())));
                            cols.add(new ColumnValue("PA", String.valueOf(e.pa())));
                            cols.add(new ColumnValue("PB", String.valueOf(e.pb())));
                            cols.add(new ColumnValue("PR", String.valueOf(e.pr())));
                            cols.add(new ColumnValue("PE", String.valueOf(e.pe())));
                            cols.add(new ColumnValue("PI", String.valueOf(e.pi())));
                            cols.add(new ColumnValue("RN", String.valueOf(e.rn())));
                            cols.add(new ColumnValue("RS", String.valueOf(e.rs())));
                            cols.add(new ColumnValue("RJ", String.valueOf(e.rj())));
                            cols.add(new ColumnValue("RO", String.valueOf(e.ro())));
                            cols.add(new ColumnValue("RR", String.valueOf(e.rr())));
                            cols.add(new ColumnValue("SC", String.valueOf(e.sc())));
                            cols.add(new ColumnValue("SP", String.valueOf(e.sp())));
                            cols.add(new ColumnValue("SE", String.valueOf(e.se())));
                            cols.add(new ColumnValue("'TO'", String.valueOf(e.to())));
                            cols.add(new ColumnValue("EX", String.valueOf(e.ex())));
                            // The column list and its order match the Aliquots block apart from
                            // the key column.
                            db.insertGetSequence(cols, "AliquotsFCP", false);
                        }
                    }

                }
            }

            // The ErrorCodes table is filled from errorcodes.csv.
            if (db.countRows("ErrorCodes") == 0) {
                String path = context.getFilesDir() + "/errorcodes.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of errorcodes.csv.
                    csvReader.readNext();
                    ArrayList<ErrorCodeEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // An empty column 0 gives error code 0, so several such rows all get
                            // the same code. Column 4 is the flag, true only when it is non-empty
                            // and parses to 1. Columns 3 and 5 are required integers, and they are
                            // passed after the flag.
                            entries.add(new ErrorCodeEntry(0, line[0] != null && !line[0].isEmpty() ? Integer.parseInt(line[0]) : 0, line[1], line[2], !line[4].equals("") && Integer.parseInt(line[4]) == 1, Integer.parseInt(line[3]), Integer.parseInt(line[5])));
                        } catch (Exception e) {
                            // A failed error-code row is skipped on its own.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (ErrorCodeEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            cols.add(new ColumnValue("ErrorCode", String.valueOf(e.errorCode())));
                            // Error and solution texts are stored exactly as read with ISO-8859-1.
                            cols.add(new ColumnValue("Error", e.error()));
                            cols.add(new ColumnValue("Solution", e.solution()));
                            // The flag read from column 4 is stored as "1" or "0".
                            cols.add(new ColumnValue("Offline", String.valueOf(e.offline() ? 1 : 0)));
                            cols.add(new ColumnValue("Document", String.valueOf(e.document())));
                            cols.add(new ColumnValue("Action", String.valueOf(e.action())));
                            db.insertGetSequence(cols, "ErrorCodes", false);
                        }
                    }

                }
            }

            // Filled from classtrib.csv, the widest file here: a row needs at least 36 fields,
            // columns 0 to 35.
            if (db.countRows("TaxClassification") == 0) {
                String path = context.getFilesDir() + "/classtrib.csv";
                File f = new File(path);

                if (f.exists()) {

                    String pathToCSV = f.getAbsolutePath();
                    FileInputStream fis = new FileInputStream(pathToCSV);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.ISO_8859_1);
                    CSVReader csvReader = new CSVReader(isr, ';');
                    String[] line;
                    readers.add(csvReader);
                    // Skips the header row of classtrib.csv.
                    csvReader.readNext();
                    ArrayList<TaxClassEntry> entries = new ArrayList<>();

                    while ((line = csvReader.readNext()) != null) {

                        try {
                            // The layout is: column 0 an integer, column 1 text, columns 2 to 9
                            // flags, column 10 an integer, column 11 text, columns 12 and 13 comma
                            // decimals, and columns 14 to 35 flags. Unlike the CST file, an empty
                            // flag here throws instead of reading as false, so every flag field
                            // must hold an integer.
                            entries.add(new TaxClassEntry(0,
                                    Integer.parseInt(line[0]),
                                    line[1],
                                    Integer.parseInt(line[2]) == 1,
                                    Integer.parseInt(line[3]) == 1,
                                    Integer.parseInt(line[4]) == 1,
                                    Integer.parseInt(line[5]) == 1,
                                    Integer.parseInt(line[6]) == 1,
                                    Integer.parseInt(line[7]) == 1,
                                    Integer.parseInt(line[8]) == 1,
                                    Integer.parseInt(line[9]) == 1,
                                    Integer.parseInt(line[10]),
                                    line[11],
                                    Double.parseDouble(line[12].replace(",", ".")),
                                    Double.parseDouble(line[13].replace(",", ".")),
                                    Integer.parseInt(line[14]) == 1,
                                    Integer.parseInt(line[15]) == 1,
                                    Integer.parseInt(line[16]) == 1,
                                    Integer.parseInt(line[17]) == 1,
                                    Integer.parseInt(line[18]) == 1,
                                    Integer.parseInt(line[19]) == 1,
                                    Integer.parseInt(line[20]) == 1,
                                    Integer.parseInt(line[21]) == 1,
                                    Integer.parseInt(line[22]) == 1,
                                    Integer.parseInt(line[23]) == 1,
                                    Integer.parseInt(line[24]) == 1,
                                    Integer.parseInt(line[25]) == 1,
                                    Integer.parseInt(line[26]) == 1,
                                    Integer.parseInt(line[27]) == 1,
                                    Integer.parseInt(line[28]) == 1,
                                    Integer.parseInt(line[29]) == 1,
                                    Integer.parseInt(line[30]) == 1,
                                    Integer.parseInt(line[31]) == 1,
                                    Integer.parseInt(line[32]) == 1,
                                    Integer.parseInt(line[33]) == 1,
                                    Integer.parseInt(line[34]) == 1,
                                    Integer.parseInt(line[35]) == 1));
                        } catch (Exception e) {
                            // A row with any empty flag, or one with fewer than 36 fields, ends up
                            // here and is skipped.
                            e.printStackTrace();
                        }
                    }

                    if (entries.size() > 0) {

                        for (TaxClassEntry e : entries) {
                            ArrayList<ColumnValue> cols = new ArrayList<>();
                            // Each value is converted to text with String.valueOf before it is
                            // handed to the insert.
                            cols.add(new ColumnValue("Cst", String.valueOf(e.cst())));
                            cols.add(new ColumnValue("DescriptionCst", e.descriptionCst()));
                            // Every flag goes through "? 1 : 0", so it is stored as "1" or "0".
                            cols.add(new ColumnValue("indIBSCBS", String.valueOf(e.indIbsCbs() ? 1 : 0)));
                            cols.add(new ColumnValue("indRedBC", String.valueOf(e.indRedBc() ? 1 : 0)));
                            cols.add(new ColumnValue("indRedAliq", String.valueOf(e.indRedAliq() ? 1 : 0)));
                            cols.add(new ColumnValue("indTransfCred", String.valueOf(e.indTransfCred() ? 1 : 0)));
                            cols.add(new ColumnValue("indDif", String.valueOf(e.indDif() ? 1 : 0)));
                            cols.add(new ColumnValue("indAjusteCompet", String.valueOf(e.indAjusteCompet() ? 1 : 0)));
                            cols.add(new ColumnValue("indIBSCBSMono", String.valueOf(e.indIbsCbsMono() ? 1 : 0)));
                            cols.add(new ColumnValue("indCredPresIBSZFM", String.valueOf(e.indCredPresIbsZfm() ? 1 : 0)));
                            // The integer from column 10 is stored as text, so "000001" in the
                            // file becomes "1".
                            cols.add(new ColumnValue("cClassTrib", String.valueOf(e.cClassTrib())));
                            // String.valueOf on a String returns the same text, except that null
                            // becomes the four letters "null".
                            cols.add(new ColumnValue("descriptionClassTrib", String.valueOf(e.descriptionClassTrib())));
                            // The two reduction percentages come from columns 12 and 13; for
                            // example, "60,00" is parsed to 60.0 and stored as "60.0".
                            cols.add(new ColumnValue("pRedIBS", String.valueOf(e.pRedIbs())));
                            cols.add(new ColumnValue("pRedCBS", String.valueOf(e.pRedCbs())));
                            cols.add(new ColumnValue("indTribRegular", String.valueOf(e.indTribRegular() ? 1 : 0)));
                            cols.add(new ColumnValue("indCredPresOper", String.valueOf(e.indCredPresOper() ? 1 : 0)));
                            cols.add(new ColumnValue("indEstornoCred", String.valueOf(e.indEstornoCred() ? 1 : 0)));
                            cols.add(new ColumnValue("indMonoReten", String.valueOf(e.indMonoReten() ? 1 : 0)));
                            cols.add(new ColumnValue("indMonoRet", String.valueOf(e.indMonoRet() ? 1 : 0)));
                            cols.add(new ColumnValue("indMonoDif", String.valueOf(e.indMonoDif() ? 1 : 0)));
                            cols.add(new ColumnValue("indMonoPadrao", String.valueOf(e.indMonoPadrao() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFe", String.valueOf(e.indNfe() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFCe", String.valueOf(e.indNfce() ? 1 : 0)));
                            cols.add(new ColumnValue("indCTe", String.valueOf(e.indCte() ? 1 : 0)));
                            cols.add(new ColumnValue("indCTeOS", String.valueOf(e.indCteOs() ? 1 : 0)));
                            cols.add(new ColumnValue("indBPe", String.valueOf(e.indBpe() ? 1 : 0)));
                            cols.add(new ColumnValue("indNF3e", String.valueOf(e.indNf3e() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFCom", String.valueOf(e.indNfcom() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFSE", String.valueOf(e.indNfse() ? 1 : 0)));
                            cols.add(new ColumnValue("indBPeTM", String.valueOf(e.indBpeTm() ? 1 : 0)));
                            cols.add(new ColumnValue("indBPeTA", String.valueOf(e.indBpeTa() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFAg", String.valueOf(e.indNfag() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFSVIA", String.valueOf(e.indNfsvia() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFABI", String.valueOf(e.indNfabi() ? 1 : 0)));
                            cols.add(new ColumnValue("indNFGas", String.valueOf(e.indNfgas() ? 1 : 0)));
                            cols.add(new ColumnValue("indDERE", String.valueOf(e.indDere() ? 1 : 0)));
                            // Table names are passed as plain strings, so each must match the name
                            // given to countRows in its gate exactly, or the table would be
                            // imported again on every call.
                            db.insertGetSequence(cols, "TaxClassification", false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Reached by failures outside the per-row catches: opening a file, the database count,
            // or an insert. The tables before the failing one keep their rows, and the ones after
            // it wait for the next call.
            ex.printStackTrace();
        } finally {
            // Runs after a normal finish and after the catch above alike, so readers opened for
            // earlier tables are closed even when a later table fails.
            for (Closeable c : readers) {
                try {
                    // Closing the CSVReader also closes the InputStreamReader and FileInputStream
                    // it wraps.
                    c.close();
                } catch (Exception e) {
                    // A failure to close one reader is printed, and the loop goes on to close the
                    // rest.
                    e.printStackTrace();
                }
            }
        }
    }
}
