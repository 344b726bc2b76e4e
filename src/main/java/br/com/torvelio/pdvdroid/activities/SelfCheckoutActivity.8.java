package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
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
import java.util.Map;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.Category;
import app.sync.IconFonts;
import app.sync.PosSession;
import app.sync.SaleItem;
import app.sync.SelfCheckoutConfig;
import app.sync.ViewUtils;

/**
 * Self-checkout screen that builds its button grid from the shared config and sizes the list and
 * detail panels around it.
 */
public class SelfCheckoutActivity extends AppCompatActivity {

    /**
     * Static, so all instances share it. populateWindow reads it without a null check, so it must
     * be set before the window is built.
     */
    static SelfCheckoutConfig config;
    TextView titleView;
    private ListView productList;
    private LinearLayout detailsLayout;
    private LinearLayout categoryContainer;
    private LinearLayout detailsLayout2;
    private LinearLayout productWindowLayout;
    private LinearLayout actionBarLayout;
    private int contentHeight;
    private GridView categoryGrid;
    private boolean hasGroups;
    private ArrayList<Integer> comboIndexes;
    private g_2 passwordDialog;
    private g_2 confirmDialog;
    private ViewGroup.LayoutParams gridLayoutParams;
    private int columnOffset;
    private ArrayList<SaleItem> saleItems;
    private ArrayList<Category> categoryList;
    private int paymentIndex;
    private int currentId;

    long lastTapTime;

    /**
     * Builds the button grid for the given window name (either {@code "MainWindow"}
     * or a category/product window), resolving styles, icons and custom images,
     * and wiring each button to its action.
     *
     * @param windowName the name of the window to populate
     */
    private void populateWindow(String windowName) {
        Typeface regular_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface solid_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface brand_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        // The main window shows the group bar when groups are configured. Other windows use
        // config.getCashierCode() as that test.
        if(windowName.equals("MainWindow")) {
            hasGroups = config.getGroupCount() > 0;
        } else {
            hasGroups = config.getCashierCode() > 0;
        }

        HorizontalScrollView hsvGroups = findViewById(R.id.hsvGroups);
        if(hasGroups) {
            categoryGrid = findViewById(R.id.gvGroups);
            categoryContainer = findViewById(R.id.llGroups);
            gridLayoutParams = categoryContainer.getLayoutParams();

            int groups = config.getCashierCode();
            if(windowName.equals("MainWindow")) {
                groups = config.getGroupCount();
            }

            // The count is passed as the height argument of the scroll view's params, with weight
            // 0.1.
            final int columns = groups;
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columns, 0.1f);
            params.setMargins(2, 2, 2, 2);
            hsvGroups.setLayoutParams(params);
        } else { hsvGroups.setVisibility(View.GONE); }

