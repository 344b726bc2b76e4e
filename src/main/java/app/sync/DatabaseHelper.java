/*
 * Manages the app's SQLite database as one shared helper object. On construction it makes sure the
 * database file exists: it builds tables from a schema asset, copies a prebuilt database asset
 * over them when one ships, then opens a second handle to the file. Reads go through
 * getReadableDatabase and return rows as ContentValues, with non-blob columns read as strings.
 * Writes go through runWrite, which retries read-only failures by rebuilding the shared helper,
 * and can then adjust a per-table counter in the Checksums table through bumpChecksum. onUpgrade
 * adds the columns a database from an older schema version lacks.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The shared helper that getInstance returns and reopen replaces.
	 */
	private static DatabaseHelper instance;

	/**
	 * Directory holding the database file, ending in a slash so file names can be appended to it;
	 * it is assigned in the constructor, so it is null until the first instance is built.
	 */
	public static String databasePath;

	public static String databaseFileName = "data.db";
	public static String assetFileName = "data";
	public static String schemaFileName = "schema.sql";

	/**
	 * Chunk size in bytes for both asset copy loops.
	 */
	public static Integer bufferSize = 1024;

	private Context context;
	/**
	 * Second connection, opened directly on the file by openDatabase; the query and write methods
	 * here use the helper's own connections instead, and close() shuts both.
	 */
	private SQLiteDatabase database;

	/**
	 * Creates the helper on the first call and returns that same instance afterwards, keeping the
	 * context from that first call until reopen builds a new one.
	 */
	public static DatabaseHelper getInstance(Context context) {

		if (instance == null)
			instance = new DatabaseHelper(context);

		return instance;

	}

	public DatabaseHelper(Context context) {
		// 78 is the schema version; a database stored with a lower version makes SQLiteOpenHelper
		// call onUpgrade with the stored value as oldVersion.
		super(context, databaseFileName, null, 78);
		this.context = context;

		// For example, a files dir of /x/files gives the path /x/databases/.
		databasePath = this.context.getFilesDir().getParent() + "/databases/";
		if (database != null && database.isOpen()) close();


		// ensureDatabase must run before openDatabase, because opening without a create flag needs
		// the file to exist already. An IOException from either step is only logged, and
		// construction continues.
		try {
			ensureDatabase();
			openDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		File databaseDir = new File(databasePath);

		// This branch runs only when the databases folder is still absent after the steps above;
		// it then creates the folder and copies the asset named by assetFileName into it.
		if(!databaseDir.exists() && !databaseDir.isDirectory()) {
			// Folder does not exist, create it
			boolean successfullyCreatedDatabaseFolder ;
			try {
				successfullyCreatedDatabaseFolder = databaseDir.mkdir();

				if(successfullyCreatedDatabaseFolder) {
					copyAssetDatabase();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs each time a helper-managed connection opens; write-ahead logging is switched off
		// before the base class's hook runs.
		db.disableWriteAheadLogging();
		super.onOpen(db);
	}

	/**
	 * Closes the handle from openDatabase as well as the connections the base helper holds.
	 */
	public synchronized void close() {
		if(database != null) {
			database.close();
		}
		super.close();
	}

	/**
	 * Creates every table from the schema asset, which holds one CREATE statement a line.
	 */
	public void onCreate(SQLiteDatabase db) {

		// A line runs only when it begins with uppercase CREATE exactly, so blank lines, comments
		// and lowercase statements are skipped. A read failure becomes an Error, which aborts
		// creation.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(schemaFileName)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("CREATE")) {
					db.execSQL(line);
				}
			}
		} catch (IOException e) {
			throw new Error("Error creating database", e);
		}
	}

	private void openDatabase() {
		// NO_LOCALIZED_COLLATORS skips setting up the locale collator; with no open-mode flag the
		// file is opened read-write and is not created if missing.
		database = SQLiteDatabase.openDatabase(
				databasePath + databaseFileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * Closes the current shared helper and builds a fresh one, which reruns the constructor's
	 * checks and open. getInstance must have run first, because instance is used directly here.
	 */
	public static void reopen(Context context) {

		instance.close();
		instance = new DatabaseHelper(context);

	}

	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each branch below tests oldVersion for equality, so one branch at most runs per upgrade,
		// and each must list on its own every column added between its version and 78. A stored
		// version below 67 matches no branch and leaves the schema unchanged.
		if (newVersion > oldVersion) {

			// SQLite rejects ADD COLUMN for a column that already exists, so a branch may add only
			// the columns missing at its version.
			if (oldVersion == 67) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterPrinterWidth INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterPrinterLeft INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterFontSize INTEGER DEFAULT 0;");

				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN PrinterWidth INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN PrinterLeft INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN FontSize INTEGER DEFAULT 0;");

				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterPrinterRight INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN PrinterRight INTEGER DEFAULT 0;");

				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonProductColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonOrderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 68) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterPrinterRight INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN PrinterRight INTEGER DEFAULT 0;");

				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonProductColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonOrderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 69) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN POSPrinterPrinterRight INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsProductPrinters ADD COLUMN PrinterRight INTEGER DEFAULT 0;");

				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonProductColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonOrderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 70) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonProductColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonOrderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 71) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonProductColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN ButtonOrderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 72) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");

				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 73) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");

				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN MainWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN OrdersWindowColor TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowColor TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");

			}

			if (oldVersion == 74) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE SettingsLayout ADD COLUMN DialogHeaderFontSize INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE SettingsDialogs ADD COLUMN HeaderText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowText TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");
			}

			if (oldVersion == 75) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Settings ADD COLUMN ProductWindowImage TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");
			}

			if (oldVersion == 76) {
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN BaseGroup TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN MACAddress TEXT;");
				db.execSQL("ALTER TABLE SyncSettings ADD COLUMN DeviceName TEXT;");
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");
			}

			// Example: a database at version 75 runs only the 75 branch, which adds
			// ProductWindowImage, the SyncSettings columns and LastUpdate.
			if (oldVersion == 77) {
				// Version 77 lacks only Products.LastUpdate; existing rows get 0 from the default.
				db.execSQL("ALTER TABLE Products ADD COLUMN LastUpdate NUMERIC DEFAULT 0;");
			}
		}
	}

	/**
	 * Checks only that a file is present at databasePath plus databaseFileName, not that it holds
	 * a valid database; any exception is logged and reported as false.
	 */
	private boolean databaseFileExists() {

		boolean checkDB = false;

		try {

			String myPath = databasePath + databaseFileName;
			File file = new File(myPath);
			checkDB = file.exists();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return checkDB;

	}

	/**
	 * Copies the asset named assetFileName byte for byte into databasePath under the same name;
	 * the loop stops when read returns 0 or -1.
	 */
	private void copyAssetDatabase() throws IOException {

		byte[] buffer = new byte[bufferSize];
		int length;

		OutputStream myOutput = new FileOutputStream(databasePath
				+ assetFileName);
		InputStream myInput = this.context.getAssets().open(
				assetFileName);

		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.close();
		myOutput.flush();
		myInput.close();

	}

	/**
	 * Overwrites the database file with the asset named databaseFileName. The asset is opened
	 * before the output file, so a missing asset throws before anything is written.
	 */
	private void copyDatabaseFromAssets() throws IOException {

		InputStream myInput = this.context.getAssets().open(
				databaseFileName);
		String outFileName = databasePath + databaseFileName;
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[bufferSize];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	private void ensureDatabase() throws IOException {

		boolean dbExist = databaseFileExists();

		if (!dbExist) {

			// By calling this method, a new empty database
			// will be created into the default system path
			// of your application so we are going to be able
			// to overwrite that database with our database.
			this.getReadableDatabase();
			// Releases the helper's connection to the new file before the copy below overwrites
			// it.
			this.close();

			try {

				copyDatabaseFromAssets();

			} catch (FileNotFoundException e) {

				// No prefilled data.db ships with the app: the database keeps the tables that
				// onCreate made.

			} catch (IOException e) {

				// Any other IO failure during the copy becomes an Error.
				throw new Error("Error copying database");

			}

		}
	}

	/**
	 * whereClause is appended verbatim after the table name, so it must be empty or a whole clause
	 * such as "WHERE Id = 3"; an empty string selects every row. Returns an empty list when
	 * nothing matches.
	 */
	public ArrayList<ContentValues> queryRows(String table, String whereClause) {

		String selectQuery = String.format("SELECT * FROM %s %s", table, whereClause );

		ArrayList<ContentValues> results = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					ContentValues contentValues = new ContentValues();
					for(int i=0; i < cursor.getColumnCount(); i++) {
						// Blob columns keep their bytes; every other type is read with getString,
						// so the integer 3 arrives as "3" and a NULL as a null value.
						if(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
							contentValues.put(cursor.getColumnName(i), cursor.getBlob(i));
						} else {
							contentValues.put(cursor.getColumnName(i), cursor.getString(i));
						}
					}
					results.add(contentValues);

				} while (cursor.moveToNext());
			}

		} finally {

			cursor.close();
		}

		return results;

	}

	/**
	 * Builds the query the same way as queryRows but reads only the first row; returns null when
	 * no row matches.
	 */
	public ContentValues queryFirstRow(String table, String whereClause) {

		String selectQuery = String.format("SELECT * FROM %s %s", table, whereClause);
		ContentValues contentResult = null;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			if (cursor != null) {
				if(cursor.moveToFirst()) {
					contentResult = new ContentValues();
					for(int i=0; i < cursor.getColumnCount(); i++) {
						if(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
							contentResult.put(cursor.getColumnName(i), cursor.getBlob(i));
						} else if(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT){
							Double doubleVariable = cursor.getDouble(i);
							contentResult.put(cursor.getColumnName(i), String.valueOf(doubleVariable));
						} else {
							contentResult.put(cursor.getColumnName(i), cursor.getString(i));
						}
					}
				}
			}

		} finally {

			cursor.close();

		}

		return contentResult;

	}

	/**
	 * Runs the whole SQL text as given and converts its rows the same way as queryRows.
	 */
	public ArrayList<ContentValues> rawQueryRows(String query) {

		ArrayList<ContentValues> results = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					ContentValues contentValues = new ContentValues();
					for(int i=0; i < cursor.getColumnCount(); i++) {
						if(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
							contentValues.put(cursor.getColumnName(i), cursor.getBlob(i));
						} else {
							contentValues.put(cursor.getColumnName(i), cursor.getString(i));
						}
					}
					results.add(contentValues);

				} while (cursor.moveToNext());
			}

		} finally {

			cursor.close();

		}

		return results;

	}

	/**
	 * The count comes from the cursor over a full SELECT rather than from COUNT(*), so every row
	 * is selected in order to count them.
	 */
	public int countRows(String tableName) {

		String countQuery = "SELECT  * FROM " + tableName;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int Size;
		try {
			Size = cursor.getCount();
		} finally {
			cursor.close();
		}

		return Size;

	}

	/**
	 * Reads the AUTOINCREMENT counter that SQLite keeps in SQLITE_SEQUENCE, the largest rowid
	 * handed out for the table. It returns 0 when the table has no entry there.
	 */
	private Integer getSequence(String tableName) {

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT seq from SQLITE_SEQUENCE WHERE name = ?", new String[]{tableName});
		try {
			if(cursor.moveToFirst())
				return cursor.getInt(cursor.getColumnIndex("seq"));

			return 0;
		} finally {
			cursor.close();
		}

	}

	/**
	 * One write step, which runWrite runs against the database it obtains.
	 */
	private interface WriteAction {
		void execute(SQLiteDatabase db);
	}

	// Retries a write, reopening the helper when the database turned read-only
	private void runWrite(WriteAction action) {
		// Attempts 0 to 3 give up to four tries, with a reopen between tries but not after the
		// last. If the fourth try also hits a read-only error, that error reaches the caller.
		// Any other exception reaches the caller at once.
		for (int attempt = 0; attempt <= 3; attempt++) {
			try {
				// The database is fetched inside the loop, so each try after a reopen asks for a
				// writable database again.
				SQLiteDatabase db = getWritableDatabase();
				action.execute(db);
				return;
			} catch (SQLiteReadOnlyDatabaseException e) {
				if (attempt < 3) {
					// reopen closes the current shared helper and builds a new one before the next
					// try.
					DatabaseHelper.reopen(context);
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Updates the rows whose IdField equals Id; when updateChecksum is set, the table's counter in
	 * Checksums rises by one after the write. A later ColumnValue with the same column replaces an
	 * earlier one, because ContentValues keeps one value per key.
	 */
	public void updateById(int Id,ArrayList<ColumnValue> columnList, String tableName, String IdField, boolean updateChecksum) {

		ContentValues contentValues = new ContentValues();
		for(int i=0; i < columnList.size(); i++) {
			contentValues.put(columnList.get(i).getColumn(),
					columnList.get(i).getValue());
		}


		// The lambda captures contentValues, so every retry writes the same values.
		runWrite(db -> updateWhereEquals(tableName, contentValues, IdField, Id, db));

		if (updateChecksum) {
			bumpChecksum(tableName, 1);
		}

	}

	/**
	 * Applies the values to every row of the table.
	 */
	public void updateRows(ArrayList<ColumnValue> columnList, String tableName, boolean updateChecksum) {

		ContentValues contentValues = new ContentValues();
		for(int i=0; i < columnList.size(); i++) {
			contentValues.put(columnList.get(i).getColumn(),
					columnList.get(i).getValue());
		}


		runWrite(db -> updateAllRows(tableName, contentValues, db));

		if (updateChecksum) {
			bumpChecksum(tableName, 1);
		}

	}

	/**
	 * Returns the table's SQLITE_SEQUENCE value, read after the checksum step. For an
	 * AUTOINCREMENT table this is the new row's id, provided nothing else inserts into that table
	 * in between.
	 */
	public int insertGetSequence(ArrayList<ColumnValue> columnList, String tableName, boolean updateChecksum) {

		ContentValues contentValues = new ContentValues();
		for(int i=0; i < columnList.size(); i++) {
			contentValues.put(columnList.get(i).getColumn(),
					columnList.get(i).getValue());
		}


		// insertOrThrow failures such as constraint errors are not read-only errors, so runWrite
		// passes them straight to the caller and the checksum step never runs.
		runWrite(db -> insertRow(tableName, contentValues, db));

		if (updateChecksum) {
			bumpChecksum(tableName, 1);
		}

		return getSequence(tableName);


	}

	public int insertWithBlobs(ArrayList<ColumnValue> columnList, Map<String, byte[]> blobDatas, String tableName, boolean updateChecksum) {

		ContentValues contentValues = new ContentValues();
		for(int i=0; i < columnList.size(); i++) {
			contentValues.put(columnList.get(i).getColumn(),
					columnList.get(i).getValue());
		}

		// Blobs are added after the plain columns, so a blob whose key matches a column replaces
		// that column's value.
		for (Map.Entry<String, byte[]> item: blobDatas.entrySet()) {
			contentValues.put(item.getKey(), item.getValue());
		}

		runWrite(db -> insertRecord(tableName, contentValues, db));


		if (updateChecksum) {
			bumpChecksum(tableName, 1);
		}

		return getSequence(tableName);

	}

	public void vacuum() {

		// VACUUM rebuilds the database file; it runs on the connection from getReadableDatabase,
		// which SQLiteOpenHelper opens writable when it can.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("VACUUM");

	}

	public void deleteRow(int id, String tableName, String IdField, boolean updateChecksum) {

		runWrite(db -> deleteWhereEquals(tableName, IdField, id, db));

		if (updateChecksum) {
			// Deletes pass op 0 and lower the counter, while inserts and updates pass 1 and raise
			// it.
			bumpChecksum(tableName, 0);
		}

	}

	public void clearTable(String tableName, boolean updateChecksum) {

		runWrite(db -> deleteAllRows(tableName, db));

		if (updateChecksum) {
			this.bumpChecksum(tableName, 0);
		}

	}

	private static void updateWhereEquals(String tableName, ContentValues contentValues, String idField, int id, SQLiteDatabase db) {

		// For example, idField IdOrder and id 7 give the clause IdOrder = ? with "7" bound to it.
		db.update(tableName, contentValues, idField + " = ?", new String[]{
				String.valueOf(id)
		});
	}

	private static void updateAllRows(String tableName, ContentValues contentValues, SQLiteDatabase db) {

		// An empty where clause updates every row.
		db.update(tableName, contentValues, "", null);
	}

	private static void insertRow(String tableName, ContentValues contentValues, SQLiteDatabase db) {

		// insertOrThrow throws SQLException instead of returning -1 when the insert fails.
		db.insertOrThrow(tableName, null, contentValues);
	}

	private static void insertRecord(String tableName, ContentValues contentValues, SQLiteDatabase db) {

		db.insertOrThrow(tableName, null, contentValues);
	}

	private static void deleteAllRows(String tableName, SQLiteDatabase db) {

		// A null where clause deletes every row.
		db.delete(tableName, null, new String[]{});
	}

	private static void deleteWhereEquals(String tableName, String idField, int id, SQLiteDatabase db) {

		db.delete(tableName, idField + " = ?", new String[]{
				String.valueOf(id)
		});
	}

	/**
	 * Sorts the column in descending order and takes one row, so the loop runs once at most;
	 * returns "" when the table is empty.
	 */
	public String getMaxValue(String tableName, String columnName) {

		String max="";
		String selectQuery = "SELECT " + columnName + " FROM " + tableName + " ORDER BY " + columnName + " DESC LIMIT 1";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,null);
		try {
			if(cursor.moveToFirst()!=false) {
			do {
				max=cursor.getString(cursor.getColumnIndex(columnName));
			}while (cursor.moveToNext());}
		} finally {
			cursor.close();
		}
		return max;
	}

	// op 0 decrements the table's checksum, any other value increments it
	private void bumpChecksum(String tableName, int op) {

		// For example, tableName Orders gives WHERE TableLabel = 'Orders'; the name is quoted into
		// the SQL text, not bound.
		String sql = String.format("WHERE %s = '%s'", "TableLabel", tableName);
		ArrayList<ContentValues> Result = queryRows("Checksums", sql);
		if (Result.size() > 0) {
			ContentValues contentValues = Result.get(0);
			ArrayList<ColumnValue> columnList = new ArrayList<>();
			int checksum = 0;
			// A missing or NULL Checksum counts as 0, so a decrement from it stores -1.
			if (contentValues.getAsInteger("Checksum") != null)
				checksum = contentValues.getAsInteger("Checksum");
			if (op == 0) {
				columnList.add(new ColumnValue("Checksum", String.valueOf(checksum - 1)));
			} else {
				columnList.add(new ColumnValue("Checksum", String.valueOf(checksum + 1)));
			}
			// Passing false keeps this write to Checksums from bumping a checksum of its own,
			// which would call bumpChecksum again without end.
			updateById(contentValues.getAsInteger("IdChecksum"), columnList, "Checksums", "IdChecksum", false);
		} else {
			ArrayList<ColumnValue> columnList = new ArrayList<>();
			// The first change recorded for a table stores 1 whatever op is, so a delete on a
			// table not yet tracked also starts its counter at 1.
			columnList.add(new ColumnValue("Checksum", String.valueOf(1)));
			columnList.add(new ColumnValue("TableLabel", tableName));
			// The returned sequence is unused here, and false is passed for the same reason as in
			// the update above.
			insertGetSequence(columnList, "Checksums", false);
		}
	}

}
