/*
 * Builds and styles dialog, spinner and toast UI from a ReceiptData configuration. Per-dialog
 * settings are found by scanning getDialogs() for the first entry whose context label equals a
 * given string, falling back to layout-wide values when none fits. Color strings from the
 * configuration are parsed with Color.parseColor and applied to drawables; resource drawables are
 * mutated first so the tint stays on one view's copy. The builder helpers set a dialog's title and
 * return the same AlertDialog.Builder so calls can be chained. Toast helpers catch creation
 * failures and print them instead of throwing.
 */
package app.sync;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.CountDownTimer;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ViewUtils {

    /**
     * Tints the background layers of linearLayout. Layer itBackground gets the layout's dialog
     * color, or colorTransparent when that string is null, empty or fails to parse. Layer itBorder
     * gets the header color only when it parses. The background must be a LayerDrawable holding
     * GradientDrawables with those ids. Any cast or lookup failure reaches the outer catch, which
     * only prints it and leaves the background partly or wholly unchanged.
     */
    public static void applyLayoutColors(Context context, LinearLayout linearLayout, ReceiptData receiptData) {
        try {
            String sBackground = receiptData.getLayout().getDialogColor();
            String sBorder = receiptData.getLayout().getDialogHeaderColor();

            // mutate() gives this view its own drawable state, so the color changes do not reach
            // other views built from the same background resource.
            LayerDrawable layerDrawable = (LayerDrawable) linearLayout.getBackground().mutate();
            GradientDrawable gradientBackground = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itBackground);
            GradientDrawable gradientBorder = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itBorder);
            if (sBackground != null && !sBackground.isEmpty()) {
                try {
                    gradientBackground.setColor(Color.parseColor(sBackground));
                } catch (Exception e) {
                    gradientBackground.setColor(context.getResources().getColor(R.color.colorTransparent));
                }
            } else {
                gradientBackground.setColor(context.getResources().getColor(R.color.colorTransparent));
            }
            // A null or empty header color returns here, after the background color is set,
            // leaving the border color as the resource defines it.
            if (sBorder == null) {
                return;
            }
            if (sBorder.isEmpty()) {
                return;
            }
            try {
                gradientBorder.setColor(Color.parseColor(sBorder));
            } catch (Exception e) {
                // an invalid border color leaves the border unchanged
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Sets a fresh mutated spinner_transparent drawable and strokes its spinner_border layer in
     * the header color. For a StateListDrawable only the drawable of the current state is stroked.
     * With no header color the stock drawable is set. If parsing or a cast fails, the catch
     * replaces the mutated copy with a fresh stock one. If the layer is not found, the unstroked
     * mutated copy stays on the spinner.
     */
    public static void applySpinnerBorder(Context context, Spinner spinner, ReceiptData receiptData) {
        String sBorder = receiptData.getLayout().getDialogHeaderColor();
        if (sBorder != null && !sBorder.isEmpty()) {
            try {
                // The copy is mutated before it is installed, so stroking it changes only this
                // spinner's background.
                Drawable mutable = ContextCompat.getDrawable(context, R.drawable.spinner_transparent).mutate();
                spinner.setBackground(mutable);
                Drawable current = mutable;
                if (mutable instanceof StateListDrawable) {
                    current = ((StateListDrawable) mutable).getCurrent();
                }
                if (current instanceof LayerDrawable) {
                    Drawable drawableByLayerId = ((LayerDrawable) current).findDrawableByLayerId(R.id.spinner_border);
                    // Stroke width is one dp truncated to whole pixels, e.g. density 2.75 gives
                    // 2.75 cast to 2 px.
                    if (drawableByLayerId instanceof GradientDrawable) {
                        ((GradientDrawable) drawableByLayerId).setStroke((int) (1.0f * context.getResources().getDisplayMetrics().density), Color.parseColor(sBorder));
                        return;
                    }
                }
            } catch (Exception e) {
                spinner.setBackground(context.getResources().getDrawable(R.drawable.spinner_transparent));
            }
        } else {
            spinner.setBackground(context.getResources().getDrawable(R.drawable.spinner_transparent));
        }
    }

    /**
     * When no dialog entry carries label str, shows a short toast and writes a "Dialog" log entry
     * with the same text, e.g. "payment not defined." for str "payment".
     */
    private static void warnIfUndefined(Context context, ReceiptData receiptData, String str) {
        if (!hasField(receiptData, str)) {
            String format = String.format("%s not defined.", str);
            showToast(context, format, 0);
            LogFiles.writeLog(context, "Dialog", format);
        }
    }

    /**
     * equals is called on each entry's label, so every label checked before a match must be
     * non-null.
     */
    public static boolean hasField(ReceiptData receiptData, String str) {
        for (int i = 0; i < receiptData.getDialogs().size(); i++) {
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies arrayList into an array, which is empty when the list is null or empty. The adapter's
     * closed view shows one ellipsized line in colorPrimary at textSize sp. Its drop-down rows
     * take their text from the copied array. Because the adapter keeps its own array, later
     * changes to arrayList do not show in the spinner.
     */
    public static ArrayAdapter<String> createSpinnerAdapter(Context context, final int textSize, ArrayList<String> arrayList) {
        int i = 0;
        String[] strArr = new String[(arrayList == null || arrayList.size() <= 0) ? 0 : arrayList.size()];
        if (arrayList != null) {
            while (i < arrayList.size()) {
                strArr[i] = arrayList.get(i);
                i++;
            }
        }
        // The anonymous adapter reads strArr2, the same array handed to the superclass
        // constructor, so closed and drop-down views show the same items.
        final String[] strArr2 = strArr;

        return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, strArr) {
            @Override
            public View getView(int i2, View view, ViewGroup viewGroup) {
                View view2 = super.getView(i2, view, viewGroup);
                TextView textView = (TextView) view2;
                textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so textSize is read as scaled pixels.
                textView.setTextSize(2, (float) textSize);
                // Color 0 is fully transparent and clears the default background of the inflated
                // item.
                view2.setBackgroundColor(0);
                textView.setBackgroundColor(0);
                return view2;
            }

            @Override
            public View getDropDownView(int i2, View view, ViewGroup viewGroup) {
                // A recycled row skips inflation. Text, color and size are set again on each call,
                // so a reused view never keeps another position's text.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, viewGroup, false);
                }
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(strArr2[i2]);
                textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textView.setTextSize(2, (float) textSize);
                return view;
            }
        };
    }

    /**
     * Works like createSpinnerAdapter, except the caller's array is used without a copy and i is
     * the text size in sp. Drop-down rows read strArr2 directly, so changes to its elements by the
     * caller appear there.
     */
    public static ArrayAdapter<String> createStringAdapter(Context context, int i, String[] strArr) {
        final Context context2 = context;
        final int i2 = i;
        final String[] strArr2 = strArr;
        return new ArrayAdapter<String>(context2, android.R.layout.simple_spinner_item, strArr2) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View view2 = super.getView(i, view, viewGroup);
                TextView textView = (TextView) view2;
                textView.setTextColor(context2.getResources().getColor(R.color.colorPrimary));
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextSize(2, (float) i2);
                view2.setBackgroundColor(0);
                textView.setBackgroundColor(0);
                return view2;
            }

            @Override
            public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(context2).inflate(android.R.layout.simple_spinner_item, viewGroup, false);
                }
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(strArr2[i]);
                textView.setTextColor(context2.getResources().getColor(R.color.colorPrimary));
                textView.setTextSize(2, (float) i2);
                return view;
            }
        };
    }

    /**
     * Converts 4 dp to pixels for the current display with the dip unit (1), subtracts it from f
     * and truncates. Example: density 2.0 and f = 100 give 100 − 8 = 92. When f is below 4 dp in
     * pixels, the result is negative.
     */
    public static int dpOffset(Context context, float f) {
        return (int) (f - TypedValue.applyDimension(1, 4.0f, context.getResources().getDisplayMetrics()));
    }

    /**
     * Returns the close timer of the first entry with label str whose timer is positive, in
     * milliseconds, e.g. 15 gives 15000. A matching entry with a timer of 0 or less is skipped and
     * the scan goes on, so a later matching entry can still supply the value.
     */
    public static int getTimeoutMillis(ReceiptData receiptData, String str) {
        int i = 0;
        while (true) {
            if (i >= receiptData.getDialogs().size()) {
                // Without such an entry, the layout's value is taken as seconds, e.g. 30 gives
                // 30000 ms.
                return receiptData.getLayout().getDialogCloseTimer() * 1000;
            }
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str) && receiptData.getDialogs().get(i).getCloseTimer() > 0) {
                return receiptData.getDialogs().get(i).getCloseTimer() * 1000;
            }
            i++;
        }
    }

    /**
     * Uses the first entry with label str and non-empty text. All double quotes are removed and
     * the text is split on '|'; split takes a regex, so the bar is escaped. Example:
     * "\"Cash\"|Card|" gives [Cash, Card], since split drops trailing empty strings. With no such
     * entry, an empty mutable list is returned.
     */
    public static ArrayList<String> getOptionList(ReceiptData receiptData, String str) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < receiptData.getDialogs().size(); i++) {
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str) && receiptData.getDialogs().get(i).getText() != null && !receiptData.getDialogs().get(i).getText().isEmpty()) {
                return new ArrayList<>(Arrays.asList(receiptData.getDialogs().get(i).getText().replace("\"", "").split("\\|")));
            }
        }
        return arrayList;
    }

    /**
     * Returns the icon value of the first entry with label str, or "" when no entry matches.
     */
    public static String getFieldValue(ReceiptData receiptData, String str) {
        for (int i = 0; i < receiptData.getDialogs().size(); i++) {
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                return receiptData.getDialogs().get(i).getIcon();
            }
        }
        return "";
    }

    /**
     * Returns the image value of the first entry with label str, or "" when no entry matches.
     */
    public static String getFieldDefault(ReceiptData receiptData, String str) {
        for (int i = 0; i < receiptData.getDialogs().size(); i++) {
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                return receiptData.getDialogs().get(i).getImage();
            }
        }
        return "";
    }

    /**
     * The first entry with label str and a positive font size supplies the limit. A matching entry
     * with a font size of 0 or less is passed over, and the scan continues before the layout value
     * is tried.
     */
    public static int getMaxLength(ReceiptData receiptData, String str) {
        for (int i = 0; i < receiptData.getDialogs().size(); i++) {
            if (receiptData.getDialogs().get(i).getContextLabel().equals(str) && receiptData.getDialogs().get(i).getFontSize() > 0) {
                return receiptData.getDialogs().get(i).getFontSize();
            }
        }
        int paymentMethods = receiptData.getLayout().getDialogFontSize();
        // A layout value of 0 means "not set" and falls back to a limit of 20.
        return paymentMethods == 0 ? 20 : paymentMethods;
    }

    /**
     * Stacks two full rectangles filled with the same color i, with the top one inset by i2 on
     * every side when i2 is positive. With i2 of 0 or less, no padding or inset is set and both
     * layers cover the whole bounds.
     */
    public static LayerDrawable createColorLayer(int i, int i2) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(i);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setAntiAlias(true);

        ShapeDrawable shapeDrawable2 = new ShapeDrawable(new RectShape());
        shapeDrawable2.getPaint().setColor(i);
        shapeDrawable2.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable2.getPaint().setAntiAlias(true);
        if (i2 > 0) {
            shapeDrawable2.setPadding(i2, i2, i2, i2);
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable, shapeDrawable2});
        if (i2 > 0) {
            // Index 1 is shapeDrawable2, the second layer in the array.
            layerDrawable.setLayerInset(1, i2, i2, i2, i2);
        }
        return layerDrawable;
    }

    // Border layer (color i2, hidden when i3 <= 0) under a fill layer (color i) inset by i3, corners rounded by i4
    public static LayerDrawable createRoundedLayer(int i, int i2, int i3, int i4) {
        // When i4 is positive, each layer gets its own RoundRectShape with radius i4. The eight
        // values are the x and y radius of each of the four corners, and no inner rectangle is cut
        // out.
        Shape rectShape = new RectShape();
        Shape rectShape2 = new RectShape();
        if (i4 > 0) {
            float f = (float) i4;
            Shape roundRectShape = new RoundRectShape(new float[]{f, f, f, f, f, f, f, f}, (RectF) null, (float[]) null);
            rectShape = new RoundRectShape(new float[]{f, f, f, f, f, f, f, f}, (RectF) null, (float[]) null);
            rectShape2 = roundRectShape;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape2);
        shapeDrawable.getPaint().setColor(i2);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setAntiAlias(true);
        // Alpha is set after setColor because setColor also writes the alpha channel. The reverse
        // order would make the border visible again.
        if (i3 <= 0) {
            shapeDrawable.getPaint().setAlpha(0);
        }
        ShapeDrawable shapeDrawable2 = new ShapeDrawable(rectShape);
        shapeDrawable2.getPaint().setColor(i);
        shapeDrawable2.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable2.getPaint().setAntiAlias(true);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable, shapeDrawable2});
        // The fill is drawn i3 pixels in from each edge, so an i3-wide ring of the border color
        // shows around it. Example: i3 = 2 and i4 = 8 give a 2 px ring, with both layers using
        // radius 8.
        if (i3 > 0) {
            layerDrawable.setLayerInset(1, i3, i3, i3, i3);
        }
        return layerDrawable;
    }

    // Names of the entries whose id is not excluded; with z an empty entry is appended
    public static String[] buildFilteredNames(boolean z, ArrayList<PaymentMethod> arrayList, ArrayList<Integer> arrayList2) {
        // The array length is the entry count minus the number of excluded ids, and z adds one
        // trailing slot. Example: 5 methods with 2 excluded and z true give length 4, with names
        // at 0 to 2 and "" at 3. arrayList2 must be non-null whenever arrayList has entries.
        int i;
        if (arrayList == null || arrayList.size() <= 0) {
            i = 0;
        } else {
            i = arrayList.size();
        }
        if (i > 0 && arrayList2.size() > 0) {
            i -= arrayList2.size();
        }
        String[] strArr = new String[i];
        if (z) {
            strArr = new String[(i + 1)];
            strArr[i] = "";
        }
        if (arrayList != null) {
            int i2 = 0;
            for (int i3 = 0; i3 < arrayList.size(); i3++) {
                // Each id is tested with contains, so it is compared by equals against the Integer
                // elements of arrayList2.
                if (!arrayList2.contains(arrayList.get(i3).getId())) {
                    strArr[i2] = arrayList.get(i3).getName();
                    i2++;
                }
            }
        }
        return strArr;
    }

    /**
     * Each key of the template's placeholders map is replaced in turn, in the map's iteration
     * order. A value inserted by one entry can therefore be rewritten by a later entry whose key
     * it contains.
     */
    public static String applyReplacements(String str, ReceiptTemplate receiptTemplate) {
        for (Map.Entry<String, String> entry : receiptTemplate.placeholders.entrySet()) {
            str = str.replace(entry.getKey(), entry.getValue());
        }
        return str;
    }

    /**
     * Same pass as applyReplacements, using the sizePlaceholders map instead.
     */
    public static String applyAltReplacements(String str, ReceiptTemplate receiptTemplate) {
        for (Map.Entry<String, String> entry : receiptTemplate.sizePlaceholders.entrySet()) {
            str = str.replace(entry.getKey(), entry.getValue());
        }
        return str;
    }

    // Dialogs with a timeout must not be dismissed by touching outside
    public static void disableOutsideCancel(androidx.appcompat.app.AppCompatDialog alertDialog, ReceiptData receiptData, String str) {
        // Only the first entry with label str and a positive close timer turns outside-cancel off.
        // When none matches, the dialog's existing setting is left untouched rather than set to
        // true.
        int i = 0;
        while (true) {
            if (i >= receiptData.getDialogs().size()) {
                break;
            } else if (receiptData.getDialogs().get(i).getContextLabel().equals(str) && receiptData.getDialogs().get(i).getCloseTimer() > 0) {
                alertDialog.setCanceledOnTouchOutside(false);
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * Warns first when str has no entry. The title is str2 when non-empty, otherwise the header
     * text of the first entry with label str, otherwise "". Only a non-empty title installs a
     * custom TextView; in every other case the builder comes back unchanged. str2 must be
     * non-null, since isEmpty is called on it.
     */
    public static androidx.appcompat.app.AlertDialog.Builder applyTitle(androidx.appcompat.app.AlertDialog.Builder builder, Context context, ReceiptData receiptData, String str, String str2) {
        warnIfUndefined(context, receiptData, str);
        if (str2.isEmpty()) {
            int i = 0;
            while (true) {
                if (i >= receiptData.getDialogs().size()) {
                    str2 = "";
                    break;
                } else if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                    str2 = receiptData.getDialogs().get(i).getHeaderText();
                    break;
                } else {
                    i++;
                }
            }
        }
        if (str2 != null && !str2.isEmpty()) {
            int taxSettings2 = receiptData.getLayout().getDialogHeaderFontSize();
            String registers = receiptData.getLayout().getDialogHeaderColor();
            TextView textView = new TextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            if (registers != null && !registers.isEmpty()) {
                try {
                    // Any failure here, whether an unparsable color or a drawable of another type,
                    // leads to the catch, which uses the untinted resource instead.
                    Drawable mutate = ContextCompat.getDrawable(context, R.drawable.custom_title_border).mutate();
                    ((GradientDrawable) ((LayerDrawable) mutate).findDrawableByLayerId(R.id.title_background)).setColor(Color.parseColor(registers));
                    textView.setBackground(mutate);
                } catch (Exception e) {
                    textView.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
                }
            } else {
                textView.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
            }
            // The top padding of −5 px pulls the text slightly upward inside the bordered
            // background.
            textView.setPadding(10, -5, 0, 0);
            textView.setTypeface(null, 0);
            textView.setGravity(16);
            // A layout header size of 0 means unset and gives 20 sp.
            float f = taxSettings2 == 0 ? 20 : (float) taxSettings2;
            textView.setTextSize(2, f);
            // The cast binds before the multiplication: the size is converted from sp to pixels,
            // truncated, then doubled. Example: 20 sp at a scale of 1.5 gives 30 px and a height
            // of 60 px.
            textView.setHeight((int) TypedValue.applyDimension(2, f, context.getResources().getDisplayMetrics()) * 2);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setText(str2);
            builder.setCustomTitle(textView);
        }
        return builder;
    }

    /**
     * Sets a plain text title from str2, or from the header text of the first entry with label
     * str. When neither applies, no title is set. Unlike applyTitle, this method gives no warning
     * and installs no custom view.
     */
    public static androidx.appcompat.app.AlertDialog.Builder applyMessage(androidx.appcompat.app.AlertDialog.Builder builder, ReceiptData receiptData, String str, String str2) {
        if (!str2.isEmpty()) {
            builder.setTitle(str2);
        } else {
            int i = 0;
            while (true) {
                if (i >= receiptData.getDialogs().size()) {
                    break;
                } else if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                    builder.setTitle(receiptData.getDialogs().get(i).getHeaderText());
                    break;
                } else {
                    i++;
                }
            }
        }
        return builder;
    }

    /**
     * Builds a row of two TextViews styled like applyTitle's title and installs it as the
     * builder's custom title. The left view holds the label: str2, or the first matching header
     * text, or nothing when no entry matches. The right view shows the amount d, right-aligned,
     * after the product_xml_value_real string.
     */
    public static androidx.appcompat.app.AlertDialog.Builder applyTotalRow(androidx.appcompat.app.AlertDialog.Builder builder, Context context, ReceiptData receiptData, String str, String str2, double d) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
        // The two TextViews share one LayoutParams with weight 1, so they split the row's free
        // width evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        int taxSettings2 = receiptData.getLayout().getDialogHeaderFontSize();
        String registers = receiptData.getLayout().getDialogHeaderColor();
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        if (registers != null && !registers.isEmpty()) {
            try {
                Drawable mutate = ContextCompat.getDrawable(context, R.drawable.custom_title_border).mutate();
                ((GradientDrawable) ((LayerDrawable) mutate).findDrawableByLayerId(R.id.title_background)).setColor(Color.parseColor(registers));
                textView.setBackground(mutate);
            } catch (Exception e) {
                textView.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
            }
        } else {
            textView.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
        }
        textView.setPadding(10, -5, 0, 0);
        textView.setTypeface(null, 0);
        textView.setGravity(16);
        float f = taxSettings2 == 0 ? 20 : (float) taxSettings2;
        textView.setTextSize(2, f);
        textView.setHeight((int) TypedValue.applyDimension(2, f, context.getResources().getDisplayMetrics()) * 2);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (str2.isEmpty()) {
            int i = 0;
            while (true) {
                if (i >= receiptData.getDialogs().size()) {
                    break;
                } else if (receiptData.getDialogs().get(i).getContextLabel().equals(str)) {
                    textView.setText(receiptData.getDialogs().get(i).getHeaderText());
                    break;
                } else {
                    i++;
                }
            }
        } else {
            textView.setText(str2);
        }
        linearLayout.addView(textView);
        TextView textView2 = new TextView(context);
        // The fixed id 4000 lets code holding the dialog find the amount view with findViewById.
        textView2.setId(4000);
        textView2.setLayoutParams(layoutParams);
        textView2.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        if (registers != null && !registers.isEmpty()) {
            try {
                Drawable mutate2 = ContextCompat.getDrawable(context, R.drawable.custom_title_border).mutate();
                ((GradientDrawable) ((LayerDrawable) mutate2).findDrawableByLayerId(R.id.title_background)).setColor(Color.parseColor(registers));
                textView2.setBackground(mutate2);
            } catch (Exception e2) {
                textView2.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
            }
        } else {
            textView2.setBackground(context.getResources().getDrawable(R.drawable.custom_title_border));
        }
        textView2.setPadding(0, -5, 10, 0);
        textView2.setTypeface(null, 0);
        textView2.setGravity(16);
        textView2.setTextSize(2, f);
        textView2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        textView2.setHeight((int) TypedValue.applyDimension(2, f, context.getResources().getDisplayMetrics()) * 2);
        // The format pattern is built at run time: 2 decimal places give "%.2f", so 12.5 becomes
        // "12.50". String.format uses the default locale, so the decimal separator can be a comma.
        textView2.setText(context.getResources().getString(R.string.product_xml_value_real) + String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", d));
        linearLayout.addView(textView2);
        builder.setCustomTitle(linearLayout);
        return builder;
    }

    /**
     * Acts only on a non-null editText other than etTaxNumber, and only when the session's sync
     * settings exist and have type 0. The text is aligned to the end. A DecimalTextWatcher is
     * attached, limited to the value decimal places, or the quantity decimal places when i is 1. A
     * limit of 0 or less attaches no watcher. Each call adds another listener, so calling twice on
     * one field stacks two watchers.
     */
    public static void applyDecimalFormat(Context context, EditText editText, int i) {
        if (editText != null && editText.getId() != R.id.etTaxNumber) {
            Store syncSettings = PosSession.getInstance(context).getSyncSettings();
            if (syncSettings != null && syncSettings.getType() == 0) {
                editText.setGravity(8388613);
                int settingsLimit = PosSession.getInstance(context).getValueDecimalPlaces();
                if (i == 1) {
                    settingsLimit = PosSession.getInstance(context).getQuantityDecimalPlaces();
                }
                if (settingsLimit > 0) {
                    editText.addTextChangedListener(new DecimalTextWatcher(editText, settingsLimit));
                }
            }
        }
    }

    // Shows the toast again every 2 seconds for i seconds, then cancels it
    public static Toast showTimedToast(final Context context, Spanned spanned, int i) {
        try {
            final Toast makeText = Toast.makeText(context.getApplicationContext(), spanned, 1);
            makeText.setGravity(17, 0, 0);
            // The timer runs for i seconds and ticks every 2000 ms. Each tick shows the toast
            // again, so it stays visible beyond its own long duration. onFinish then cancels it;
            // for example, i = 7 runs about 7000 ms.
            CountDownTimer timer = new CountDownTimer(1000L * i, 2000) {
                @Override
                public void onFinish() {
                    makeText.cancel();
                }

                @Override
                public void onTick(long j) {
                    makeText.show();
                }
            };
            // The first show happens before the timer starts, so the toast appears at once.
            makeText.show();
            timer.start();
            // Only the toast is returned, so a caller can cancel it early; the timer keeps calling
            // show until it finishes.
            return makeText;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure returns null, so callers must check the result before using it.
            return null;
        }
    }

    public static void showTimedMessage(final Context context, String str, int i) {
        // Wraps the plain string in a SpannedString so it can go through the same timed-toast
        // path.
        showTimedToast(context, new SpannedString(str), i);
    }

    /**
     * i is passed straight to Toast.makeText as the duration. The toast is centered, and any
     * failure is printed instead of thrown.
     */
    public static void showToast(Context context, String str, int i) {
        try {
            Toast makeText = Toast.makeText(context.getApplicationContext(), str, i);
            makeText.setGravity(17, 0, 0);
            makeText.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