        if(hasGroups) {
            // Picking a group hides the list and action bar, rebuilds this layout as
            // "ProductWindow" and scrolls the group bar back to the start.
            categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    v.setSelected(true);
                    productList.setVisibility(View.GONE);
                    detailsLayout2.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    actionBarLayout.setVisibility(View.GONE);

                    populateWindow("ProductWindow");
                    productWindowLayout.setVisibility(View.VISIBLE);

                    HorizontalScrollView hsvGroups = findViewById(R.id.hsvGroups);
                    hsvGroups.scrollTo(0, 0);

                    // currentId is only taken from comboIndexes when it has entries. It is set
                    // before refreshGrid, so the refresh sees the picked group.
                    if(comboIndexes.size() > 0) {
                        currentId = comboIndexes.get(position);
                    }

                    PosSession.getInstance(SelfCheckoutActivity.this).initTracker();

                    refreshGrid("ProductWindow");
                }
            });
        }

        String filterX = config.getProductWindowGroup();

        if(windowName.equals("MainWindow")) {
            filterX = config.getSerial();
        }

        // The first category whose name matches the filter, ignoring case, sets paymentIndex. With
        // no filter or no match, paymentIndex keeps its previous value.
        if(filterX != null && !filterX.isEmpty()) {
            for(int l = 0; l < categoryList.size(); l++) {
                if(categoryList.get(l).getName().toUpperCase().equals(filterX.toUpperCase())) {
                    paymentIndex = categoryList.get(l).getId();
                    break;
                }
            }
        }

        columnOffset = 0;

        // The layout is rebuilt from scratch on every call, and the stacking search below walks
        // its children, so only rows from this pass may be considered.
        productWindowLayout.removeAllViews();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        final float screenHeight;
        final float screenWidth;

        // Real metrics include the system bars, so screenHeight is the full panel height.
        display.getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        int t_width = 0;
        int rows = 0;

        for(int r = 0; r < config.getButtons().size(); r++) {
            if(config.getButtons().get(r).getWindow().equals(windowName)) {
                int styleId = config.getButtons().get(r).getStyleId();

                for(int s = 0; s < config.getCustomer().getStyles().size(); s++) {
                    if(styleId == config.getCustomer().getStyles().get(s).getStyleId()) {
                        t_width += config.getCustomer().getStyles().get(s).getWidth();
                        break;
                    }
                }
            }
        }

        // Estimates the row count from the total style width of this window's buttons. t_width is
        // divided as a float. For example, four 300 px buttons on a 1080 px screen give ceil(1200
        // / 1080) = 2 rows. Buttons whose style id matches no style add 0.
        rows = (int) Math.ceil(t_width / screenWidth);

        // 0 when the window has no buttons or all widths are 0. The loop still runs one pass.
        if(rows == 0) {
            rows = 1;
        }

        // column_hh maps a column index to the summed height of the buttons placed in it. row_wh
        // maps a row pass to the height of its tallest button. Column indexes restart at 0 on
        // every row, so column_hh totals are shared by the same column position across rows.
        Map<Integer, Integer> column_hh = new HashMap<>();
        Map<Integer, Integer> row_wh = new HashMap<>();

        // Indexes into config.getButtons() of buttons already placed. Every row pass walks the
        // whole button list, and this keeps a placed button from being placed again.
        ArrayList<Integer> list = new ArrayList<>();

        int row_height = 0;
        for(int row = 0; row < rows; row++) {
            LinearLayout llRow = new LinearLayout(SelfCheckoutActivity.this);
            llRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llRow.setOrientation(LinearLayout.HORIZONTAL);

            int row_width = 0;
            int column = 0;
            boolean rowHasButtons = false;
            for(int cfg = 0; cfg < config.getButtons().size(); cfg++) {
                // Skips buttons that an earlier row pass already placed or stacked.
                if(list.contains(cfg)) {
                    continue;
                }

                ButtonConfig p = config.getButtons().get(cfg);

                if(!p.getWindow().equals(windowName)) {
                    continue;
                }

                // Skips buttons that have a title and an action but nothing to show
                if(p.getTitle() != null && p.getAction() != null && p.getText() == null && p.getIcon() == null && p.getImage() == null) {
                    continue;
                }

                int styleId = p.getStyleId();
                // Defaults used when the button's style id matches no customer style.
                int textSize = 16;
                int borderWidth = 0;
                int columnWidth = 0;
                int columnHeight = 0;
                String defaultTextColor = "#FFFFFF";
                String padding = "";
                String subPadding = "";
                String backgroundColor = "#FFFFFF";
                int iconSize = 16;
                int cornerRadius = 0;

                ArrayList<ButtonStyle> styles = config.getCustomer().getStyles();
                for(int s = 0; s < styles.size(); s++) {
                    if(styleId == styles.get(s).getStyleId()) {
                        // A style text size of 0 keeps the default of 16 sp. Icon size follows the
                        // same rule.
                        if(styles.get(s).getTextSize() != 0)
                            textSize = styles.get(s).getTextSize();

                        borderWidth = styles.get(s).getBorderWidth();
                        columnWidth = styles.get(s).getWidth();
                        columnHeight = styles.get(s).getHeight();
                        cornerRadius = styles.get(s).getRadius();

                        // backgroundColor holds the style's border color and is used only as the
                        // stroke color of the rounded layer.
                        if(styles.get(s).getBorderColor() != null && !styles.get(s).getBorderColor().isEmpty()) {
                            backgroundColor = styles.get(s).getBorderColor();
                        }

                        if(styles.get(s).getDefaultTextColor() != null && !styles.get(s).getDefaultTextColor().isEmpty()) {
                            defaultTextColor = styles.get(s).getDefaultTextColor();
                        }

                        if(styles.get(s).getIconSize() != 0)
                            iconSize = styles.get(s).getIconSize();

                        padding = styles.get(s).getPadding();
                        subPadding = styles.get(s).getSubPadding();
                        break;
                    }
                }

                if(p.getImage() == null) {
                    TextView icon = new TextView(SelfCheckoutActivity.this);
                    TextView subIcon = new TextView(SelfCheckoutActivity.this);
                    Button productBtn = new Button(SelfCheckoutActivity.this);
                    productBtn.setElevation(0);
                    productBtn.setStateListAnimator(null);
                    productBtn.setTransformationMethod(null);

                    // The glyph is looked up in the regular, solid, then brand icon set. The
                    // matching typeface is applied with each attempt, so the font ends up matching
                    // the set where the glyph was found. If no set has it, the brand font stays
                    // and the text is whatever the last lookup returned.
                    if(p.getIcon() != null) {
                        String codepoint = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", p.getIcon());
                        IconFonts.applyTypeface(icon, regular_font);

                        if(codepoint == null || codepoint.isEmpty()) {
                            codepoint = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", p.getIcon());
                            IconFonts.applyTypeface(icon, solid_font);

                            if(codepoint == null || codepoint.isEmpty()) {
                                codepoint = IconFonts.getIconGlyph("fonts/fontastic.xml", p.getIcon());
                                IconFonts.applyTypeface(icon, brand_font);
                            }
                        }

                        icon.setText(codepoint);
                        icon.setElevation(10);
                        icon.setGravity(Gravity.CENTER);
                        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                        // Padding is written as "left,top" in pixels. Any other number of parts is
                        // ignored. A non-numeric part throws from Integer.parseInt.
                        if(padding != null && !padding.isEmpty()) {
                            String[] parts = padding.split(",");
                            if(parts.length == 2) {
                                icon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }
                        }

                        // Color fallback order: the button's own color, then the style default,
                        // then white. Color.parseColor throws on a null, malformed or unknown
                        // color, so each failure falls through to the next choice.
                        try {
                            icon.setTextColor(Color.parseColor(p.getTextColor()));
                        } catch(Exception e) {
                            try {
                                icon.setTextColor(Color.parseColor(defaultTextColor));
                            } catch(Exception e1) {
                                icon.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }

                        if(p.getText() != null) {
                            subIcon.setText(p.getText());
                            subIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            subIcon.setElevation(10);
                            subIcon.setGravity(Gravity.CENTER);

                            if(subPadding != null && !subPadding.isEmpty()) {
                                String[] parts = subPadding.split(",");
                                if(parts.length == 2) {
                                    subIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                                }
                            }

                            try {
                                subIcon.setTextColor(Color.parseColor(p.getTextColor()));
                            } catch(Exception e) {
                                try {
                                    subIcon.setTextColor(Color.parseColor(defaultTextColor));
                                } catch(Exception e1) {
                                    subIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    } else {
                        // Without an icon, the text goes on the button itself. With an icon, the
                        // text is drawn by subIcon, layered over the button in a FrameLayout.
                        if(p.getText() != null) {
                            productBtn.setText(p.getText());
                            productBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            try {
                                productBtn.setTextColor(Color.parseColor(p.getTextColor()));
                            } catch(Exception e) {
                                try {
                                    productBtn.setTextColor(Color.parseColor(defaultTextColor));
                                } catch(Exception e1) {
                                    productBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    }

                    try {
                        productBtn.setBackgroundColor(Color.parseColor(p.getBackground()));

                        // Se houver borda ou arredondamento, aplica forma customizada
                        if(borderWidth > 0 || cornerRadius > 0) {
                            // The rounded layer replaces the plain color set just above. The
                            // style's border color is its stroke. If either color fails to parse,
                            // the catch leaves a plain white background, so an invalid border
                            // color also drops the button's own color.
                            productBtn.setBackground(
                                    ViewUtils.createRoundedLayer(
                                            Color.parseColor(p.getBackground()),
                                            Color.parseColor(backgroundColor),
                                            borderWidth,
                                            cornerRadius
                                    )
                            );
                        }

                    } catch(Exception e) {
                        productBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    // Fills its column's width; the height is the style height in pixels, or 0
                    // when no style matched.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight);
                    // Labels longer than 18 characters are pulled up with an 8 px negative top
                    // margin.
                    if(p.getText() != null && p.getText().length() > 18) {
                        layoutParams.setMargins(0, -8, 0, 0);
                    }

                    productBtn.setLayoutParams(layoutParams);
                    bindButton(windowName, p.getAction(), productBtn, null);

                    // Tries to stack the button under an existing column that still has room
                    boolean mInitialized = false;
                    // Only rows already added to productWindowLayout are searched. The row being
                    // built is added after its pass, so buttons in the first row never stack. Any
                    // failure during the search, such as a map lookup returning null and then
                    // being unboxed, is only logged, and the button gets a new column instead.
                    try {
                        for(int ll_row = 0; ll_row < productWindowLayout.getChildCount(); ll_row++) {
                            LinearLayout iLayout = (LinearLayout) productWindowLayout.getChildAt(ll_row);
                            int iHeight = row_wh.get(ll_row);
                            for(int ll_col = 0; ll_col < iLayout.getChildCount(); ll_col++) {
                                LinearLayout iCol = (LinearLayout) iLayout.getChildAt(ll_col);
                                if(iCol != null) {
                                    int iColHeight = column_hh.get(ll_col);
                                    int lower;
                                    int iMax = 0;
                                    for(lower = 0; lower < column_hh.size(); lower++) {
                                        if(column_hh.get(lower) > iMax)
                                            iMax = column_hh.get(lower);
                                    }

                                    // A button stacks under a column only when it is shorter than
                                    // that row's tallest button and the column's accumulated
                                    // height plus this button still fits within the tallest
                                    // column. For example, with columns at 200 and 100 px, an 80
                                    // px button fits under the 100 px column (180 <= 200).
                                    if(columnHeight < iHeight && iColHeight + columnHeight <= iMax) {
                                        if(p.getIcon() != null) {
                                            FrameLayout fla = new FrameLayout(SelfCheckoutActivity.this);
                                            fla.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            fla.addView(productBtn);

                                            if(icon.getParent() != null) {
                                                ((ViewGroup) icon.getParent()).removeView(icon);
                                            }
                                            fla.addView(icon);

                                            if(subIcon.getParent() != null) {
                                                ((ViewGroup) subIcon.getParent()).removeView(subIcon);
                                            }
                                            fla.addView(subIcon);

                                            iCol.addView(fla);
                                        } else {
                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            iCol.addView(productBtn);
                                        }

                                        mInitialized = true;
                                        list.add(cfg);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    // This check runs after the stacking attempt. A button that was not stacked is
                    // not yet in list, so breaking here carries it to the start of the next row
                    // pass.
                    if(row_width + columnWidth > screenWidth) {
                        break;
                    }

                    if(!mInitialized) {
                        LinearLayout llCol = new LinearLayout(SelfCheckoutActivity.this);
                        // Width 0 with weight 1 makes every column in a row share the row's width
                        // equally. The style width only decides where a row breaks, not how wide
                        // the column is drawn.
                        llCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        llCol.setOrientation(LinearLayout.VERTICAL);

                        list.add(cfg);
                        if(p.getIcon() != null) {
                            FrameLayout fl1 = new FrameLayout(SelfCheckoutActivity.this);
                            fl1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            fl1.addView(productBtn);

                            if(icon.getParent() != null) {
                                ((ViewGroup) icon.getParent()).removeView(icon);
                            }
                            fl1.addView(icon);

                            if(subIcon.getParent() != null) {
                                ((ViewGroup) subIcon.getParent()).removeView(subIcon);
                            }
                            fl1.addView(subIcon);

                            llCol.addView(fl1);
                        } else {
                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            llCol.addView(productBtn);
                        }

                        llRow.addView(llCol);

                        // Heights accumulate per column position for the stacking check.
                        if(column_hh.get(column) != null) {
                            column_hh.put(column, column_hh.get(column) + columnHeight);
                        } else {
                            column_hh.put(column, columnHeight);
                        }

                        // Keeps only the tallest button height for this row pass.
                        if(row_wh.get(row_height) != null) {
                            if(columnHeight > row_wh.get(row_height))
                                row_wh.put(row_height, columnHeight);
                        } else {
                            row_wh.put(row_height, columnHeight);
                        }
                        column++;
                        row_width += columnWidth;
                        rowHasButtons = true;
                    }
                } else {
                    TextView icon = new TextView(SelfCheckoutActivity.this);
                    ImageButton productBtn = new ImageButton(SelfCheckoutActivity.this);

                    // Images are read from "custom/<image>.png" under the app's external files
                    // directory. A missing file leaves the button without an image, but it is
                    // still placed.
                    String path = getExternalFilesDir(null) + String.format("/custom/%s.png", p.getImage());
                    File file = new File(path);

                    if(file.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        productBtn.setImageDrawable(new BitmapDrawable(getResources(), b));
                    }

                    productBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    productBtn.setAdjustViewBounds(true);

                    // For image buttons, the label lives in a separate TextView. It is only
                    // attached when the config also sets an icon, because only then is the
                    // FrameLayout built.
                    if(p.getText() != null) {
                        icon.setText(p.getText());
                        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        icon.setElevation(10);
                        icon.setGravity(Gravity.CENTER);

                        if(subPadding != null && !subPadding.isEmpty()) {
                            String[] parts = subPadding.split(",");
                            if(parts.length == 2) {
                                icon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }
                        }

                        try {
                            icon.setTextColor(Color.parseColor(p.getTextColor()));
                        } catch(Exception e) {
                            try {
                                icon.setTextColor(Color.parseColor(defaultTextColor));
                            } catch(Exception e1) {
                                icon.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    try {
                        productBtn.setBackgroundColor(Color.parseColor(p.getBackground()));

                        // Se houver borda ou arredondamento, aplica forma customizada
                        if(borderWidth > 0 || cornerRadius > 0) {
                            productBtn.setBackground(
                                    ViewUtils.createRoundedLayer(
                                            Color.parseColor(p.getBackground()),
                                            Color.parseColor(backgroundColor),
                                            borderWidth,
                                            cornerRadius
                                    )
                            );
                        }

                    } catch(Exception e) {
                        productBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight);
                    if(p.getText() != null && p.getText().length() > 18) {
                        layoutParams.setMargins(0, -8, 0, 0);
                    }

                    productBtn.setLayoutParams(layoutParams);
                    bindImageButton(windowName, p.getAction(), productBtn, null);

                    // Tries to stack the button under an existing column that still has room
                    boolean mInitialized = false;
                    try {
                        for(int ll_row = 0; ll_row < productWindowLayout.getChildCount(); ll_row++) {
                            LinearLayout iLayout = (LinearLayout) productWindowLayout.getChildAt(ll_row);
                            int iHeight = row_wh.get(ll_row);
                            int lower;
                            for(int ll_col = 0; ll_col < iLayout.getChildCount(); ll_col++) {
                                LinearLayout iCol = (LinearLayout) iLayout.getChildAt(ll_col);
                                if(iCol != null) {
                                    int iColHeight = column_hh.get(ll_col);
                                    int iMax = 0;
                                    for(lower = 0; lower < column_hh.size(); lower++) {
                                        if(column_hh.get(lower) > iMax)
                                            iMax = column_hh.get(lower);
                                    }

                                    if(columnHeight < iHeight && iColHeight + columnHeight <= iMax) {
                                        if(p.getIcon() != null) {
                                            FrameLayout fla = new FrameLayout(SelfCheckoutActivity.this);
                                            fla.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            fla.addView(productBtn);

                                            if(icon.getParent() != null) {
                                                ((ViewGroup) icon.getParent()).removeView(icon);
                                            }
                                            fla.addView(icon);

                                            iCol.addView(fla);
                                        } else {
                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            iCol.addView(productBtn);
                                        }

                                        mInitialized = true;
                                        list.add(cfg);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if(row_width + columnWidth > screenWidth) {
                        break;
                    }

                    if(!mInitialized) {
                        LinearLayout ll_col = new LinearLayout(SelfCheckoutActivity.this);
                        ll_col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        ll_col.setOrientation(LinearLayout.VERTICAL);

                        list.add(cfg);
                        if(p.getIcon() != null) {
                            FrameLayout fl1 = new FrameLayout(SelfCheckoutActivity.this);
                            fl1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            fl1.addView(productBtn);

                            if(icon.getParent() != null) {
                                ((ViewGroup) icon.getParent()).removeView(icon);
                            }
                            fl1.addView(icon);
                            ll_col.addView(fl1);
                        } else {
                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            ll_col.addView(productBtn);
                        }

                        llRow.addView(ll_col);
                        if(column_hh.get(column) != null) {
                            column_hh.put(column, column_hh.get(column) + columnHeight);
                        } else {
                            column_hh.put(column, columnHeight);
                        }

                        if(row_wh.get(row_height) != null) {
                            if(columnHeight > row_wh.get(row_height))
                                row_wh.put(row_height, columnHeight);
                        } else {
                            row_wh.put(row_height, columnHeight);
                        }
                        column++;
                        row_width += columnWidth;
                        rowHasButtons = true;
                    }
                }
            }
            // Advances on every pass, including passes that place nothing, so row_wh keys follow
            // passes rather than added rows.
            row_height++;

            // A pass that placed or stacked nothing in a new column adds no empty row.
            if(rowHasButtons)
                productWindowLayout.addView(llRow);
        }

        // contentHeight is the sum of each row's tallest button. For example, rows with tallest
        // buttons of 120 and 90 px give 210 px. The loop reads keys 0..size-1 of row_wh.
        int sHeight = (int) screenHeight;
        contentHeight = 0;
        for(int index = 0; index < row_wh.size(); index++) {
            contentHeight += row_wh.get(index);
        }

        ViewGroup.LayoutParams plv = productList.getLayoutParams();
        ViewGroup.LayoutParams pdl = detailsLayout.getLayoutParams();
        ViewGroup.LayoutParams pdl2 = detailsLayout2.getLayoutParams();
        LinearLayout groupsWindowLayout = findViewById(R.id.llGroupsWindow);

        // A new listener is registered on every call. It waits until each visible bar has a
        // measured height. Returning early leaves it registered for the next layout pass. Once the
        // measurements exist, it removes itself so the sizing runs once.
        actionBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean actionBarScan = actionBarLayout.getVisibility() == View.VISIBLE;
                boolean groupScan = groupsWindowLayout.getVisibility() == View.VISIBLE;

                if(actionBarScan && actionBarLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                if(groupScan && groupsWindowLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                actionBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Calcula altura das barras superiores
                int topBarsHeight = 0;

                if(groupScan) {
                    topBarsHeight += groupsWindowLayout.getMeasuredHeight();
                }

                // Se a barra de ações estiver visível, reserva espaço para ela
                if(actionBarScan) {
                    topBarsHeight += actionBarLayout.getMeasuredHeight();
                    // The list gets whatever screen height is left after the bars and the button
                    // grid, floored at 0. For example, 1920 - 200 - 210 = 1510 px.
                    final int mCatHeight = sHeight - topBarsHeight - contentHeight;
                    int finalHeight = mCatHeight >= 0 ? mCatHeight : 0;

                    // Layout params are reassigned only on change, so an unchanged height does not
                    // request another layout.
                    if(plv.height != finalHeight) {
                        plv.height = finalHeight;
                        productList.setLayoutParams(plv);
                    }
                } else {
                    // Without the action bar, detailsLayout2 takes all height below the bars,
                    // while detailsLayout takes that height minus the button grid.
                    int lActionHeight = sHeight - topBarsHeight;

                    if(lActionHeight < 0) lActionHeight = 0;

                    // Ajusta detailsLayout2
                    if(pdl2.height != lActionHeight) {
                        pdl2.height = lActionHeight;
                        detailsLayout2.setLayoutParams(pdl2);
                    }


                    final int mCatHeight = sHeight - topBarsHeight - contentHeight;
                    int finalHeight = mCatHeight >= 0 ? mCatHeight : 0;

                    if(pdl.height != finalHeight) {
                        pdl.height = finalHeight;
                        detailsLayout.setLayoutParams(pdl);
                    }
                }
            }
        });
    }

}
