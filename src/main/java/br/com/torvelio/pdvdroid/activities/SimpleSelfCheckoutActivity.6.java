package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.sync.ButtonConfig;
import app.sync.Category;
import app.sync.IconFonts;
import app.sync.Limit;
import app.sync.ButtonStyle;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Builds a self-checkout page's button grid from session data. Buttons are packed into rows by
 * style width, and shorter ones are stacked under existing columns. Then the list or product area
 * is sized to the screen height the rows leave free.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    /**
     * Shared by all instances, and must be set before renderSection runs.
     */
    static ReceiptData session;

    private LinearLayout mainLayout;
    private LinearLayout productLayout;
    private LinearLayout editLayout;
    private ListView itemList;
    private g_2 confirmDialog;
    private ArrayList<Category> categories;
    private ArrayList<Limit> optionList;
    /**
     * Value of the category that renderSection matched last.
     */
    private int cartCount;
    /**
     * Sum of the row heights of the last rendered page, in pixels.
     */
    private int contentHeight;

    /**
     * Rebuilds editLayout with the buttons whose window name equals pageName, then schedules the
     * height of itemList or productLayout. Buttons are handled in session order.
     */
    private void renderSection(String pageName) {
        Typeface faRegular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface fonts = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        List<ButtonStyle> buttonStyles;

        // On "MainWindow" the serial replaces the category name as the key. Matching ignores case
        // and the first match wins. With no match, cartCount keeps its previous value.
        String current = session.getCategoryName();

        if (pageName.equals("MainWindow")) {
            current = session.getSerial();
        }

        if ((current != null) && !current.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getName().toUpperCase().equals(current.toUpperCase())) {
                    cartCount = categories.get(i).getValue();
                    break;
                }
            }
        }

        // Rows are rebuilt from scratch on every call.
        editLayout.removeAllViews();

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so width and height are the full screen size.
        display.getRealMetrics(outMetrics);

        int buttonSize = 0;

        float height = (float) outMetrics.heightPixels;
        float width = (float) outMetrics.widthPixels;

        // Sum of the widths of all buttons on this page, used to estimate the number of rows
        for (int i = 0; i < session.getButtons().size(); i++) {
            if (session.getButtons().get(i).getWindowName().equals(pageName)) {
                int styleId = session.getButtons().get(i).getStyleId();

                buttonStyles = session.getCustomer().getButtonStyles();

                for (int t = 0; t < buttonStyles.size(); t++) {
                    if (styleId == buttonStyles.get(t).getId()) {
                        buttonSize += buttonStyles.get(t).getWidth();
                        break;
                    }
                }
            }
        }

        // This is an estimate: ceil(total style width / screen width). Example: widths 300 + 300 +
        // 400 on a 720 px screen give ceil(1.39) = 2. Only this many passes run, so buttons still
        // unplaced after them are not drawn.
        int numberRows = (int) Math.ceil(buttonSize / width);

        // A page with no buttons gives 0. One pass still runs, but it adds no row.
        if (numberRows == 0) {
            numberRows = 1;
        }

        int lastRow = 0;
        int rowHeightThree = 0;
        int rowHeight = 0;

        boolean buttonMatch;

        // column index -> stacked height, row index -> tallest button in the row
        Map<Integer, Integer> columnSize = new HashMap<>();
        Map<Integer, Integer> rowSize = new HashMap<>();

        // Indices into session.getButtons() of buttons already placed.
        ArrayList<Integer> childViews = new ArrayList<>();

        for (int i = 0; i < numberRows; i++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonMatch = false;

            int rowWidth = 0;
            // Column positions restart at 0 on each row.
            int lastColumn = 0;

            for (int lastButton = 0; lastButton < session.getButtons().size(); lastButton++) {
                // childViews holds indices of buttons already placed, so each later row only
                // considers the rest.
                if (!childViews.contains(lastButton)) {
                    // A page button is drawn when it has text, an icon or an image, or when it
                    // lacks a function or a command. Only a button with both a function and a
                    // command and nothing visible is left out.
                    if (session.getButtons().get(lastButton).getWindowName().equals(pageName) && ((session.getButtons().get(lastButton).getFunction() == null) || (session.getButtons().get(lastButton).getCommand() == null) || (session.getButtons().get(lastButton).getText() != null) || (session.getButtons().get(lastButton).getIcon() != null) || (session.getButtons().get(lastButton).getImage() != null))) {
                        int styleId = session.getButtons().get(lastButton).getStyleId();

                        // These defaults hold when the style id is not found. A style's zero text
                        // or icon size and null or empty colours keep them too.
                        String borderColor = "#FFFFFF";
                        int textSize = 16;
                        int buttonWidth = 0;
                        int buttonHeight = 0;
                        int borderWidth = 0;
                        int roundRadius = 0;
                        int iconSize = 16;
                        String textColor = "#FFFFFF";
                        String iconPosition = "";
                        String textPosition = "";

                        buttonStyles = session.getCustomer().getButtonStyles();

                        for (int t = 0; t < buttonStyles.size(); t++) {
                            if (styleId == buttonStyles.get(t).getId()) {
                                if (buttonStyles.get(t).getTextSize() != 0) {
                                    textSize = buttonStyles.get(t).getTextSize();
                                }

                                borderWidth = buttonStyles.get(t).getBorderWidth();
                                buttonWidth = buttonStyles.get(t).getWidth();
                                buttonHeight = buttonStyles.get(t).getHeight();
                                roundRadius = buttonStyles.get(t).getCornerRadius();

                                if ((buttonStyles.get(t).getBorderColor() != null) && !buttonStyles.get(t).getBorderColor().isEmpty()) {
                                    borderColor = buttonStyles.get(t).getBorderColor();
                                }

                                if ((buttonStyles.get(t).getTextColor() != null) && !buttonStyles.get(t).getTextColor().isEmpty()) {
                                    textColor = buttonStyles.get(t).getTextColor();
                                }

                                if (buttonStyles.get(t).getIconSize() != 0) {
                                    iconSize = buttonStyles.get(t).getIconSize();
                                }

                                iconPosition = buttonStyles.get(t).getIconOffset();
                                textPosition = buttonStyles.get(t).getTextOffset();

                                break;
                            }
                        }

                        // A button without an image is a Button. When an icon is set, two text
                        // views are layered over it.
                        if (session.getButtons().get(lastButton).getImage() == null) {
                            TextView label = new TextView(this);
                            TextView symbol = new TextView(this);
                            Button button = new Button(this);
                            String title = null;

                            // Zero elevation and no state list animator keep the pressed button
                            // from rising above the overlay views in its FrameLayout. Their
                            // elevation of 10 keeps them drawn on top.
                            button.setElevation(0);
                            button.setStateListAnimator(null);
                            // Clearing the transformation method turns off the theme's all-caps,
                            // so text shows as configured.
                            button.setTransformationMethod(null);

                            // Lookup tries the regular set, then solid, then fontastic. The
                            // typeface applied last matches the set the glyph came from. When none
                            // has it, the label keeps the fontastic face and a null or empty
                            // title.
                            if (session.getButtons().get(lastButton).getIcon() != null) {
                                title = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", session.getButtons().get(lastButton).getIcon());

                                IconFonts.applyTypeface(label, faRegular);

                                if ((title == null) || title.isEmpty()) {
                                    title = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", session.getButtons().get(lastButton).getIcon());

                                    IconFonts.applyTypeface(label, faSolid);

                                    if ((title == null) || title.isEmpty()) {
                                        title = IconFonts.getIconGlyph("fonts/fontastic.xml", session.getButtons().get(lastButton).getIcon());

                                        IconFonts.applyTypeface(label, fonts);
                                    }
                                }

                                label.setText(title);
                                label.setElevation(10);
                                label.setGravity(Gravity.CENTER);
                                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                                // The offset is "x,y" in pixels, applied as left and top padding.
                                // Anything that does not split into exactly two parts is ignored,
                                // and each part must parse as an integer.
                                if ((iconPosition != null) && !iconPosition.isEmpty()) {
                                    String[] value = iconPosition.split(",");

                                    if (value.length == 2) {
                                        label.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()), 0, 0);
                                    }
                                }

                                // Colour falls back from the button's own text colour to the
                                // style's, then to white. A null or unparseable string throws and
                                // moves on to the next choice.
                                try {
                                    label.setTextColor(Color.parseColor(session.getButtons().get(lastButton).getTextColor()));
                                }
                                catch (Exception error1) {
                                    try {
                                        label.setTextColor(Color.parseColor(textColor));
                                    }
                                    catch (Exception error2) {
                                        label.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                // With an icon set, the text goes to the overlay view rather than
                                // the button itself.
                                if (session.getButtons().get(lastButton).getText() != null) {
                                    symbol.setText(session.getButtons().get(lastButton).getText());
                                    symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    symbol.setElevation(10);
                                    symbol.setGravity(Gravity.CENTER);

                                    if ((textPosition != null) && !textPosition.isEmpty()) {
                                        String[] value = textPosition.split(",");

                                        if (value.length == 2) {
                                            symbol.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()),  0, 0);
                                        }
                                    }

                                    try {
                                        symbol.setTextColor(Color.parseColor(session.getButtons().get(lastButton).getTextColor()));
                                    }
                                    catch (Exception error1) {
                                        try {
                                            symbol.setTextColor(Color.parseColor(textColor));
                                        }
                                        catch (Exception error2) {
                                            symbol.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }
                            else if (session.getButtons().get(lastButton).getText() != null) {
                                button.setText(session.getButtons().get(lastButton).getText());
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                try {
                                    button.setTextColor(Color.parseColor(session.getButtons().get(lastButton).getTextColor()));
                                }
                                catch (Exception error1) {
                                    try {
                                        button.setTextColor(Color.parseColor(textColor));
                                    }
                                    catch (Exception error2) {
                                        button.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            // The plain colour stays when there is no border or radius. If the
                            // colour fails to parse, the background is white.
                            try {
                                button.setBackgroundColor(Color.parseColor(session.getButtons().get(lastButton).getBackgroundColor()));

                                if ((borderWidth > 0) || (roundRadius > 0)) {
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(session.getButtons().get(lastButton).getBackgroundColor()), Color.parseColor(borderColor), borderWidth, roundRadius));
                                }
                            }
                            catch (Exception error1) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            // Height is the style height in pixels. A style id that is not found
                            // leaves it 0.
                            LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

                            // Text longer than 18 characters pulls the button up 8 px.
                            if ((session.getButtons().get(lastButton).getText() != null) && (session.getButtons().get(lastButton).getText().length() > 18)) {
                                props.setMargins(0, -8, 0, 0);
                            }

                            button.setLayoutParams(props);

                            bindButtonAction(pageName, session.getButtons().get(lastButton).getCommand(), button, null);

                            boolean a = false;

                            int columnHeight;

                            // Try to stack the button under an existing column that still has room
                            for (int k = 0; k < editLayout.getChildCount(); k++) {
                                try {
                                    LinearLayout layoutRow = (LinearLayout) editLayout.getChildAt(k);

                                    // rowSize is keyed by row index, so the k-th row in editLayout
                                    // is read as row k. A missing entry unboxes null and throws,
                                    // and the catch below ends the search.
                                    rowHeight = rowSize.get(k);

                                    for (int j = 0; j < layoutRow.getChildCount(); j++) {
                                        LinearLayout layoutColumn = (LinearLayout) layoutRow.getChildAt(j);

                                        if (layoutColumn != null) {
                                            // columnSize is keyed by column position and is not
                                            // reset between rows, so it holds the stacked height
                                            // of that position across all rows built so far.
                                            columnHeight = columnSize.get(j);
                                            rowHeightThree = 0;

                                            for (int t = 0; t < columnSize.size(); t++) {
                                                if (columnSize.get(t) > rowHeightThree) {
                                                    rowHeightThree = columnSize.get(t);
                                                }
                                            }

                                            // A button is stacked only if it is strictly shorter
                                            // than the tallest button of row k and the column,
                                            // once extended, is no taller than the tallest column
                                            // so far. Example: row height 200 and columns of 100
                                            // and 200. A 100 px button fits under the first
                                            // column, since 100 + 100 <= 200.
                                            if ((buttonHeight < rowHeight) && ((columnHeight + buttonHeight) <= rowHeightThree)) {
                                                if (session.getButtons().get(lastButton).getIcon() != null) {
                                                    FrameLayout frameLayout = new FrameLayout(this);
                                                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                                    // A view can have only one parent, and addView
                                                    // throws while it is still attached. A button placed
                                                    // by an earlier match in this search is detached
                                                    // first.
                                                    if (button.getParent() != null) {
                                                        ((ViewGroup) button.getParent()).removeView(button);
                                                    }

                                                    frameLayout.addView(button);

                                                    if (label.getParent() != null) {
                                                        ((ViewGroup) label.getParent()).removeView(label);
                                                    }

                                                    frameLayout.addView(label);

                                                    if (symbol.getParent() != null) {
                                                        ((ViewGroup) symbol.getParent()).removeView(symbol);
                                                    }

                                                    frameLayout.addView(symbol);

                                                    layoutColumn.addView(frameLayout);
                                                }
                                                else {
                                                    if (button.getParent() != null) {
                                                        ((ViewGroup) button.getParent()).removeView(button);
                                                    }

                                                    layoutColumn.addView(button);
                                                }

                                                // The search does not stop at a match, so when
                                                // several columns qualify the button ends up in the
                                                // last one.
                                                a = true;

                                                childViews.add(lastButton);
                                            }
                                        }
                                    }
                                }
                                catch (Exception error) {
                                    error.printStackTrace();
                                    break;
                                }
                            }

                            int newRowWidth = rowWidth + buttonWidth;

                            // Row is full: the remaining buttons go to the next row
                            if (newRowWidth > width) {
                                break;
                            }

                            if (!a) {
                                LinearLayout layoutColumn = new LinearLayout(this);
                                // Zero width with weight 1 splits the row evenly among its
                                // columns, so a style's width only decides how many buttons fit in
                                // a row, not how wide each one is drawn.
                                layoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                layoutColumn.setOrientation(LinearLayout.VERTICAL);

                                // The index is marked placed before the views are attached.
                                childViews.add(lastButton);

                                if (session.getButtons().get(lastButton).getIcon() != null) {
                                    FrameLayout frameLayout = new FrameLayout(this);
                                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                    if (button.getParent() != null) {
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }

                                    frameLayout.addView(button);

                                    if (label.getParent() != null) {
                                        ((ViewGroup) label.getParent()).removeView(label);
                                    }

                                    frameLayout.addView(label);

                                    if (symbol.getParent() != null) {
                                        ((ViewGroup) symbol.getParent()).removeView(symbol);
                                    }

                                    frameLayout.addView(symbol);

                                    layoutColumn.addView(frameLayout);
                                }
                                else {
                                    if (button.getParent() != null) {
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }

                                    layoutColumn.addView(button);
                                }

                                rowLayout.addView(layoutColumn);

                                // Heights add up per column position, while rowSize keeps the
                                // tallest button of the row.
                                if (columnSize.get(lastColumn) != null) {
                                    columnSize.put(lastColumn, columnSize.get(lastColumn) + buttonHeight);
                                }
                                else {
                                    columnSize.put(lastColumn, buttonHeight);
                                }

                                if (rowSize.get(lastRow) != null) {
                                    if (buttonHeight > rowSize.get(lastRow)) {
                                        rowSize.put(lastRow, buttonHeight);
                                    }
                                }
                                else {
                                    rowSize.put(lastRow, buttonHeight);
                                }

                                lastColumn++;

                                rowWidth = newRowWidth;
                                buttonMatch = true;
                            }

                            // This skips the image branch below, which is reached only by buttons
                            // that have an image.
                            continue;
                        }

                        TextView label = new TextView(this);

                        final ImageButton imageView = new ImageButton(this);

                        // Images are PNG files under custom/ in the app's external files
                        // directory, named by the button's image field. A missing file leaves the
                        // button with only its background.
                        String imageUrl = getExternalFilesDir(null) + String.format("/custom/%s.png", session.getButtons().get(lastButton).getImage());

                        File file = new File(imageUrl);

                        if (file.exists()) {
                            Bitmap localImage = BitmapFactory.decodeFile(file.getAbsolutePath());

                            Drawable loadImage = new BitmapDrawable(getResources(), localImage);

                            imageView.setImageDrawable(loadImage);
                        }

                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setAdjustViewBounds(true);

                        if (session.getButtons().get(lastButton).getText() != null) {
                            label.setText(session.getButtons().get(lastButton).getText());
                            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            label.setElevation(10);
                            label.setGravity(Gravity.CENTER);

                            if ((textPosition != null) && !textPosition.isEmpty()) {
                                String[] value = textPosition.split(",");

                                if (value.length == 2) {
                                    label.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()), 0, 0);
                                }
                            }

                            try {
                                label.setTextColor(Color.parseColor(session.getButtons().get(lastButton).getTextColor()));
                            }
                            catch (Exception error1) {
                                try {
                                    label.setTextColor(Color.parseColor(textColor));
                                }
                                catch (Exception error2) {
                                    label.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            imageView.setBackgroundColor(Color.parseColor(session.getButtons().get(lastButton).getBackgroundColor()));

                            if ((borderWidth > 0) || (roundRadius > 0)) {
                                imageView.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(session.getButtons().get(lastButton).getBackgroundColor()), Color.parseColor(borderColor), borderWidth, roundRadius));
                            }
                        }
                        catch (Exception error1) {
                            imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

                        if ((session.getButtons().get(lastButton).getText() != null) && (session.getButtons().get(lastButton).getText().length() > 18)) {
                            props.setMargins(0, -8, 0, 0);
                        }

                        imageView.setLayoutParams(props);

                        bindImageButtonAction(pageName, session.getButtons().get(lastButton).getCommand(), imageView, null);

                        int columnHeight;
                        boolean a = false;

                        // Try to stack the image button under an existing column that still has room
                        for (int k = 0; k < editLayout.getChildCount(); k++) {
                            try {
                                LinearLayout layoutRow = (LinearLayout) editLayout.getChildAt(k);

                                rowHeight = rowSize.get(k);

                                for (int j = 0; j < layoutRow.getChildCount(); j++) {
                                    LinearLayout layoutColumn = (LinearLayout) layoutRow.getChildAt(j);

                                    if (layoutColumn != null) {
                                        columnHeight = columnSize.get(j);
                                        rowHeightThree = 0;

                                        for (int t = 0; t < columnSize.size(); t++) {
                                            if (columnSize.get(t) > rowHeightThree) {
                                                rowHeightThree = columnSize.get(t);
                                            }
                                        }

                                        if ((buttonHeight < rowHeight) && ((columnHeight + buttonHeight) <= rowHeightThree)) {
                                            if (session.getButtons().get(lastButton).getIcon() != null) {
                                                FrameLayout frameLayout = new FrameLayout(this);
                                                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                                if (imageView.getParent() != null) {
                                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                                }

                                                frameLayout.addView(imageView);

                                                if (label.getParent() != null) {
                                                    ((ViewGroup) label.getParent()).removeView(label);
                                                }

                                                frameLayout.addView(label);

                                                layoutColumn.addView(frameLayout);
                                            }
                                            else {
                                                if (imageView.getParent() != null) {
                                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                                }

                                                layoutColumn.addView(imageView);
                                            }

                                            a = true;

                                            childViews.add(lastButton);
                                        }
                                    }
                                }
                            }
                            catch (Exception error) {
                                error.printStackTrace();
                                break;
                            }
                        }

                        int newRowWidth = rowWidth + buttonWidth;

                        // Row is full: the remaining buttons go to the next row
                        if (newRowWidth > width) {
                            break;
                        }

                        if (!a) {
                            LinearLayout layoutColumn = new LinearLayout(this);
                            layoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            layoutColumn.setOrientation(LinearLayout.VERTICAL);

                            childViews.add(lastButton);

                            if (session.getButtons().get(lastButton).getIcon() != null) {
                                FrameLayout frameLayout = new FrameLayout(this);
                                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                if (imageView.getParent() != null) {
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                }

                                frameLayout.addView(imageView);

                                if (label.getParent() != null) {
                                    ((ViewGroup) label.getParent()).removeView(label);
                                }

                                frameLayout.addView(label);
                                layoutColumn.addView(frameLayout);
                            }
                            else {
                                if (imageView.getParent() != null) {
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                }

                                layoutColumn.addView(imageView);
                            }

                            rowLayout.addView(layoutColumn);

                            if (columnSize.get(lastColumn) != null) {
                                columnSize.put(lastColumn, columnSize.get(lastColumn) + buttonHeight);
                            }
                            else {
                                columnSize.put(lastColumn, buttonHeight);
                            }

                            if (rowSize.get(lastRow) != null) {
                                if (buttonHeight > rowSize.get(lastRow)) {
                                    rowSize.put(lastRow, buttonHeight);
                                }
                            }
                            else {
                                rowSize.put(lastRow, buttonHeight);
                            }

                            lastColumn++;

                            rowWidth = newRowWidth;
                            buttonMatch = true;
                        }
                    }
                }
            }

            // lastRow counts every pass, including ones that attach no row.
            lastRow++;

            // Only passes that opened a new column attach their row. Stacking does not set
            // buttonMatch.
            if (buttonMatch) {
                editLayout.addView(rowLayout);
            }
        }

        // Full real screen height, captured for the listener.
        int size = (int) height;

        contentHeight = 0;

        // This sums rowSize for keys 0 to size - 1, so it expects row keys without gaps.
        for (int i = 0; i < rowSize.size(); i++) {
            contentHeight += rowSize.get(i);
        }

        final ViewGroup.LayoutParams listLayoutParams = itemList.getLayoutParams();
        final ViewGroup.LayoutParams buttonLayoutParams = productLayout.getLayoutParams();

        // Heights are applied after layout, because mainLayout's measured height is not known
        // until then.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean isMainVisible = mainLayout.getVisibility() == View.VISIBLE;

                // A visible mainLayout that is not yet measured reports 0, so this waits for a
                // later pass. A hidden one is not waited for.
                if (isMainVisible && mainLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                // Removing the listener here makes the sizing run once per listener. Each call to
                // renderSection adds a new one.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int totalHeight;
                int calculatedHeight;

                // Example: a 1920 px screen, mainLayout 600 and rows 800 give the list 520. With
                // mainLayout hidden, productLayout gets 1920 - 800 = 1120.
                if (isMainVisible) {
                    totalHeight = size - mainLayout.getMeasuredHeight();
                    // contentHeight is read when the listener runs, not when it was added.
                    calculatedHeight = totalHeight - SimpleSelfCheckoutActivity.this.contentHeight;
                }
                else {
                    totalHeight = size;
                    calculatedHeight = totalHeight - SimpleSelfCheckoutActivity.this.contentHeight;
                }

                // Content taller than the free space yields 0 rather than a negative height.
                int finalHeight = Math.max(calculatedHeight, 0);

                if (isMainVisible) {
                    // Params are reassigned only on change, since setLayoutParams requests another
                    // layout pass.
                    if (listLayoutParams.height != finalHeight) {
                        listLayoutParams.height = finalHeight;
                        itemList.setLayoutParams(listLayoutParams);
                    }
                }
                else {
                    if (buttonLayoutParams.height != finalHeight) {
                        buttonLayoutParams.height = finalHeight;
                        productLayout.setLayoutParams(buttonLayoutParams);
                    }
                }
            }
        });
    }

}
