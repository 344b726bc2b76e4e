/*
 * Writes and reads plain-text logs kept in a logs folder next to the app's external files
 * directory, and records user activity rows in the database. Each line writer shows the message
 * through DialogHelper.showMessage, creates the folder on demand and appends a timestamped CRLF
 * line to its own file. Each writer prints I/O errors instead of throwing them. writeCrashLog
 * sends the message to one of those writers and then writes a separate crash file. describeLog and
 * readRecentLines read a named file back for display.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;

import br.com.torvelio.pdvdroid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class LogFiles
{
    /**
     * Passes the text to DialogHelper.showMessage, then appends it to PDVdroidApps.log as "dd/MM/yyyy HH:mm:ss -
     * text" ending in CRLF.
     */
    public static void logApp(Context context, String str)
    {
        try {
            DialogHelper.showMessage("PDVdroidApps", str, 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // getParent() climbs one level, so logs sits beside the files directory; if the folder
            // cannot be made, FileWriter throws IOException and the catch prints it.
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Append mode keeps earlier lines, and try-with-resources closes the writer even when
            // write throws.
            try (FileWriter writer = new FileWriter(new File(directory + "PDVdroidApps.log"), true)) {
                writer.write(dateFormat.format(new Date()) + " - " + str + "\r\n" );
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Truncates an existing log to zero length by opening it in overwrite mode and closing it; a
     * missing file stays missing rather than being created empty.
     */
    public static void clearLog(Context context, String file)
    {
        String path = context.getExternalFilesDir("/").getParent() + "/logs/" + file;
        File f = new File(path);
        if (!f.exists())
        {
            return;
        }

        FileWriter writer;
        try {
            writer = new FileWriter(f, false);
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The line log is written before the crash file, so the message is recorded even if the crash
     * file cannot be written.
     */
    public static void writeCrashLog(Context context, String location, String message, StackTraceElement[] stackTraceElements)
    {
        if (location.equals("HardwareService"))
        {
            logService(context, message);
        }
        else if (location.equals("Sync"))
        {
            logSync(context, message);
        }
        else {
            writeLog(context, location, message);
        }

        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Removing slashes, the space and colons gives PDVdroid-crashlog-ddMMyyyyHHmmss.log,
            // so crashes within the same second append to one file.
            String fileName = String.format("%s-%s.log", "PDVdroid-crashlog",dateFormat.format(new Date())
                    .replace("/", "").replace("-", "")
                    .replace(" ", "").replace(":", ""));
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists())
            {
                dir.mkdir();
            }
            try (FileWriter writer = new FileWriter(new File(directory + fileName), true)) {

                // The writer is already open here, so a failed package lookup leaves an empty
                // crash file and is caught by the Exception handler below.
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                StringBuilder stackTrace = new StringBuilder();
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    // Each frame gets its own CRLF line; an empty array leaves the Stacktrace
                    // header with nothing after it.
                    stackTrace.append(stackTraceElement).append("\r\n");
                }
                writer.write(String.format("Version: %s\r\nLocation: %s\r\nMessage: %s\r\nStacktrace: %s",
                        version, location, message, stackTrace.toString()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeXmlLog(Context context, String str)
    {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Unlike the line logs, this writer adds no timestamp prefix and shows no message. The
            // file is named per second as PDVdroid.xml-ddMMyyyyHHmmss.log, so writes in the same
            // second share it.
            String fileName = String.format("%s-%s.log", "PDVdroid.xml", dateFormat.format(new Date())
                    .replace("/", "").replace("-", "")
                    .replace(" ", "").replace(":", ""));
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File outputFile = new File(directory + fileName);
            try (FileWriter writer = new FileWriter(outputFile, true)) {
                writer.write(str + "\r\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Formats the named log's size and line count through the stLines resource, and returns ""
     * when the file is missing or cannot be read.
     */
    public static String describeLog(Context context, String file)
    {
        String path = context.getExternalFilesDir("/").getParent() + "/logs/" + file;
        File f = new File(path);
        if (!f.exists())
        {
            return "";
        }

        long size = f.length();
        String sizeText;

        // Units are binary, so 500 bytes gives "500 B", 1536 gives "1.5 KB" and 3145728 gives "3.0
        // MB"; %.1f follows the default locale, so the decimal mark may be a comma.
        if (size >= 1024 * 1024)
        {
            sizeText = String.format("%.1f MB", size / (1024.0 * 1024.0));
        }
        else if (size >= 1024)
        {
            sizeText = String.format("%.1f KB", size / 1024.0);
        }
        else
        {
            sizeText = size + " B";
        }

        int lineCount = 0;
        // Counting needs a full read, and a last line without a trailing break still counts.
        try (BufferedReader br = new BufferedReader(new FileReader(f)))
        {
            while (br.readLine() != null)
            {
                lineCount++;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }

        return String.format(context.getString(R.string.stLines), sizeText, lineCount);
    }

    /**
     * Writes "tag: message" lines to PDVdroid.log; writeCrashLog uses this method for every
     * location other than HardwareService and Sync.
     */
    public static void writeLog(Context context, String tag, String message)
    {
        try {
            DialogHelper.showMessage(tag, message, 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (FileWriter writer = new FileWriter(new File(directory + "PDVdroid.log"), true)) {
                writer.write(dateFormat.format(new Date()) + " - " + tag + ": " + message + "\r\n" );
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs the activity against the first Users row whose Email or Name equals user; when no row
     * matches, nothing is written.
     */
    public static void logUserActivity(Context context, String user, String activity, int type, int id)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // Quotes are doubled so the value cannot break out of the SQL literal
        String escapedUser = user == null ? null : user.replace("'", "''");
        // A null user is formatted as the word null, so it matches only rows holding that text.
        String where = String.format("WHERE %s = '%s' OR %s = '%s'", "Email", escapedUser, "Name", escapedUser);
        ArrayList<ContentValues> rows = databaseHelper.queryRows("Users", where);
        if (rows.size() > 0) {
            ContentValues userRow = rows.get(0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> columns = new ArrayList<>();
            columns.add(new ColumnValue("IdUser", String.valueOf(userRow.getAsInteger("IdUser"))));
            columns.add(new ColumnValue("Date", dateFormat.format(new Date())));
            columns.add(new ColumnValue("Activity", String.valueOf(activity)));
            columns.add(new ColumnValue("Type", String.valueOf(type)));
            columns.add(new ColumnValue("System", "1"));
            // IdPage is filled from type as well, so a row's Type and IdPage always match.
            columns.add(new ColumnValue("IdPage", String.valueOf(type)));
            columns.add(new ColumnValue("Id", String.valueOf(id)));
            databaseHelper.insertGetSequence(columns, "UserLogs", true);
        }
    }

    /**
     * Returns the last 100 lines, each ended by a line feed. An empty file gives "", and a missing
     * file or a failed read gives null.
     */
    public static String readRecentLines(Context context, String file)
    {
        String path = context.getExternalFilesDir("/").getParent() + "/logs/" + file;
        File f = new File(path);
        if (!f.exists())
        {
            return null;
        }

        LinkedList<String> linesList = new LinkedList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(f)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                linesList.add(line);
                if (linesList.size() > 100)
                {
                    linesList.removeFirst();
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String l : linesList)
        {
            builder.append(l).append("\n");
        }

        return builder.toString();
    }
    
    /**
     * Same steps as logApp, with the tag and file PDVdroidScreen.
     */
    public static void logScreen(Context context, String str)
    {
        try {
            DialogHelper.showMessage("PDVdroidScreen", str, 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (FileWriter writer = new FileWriter(new File(directory + "PDVdroidScreen.log"), true)) {
                writer.write(dateFormat.format(new Date()) + " - " + str + "\r\n" );
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as logApp for PDVdroidService.log; writeCrashLog sends HardwareService crashes
     * here.
     */
    public static void logService(Context context, String str)
    {
        try {
            DialogHelper.showMessage("PDVdroidService", str, 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (FileWriter writer = new FileWriter(new File(directory + "PDVdroidService.log"), true)) {
                writer.write(dateFormat.format(new Date()) + " - " + str + "\r\n" );
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as logApp for PDVdroidSync.log; writeCrashLog sends Sync crashes here.
     */
    public static void logSync(Context context, String str)
    {
        try {
            DialogHelper.showMessage("PDVdroidSync", str, 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (FileWriter writer = new FileWriter(new File(directory + "PDVdroidSync.log"), true)) {
                writer.write(dateFormat.format(new Date()) + " - " + str + "\r\n" );
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
