/*
 * Static helpers used across the app: reading app and device identity, copying bundled assets into
 * app storage, validating CPF and CNPJ numbers with a modulo-11 check digit, building image data
 * URIs, naming key events, rounding and formatting decimals, and shortening SQLite error text. The
 * only shared state is the two constant weight tables, which computeCheckDigit reads for
 * isValidCpf and isValidCnpj. getAppVersion, copyAssets, getDisplayName and roundHalfUp catch
 * their own exceptions, print the stack trace and fall back to an empty string, the input or a
 * default, so callers get nothing to catch from them.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;

import br.com.torvelio.pdvdroid.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Ten weights, 11 down to 2, one per digit of the longest CPF input (nine base digits plus the
     * first check digit); the first check digit uses the rightmost nine and the second uses all
     * ten.
     */
    private static final int[] CPF_WEIGHTS = { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };
    /**
     * Thirteen weights: the twelve CNPJ base digits use the last twelve (5,4,3,2,9…2) for the
     * first check digit, and base plus that digit use all thirteen for the second.
     */
    private static final int[] CNPJ_WEIGHTS = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

    public static String getOsVersion() {

        return Build.VERSION.RELEASE;
    }

    /**
     * Gives "code / name", e.g. version code 42 and name "1.2" give "42 / 1.2"; if the package
     * lookup fails the result is the empty string, and a null versionName prints as "null".
     */
    public static String getAppVersion(Context context) {

        String s = "";

        try {

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            long version = 0;

            // From API 28 the long version code is read, which also carries the major version in
            // its high 32 bits; older releases only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                version = pi.getLongVersionCode();
            }
            else {

                version = pi.versionCode;
            }

            String versionName = pi.versionName;

            s = String.format("%d / %s", version, versionName);
        }
        catch (PackageManager.NameNotFoundException ex) {

            ex.printStackTrace();
        }

        return s;
    }

    // Modulo 11 check digit over the right-aligned weights
    private static int computeCheckDigit(String value, int[] weights) {

        // Each digit is multiplied by the weight at the same distance from the right end of the
        // table, so a shorter input uses the tail of the weights; the value must be all digits and
        // no longer than the table, or parseInt or the array index fails. For CPF base
        // "111444777": 1·10+1·9+1·8+4·7+4·6+4·5+7·4+7·3+7·2 = 162.
        int result = 0;
        int checkDigit;

        for (int i = value.length() - 1; i >= 0; i--) {

            result += Integer.parseInt(value.substring(i, i + 1)) * weights[weights.length - value.length() + i];
        }

        // 162 % 11 = 8, so the digit is 11 − 8 = 3; rerunning over "1114447773" gives 204 % 11 = 6
        // and digit 5, so "11144477735" checks out.
        checkDigit = 11 - result % 11;

        // Remainders 0 and 1 give 11 and 10, which are not single digits, so both become 0.
        if (checkDigit > 9) {

            checkDigit = 0;
        }

        return checkDigit;
    }

    /**
     * Null and empty come back as passed; only the first character is upper-cased.
     */
    private static String capitalize(String value) {

        if (value == null || value.isEmpty()) {

            return value;
        }

        char first = value.charAt(0);

        return Character.toUpperCase(first) + value.substring(1);
    }

    /**
     * Copies each file listed directly under an asset folder into the same relative folder under
     * the app's external files directory. If listing fails nothing is copied; an error on one file
     * is printed and the loop goes on to the next.
     */
    public static void copyAssets(Context context, String path) {

        AssetManager assetManager = context.getAssets();
        String[] files = null;

        try {

            files = assetManager.list(path);
        }
        catch (IOException ex) {

            ex.printStackTrace();
        }

        if (files != null) {

            for (String filename : files) {

                InputStream in = null;
                OutputStream out = null;

                try {

                    String source = path + "/" + filename;

                    in = assetManager.open(source);

                    File pathDir = new File(context.getExternalFilesDir(null), path);

                    if (!pathDir.exists()) {

                        // mkdir creates only the last level, so with a nested path whose parents
                        // are missing the output stream cannot be opened and that file is skipped
                        // through the catch.
                        pathDir.mkdir();
                    }

                    String destination = path + "/" + filename;

                    File outFile = new File(context.getExternalFilesDir(null), destination);

                    // in.available() stands in for the asset's length here; a copy of equal length
                    // counts as done, so an asset changed without changing size is not copied
                    // again.
                    if (!outFile.exists() || in.available() != outFile.length()) {

                        out = new FileOutputStream(outFile);

                        DialogHelper.showMessage("copyAssets", String.format("Copying %s to %s.", filename, outFile.getAbsolutePath()), 0);

                        copyStream(in, out);
                    }
                }
                catch (IOException ex) {

                    ex.printStackTrace();
                }
                finally {

                    // Each stream is closed in its own try so a failure closing the input still
                    // lets the output close.
                    if (in != null) {

                        try {

                            in.close();
                        }
                        catch (IOException e) {

                            // NOOP
                        }
                    }

                    if (out != null) {

                        try {

                            out.close();
                        }
                        catch (IOException e) {

                            // NOOP
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves data in 1 KB chunks until read returns -1; flushing and closing are left to the
     * caller.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {

            out.write(buffer, 0, read);
        }
    }

    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;

        if (manufacturer == null) {

            manufacturer = "";
        }

        String model = Build.MODEL;

        if (model == null) {

            model = "";
        }

        // When the model already begins with the manufacturer, ignoring case, only the model is
        // used: manufacturer "maker" with model "Maker X1" gives "Maker X1", with model "X1" gives
        // "Maker X1". An empty manufacturer matches every model.
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {

            return capitalize(model);
        }
        else {

            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Reads DISPLAY_NAME only for content URIs; for other schemes, a failed query, no rows, a
     * missing column or a null value it falls back to the last path segment, which can itself be
     * null.
     */
    public static String getDisplayName(Context context, Uri uri) {

        String s = null;

        if (uri.getScheme().equals("content")) {

            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {

                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    if (nameIndex >= 0) {

                        s = cursor.getString(nameIndex);
                    }
                }
            }
            catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        if (s == null) {

            s = uri.getLastPathSegment();
        }

        return s;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // A network that is still connecting already counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static boolean isValidCnpj(String value) {

        boolean flag = false;

        // Only 14 plain digits pass, so text with dots, slash or dash returns false; both check
        // digits are rebuilt from the first twelve and the whole string must match, e.g.
        // "112223330001" gives 8 then 1, so "11222333000181" is valid.
        if (value != null && value.length() == 14 && value.matches("[0-9]+")) {

            int a = computeCheckDigit(value.substring(0, 12), CNPJ_WEIGHTS);
            int b = computeCheckDigit(value.substring(0, 12) + a, CNPJ_WEIGHTS);

            String s = value.substring(0, 12) + Integer.toString(a) + Integer.toString(b);

            flag = value.equals(s);
        }

        return flag;
    }

    public static boolean isValidCpf(String value) {

        boolean flag = false;

        // Same scheme for CPF: 11 plain digits, with both check digits rebuilt from the first
        // nine.
        if (value != null && value.length() == 11 && value.matches("[0-9]+")) {

            int a = computeCheckDigit(value.substring(0, 9), CPF_WEIGHTS);
            int b = computeCheckDigit(value.substring(0, 9) + a, CPF_WEIGHTS);

            String s = value.substring(0, 9) + Integer.toString(a) + Integer.toString(b);

            flag = value.equals(s);
        }

        return flag;
    }

    public static String encodeImageToDataUri(Context context, byte[] array) {

        // NO_WRAP keeps the Base64 text free of line breaks inside the URI.
        int flags = android.util.Base64.NO_WRAP;

        // A null or empty array is replaced by the no_image drawable encoded as PNG; the prefix
        // always names PNG and supplied bytes are encoded as they are.
        if (array == null || array.length <= 0) {

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            array = baos.toByteArray();
        }

        return String.format("data:image/png;base64,%s", Base64.encodeToString(array, flags));
    }

    public static String padLeft(String stringToPad, int size) {

        // Right-aligns in a field of size characters and turns every space into '0': padLeft("42",
        // 5) gives "   42", then "00042". A value at least size long is unchanged; spaces inside
        // it also become '0'.
        return String.format("%1$" + size + "s", stringToPad).replace(' ', '0');
    }

    public static String keyEventToName(KeyEvent event) {

        String name = "";

        if (event != null) {

            int keyCode = event.getKeyCode();

            // Several codes share a name: 67 and 112 both give "DEL", 3 and 122 give "HOME", and
            // 66, 160 and 23 give "ENTER".
            switch (keyCode) {

                case 3:

                    name = "HOME";
                    break;

                case 57:
                case 58:

                    name = "ALT";
                    break;

                case 59:
                case 60:

                    name = "SHIFT";
                    break;

                case 61:

                    name = "TAB";
                    break;

                case 62:

                    name = "SPACE";
                    break;

                case 67:

                    name = "DEL";
                    break;

                case 92:

                    name = "PAGE_UP";
                    break;

                case 93:

                    name = "PAGE_DOWN";
                    break;

                case 66:
                case 160:
                case 23:

                    name = "ENTER";
                    break;

                case 112:

                    name = "DEL";
                    break;

                case 113:
                case 114:

                    name = "CTRL";
                    break;

                case 122:

                    name = "HOME";
                    break;

                case 123:

                    name = "END";
                    break;

                case 124:

                    name = "INSERT";
                    break;

                case 131:

                    name = "F1";
                    break;

                case 132:

                    name = "F2";
                    break;

                case 133:

                    name = "F3";
                    break;

                case 134:

                    name = "F4";
                    break;

                case 135:

                    name = "F5";
                    break;

                case 136:

                    name = "F6";
                    break;

                case 137:

                    name = "F7";
                    break;

                case 138:

                    name = "F8";
                    break;

                case 139:

                    name = "F9";
                    break;

                case 140:

                    name = "F10";
                    break;

                case 141:

                    name = "F11";
                    break;

                case 142:

                    name = "F12";
                    break;

                default:

                    // getUnicodeChar applies the event's meta state; a key with no character
                    // returns 0, giving a one-character string holding the NUL character rather
                    // than an empty one.
                    int unicode = event.getUnicodeChar();

                    name = String.valueOf((char) unicode);

                    break;
            }
        }

        return name;
    }

    /**
     * Ties round away from zero, so -1.25 at one place gives -1.3; negative places return the
     * value unchanged.
     */
    public static double roundHalfUp(double value, int places) {

        if (places < 0) {

            return value;
        }
        else {

            try {

                // Double.toString yields the shortest decimal text, so 2.675 rounds to 2.68; the
                // double's exact binary value, 2.67499999…, would round to 2.67.
                BigDecimal bd = new BigDecimal(Double.toString(value));

                bd = bd.setScale(places, RoundingMode.HALF_UP);

                return bd.doubleValue();
            }
            catch (Exception ex) {

                // NaN and infinities have no BigDecimal form; the NumberFormatException lands here
                // and the input is returned.
                ex.printStackTrace();
            }
        }

        return value;
    }

    public static String formatDecimal(double value, int precision) {

        // The default locale may write a decimal comma; %f adds no grouping, so the only comma is
        // the decimal one, and 1.5 at precision 2 ends as "1.50" either way.
        return String.format("%." + precision + "f", value).replace(",", ".");
    }

    public static String simplifyDbError(String error) {

        if (error != null && !error.isEmpty() && error.contains("SQLITE_ERROR")) {

            // Takes the text between "named " and " (code ", so "table sale has no column named
            // qty (code 1 SQLITE_ERROR)" becomes "Invalid field qty."; null, empty, other errors
            // and non-matching text are returned unchanged.
            String regex = "(?<=named\\s)[^&]*(?=\\s\\(code\\s)";

            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(error);

            if (matcher.find()) {

                error = String.format("Invalid field %s.", matcher.group());
            }
        }

        return error;
    }
}
