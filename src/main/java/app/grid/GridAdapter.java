/*
 * Binds a catalog list to a grid of product tiles whose look comes from the layout section of a
 * ReceiptData, lets a search filter narrow what is shown, and puts product images on tiles as
 * their bytes arrive. getView reads the tile settings on every bind and picks one of sixteen
 * layout modes: 1 to 8, and 11 to 18, which repeat them with a counter. It builds each tile
 * background from press-aware selector drawables, and the counter shows the sale total that
 * sumValueFor computes. Two lists are shared: items holds the full catalog and filteredItems holds
 * what the grid shows. SearchFilter replaces filteredItems, and onImageLoaded writes bitmaps into
 * the matching entries before posting a redraw to the main thread. The constructor registers the
 * adapter as image listener with two session singletons, so callbacks can arrive as soon as it
 * exists.
 */
package app.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.torvelio.pdvdroid.R;

import java.util.ArrayList;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.SyncManager;
import app.sync.ReceiptData;
import app.sync.SaleDocument;
import app.sync.ImageLoadListener;

/**
 * Product grid adapter with search filtering and configurable item styles.
 */
public class GridAdapter extends BaseAdapter implements Filterable, ImageLoadListener {

  /**
   * Position of the tile to mark selected; -1 matches no position, so no tile is selected while it
   * keeps that value.
   */
  private int selectedPosition;
  /**
   * Created on the first getFilter call and reused afterwards, so every caller drives the same
   * SearchFilter.
   */
  private SearchFilter filter;
  /**
   * Full catalog as passed in, kept by reference. SearchFilter searches this list and
   * onImageLoaded updates bitmaps in it.
   */
  private ArrayList<CatalogItem> items;
  /**
   * The list the grid shows; getCount and getItem read it. It starts as the same list object as
   * items and is replaced only in publishResults.
   */
  private ArrayList<CatalogItem> filteredItems;
  private LayoutInflater inflater;
  /**
   * Source of every tile setting. getView reads it again on each bind, so a change to its layout
   * section takes effect at the next redraw.
   */
  private ReceiptData style;
  /**
   * Kept for the PosSession lookups that getView and sumValueFor make on every bind.
   */
  private Context context;

  /**
   * The style must carry a layout section, because getView reads every tile setting from
   * style.getLayout() on each bind.
   */
  public GridAdapter(Context context, ArrayList<CatalogItem> items, ReceiptData style) {
    // The caller's list is stored as given, not copied. Changes the caller makes to it show up
    // here after the next notifyDataSetChanged.
    this.items = items;
    // Both fields point at one list until a filter publishes results, so with no filter applied,
    // positions in items and in filteredItems agree.
    this.filteredItems = items;
    this.inflater = LayoutInflater.from(context);
    // No tile starts selected.
    this.selectedPosition = -1;
    this.style = style;
    this.context = context;

    // The adapter becomes the callback of both singletons; image bytes they deliver come back
    // through onImageLoaded, keyed by item id.
    SyncManager.getInstance(context).setCallback(this);
    PosSession.getInstance(context).setCallback(this);
  }

  /**
   * Ids are positions in the filtered list, so one product gets a different id whenever a filter
   * changes its place.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Positions index the filtered list, not the full catalog; after a search, position 0 is the
   * first match.
   */
  @Override
  public CatalogItem getItem(int position) {
    return filteredItems.get(position);
  }

  /**
   * Counts the filtered list, so an empty search result gives an empty grid rather than an error.
   */
  @Override
  public int getCount() {
    return filteredItems.size();
  }

  /**
   * Lazy creation; repeated calls return the single SearchFilter instance held in the filter
   * field.
   */
  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new SearchFilter();
    }
    return filter;
  }

  /**
   * Reads all tile settings, stores the item's sale total on it, then inflates the layout that the
   * mode selects and styles its views. Handled modes always inflate a new view, so convertView is
   * reused only when the mode matches no case. Modes 11 to 18 use the same layouts and styling as
   * 1 to 8, plus a counter badge.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Taken from filteredItems, so the position must be valid for the filtered list.
    CatalogItem item = getItem(position);

    // The product tiles take the ButtonProduct settings of the layout (SettingsLayout row, held by LayoutSettings).
    int width = style.getLayout().getButtonProductWidth();
    // Width and height are written straight into layout params, so they are pixel values rather
    // than dp.
    int height = style.getLayout().getButtonProductHeight();
    // Corner radius of the rounded background; zero together with a zero border leaves the tile
    // with a plain solid background.
    int radius = style.getLayout().getButtonProductRound();
    // The border width doubles as the tile's inner padding below, so a border of 4 also insets the
    // content 4 pixels on each side.
    int padding = style.getLayout().getButtonProductBorder();

    int textSize = style.getLayout().getButtonProductFontSize();
    // A font size of zero means unset and falls back to 14 sp; any other value, negative included,
    // is used as it is.
    if (textSize == 0) textSize = 14;

    String borderColor = style.getLayout().getButtonProductBorderColor();
    String backgroundColor = style.getLayout().getButtonProductColor();
    String textColor = style.getLayout().getButtonProductTextColor();
    String overlayColor = style.getLayout().getButtonProductOverlayColor();
    // Selects the switch case below; values outside 1 to 8 and 11 to 18 fall through to the plain
    // fallback tile.
    int imageMode = style.getLayout().getButtonProductMode();

    // For every handled mode this is overwritten by a fresh inflation; it survives only for
    // unhandled modes.
    View rowView = convertView;

    // The total is recomputed from the current sale on every bind, so counters stay current after
    // notifyDataSetChanged without anyone else updating the item.
    item.setTotal(this.sumValueFor(item.getId()));

    switch (imageMode) {
      // Mode 1: subtitle text and image on a plain tile, without price or counter.
      case 1: {
        // A fresh view is inflated on each bind instead of reusing convertView, so no styling from
        // an earlier bind can carry over.
        rowView = inflater.inflate(R.layout.item_grid_view, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        // Only the inner llGridView is sized; the tile's outer size follows from its content and
        // the grid.
        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        // The solid background is applied first and replaced only if a border or radius is set. If
        // any colour in this block fails to parse, the catch paints the tile plain white, even
        // when the background colour itself was valid.
        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          // With border 0 and radius 8, the rounded layer still replaces the solid background;
          // only when both are 0 does the plain solid selector stay.
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            // Padding equal to the border width keeps the image and text inside the drawn border.
            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          // Fallback when a colour string cannot be parsed; for example a background of "#12345"
          // is rejected by Color.parseColor and the tile turns white.
          linearLayout.setBackground(solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        // SP units make the size scale with the user's font setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());

        try {
          // An unparsable text colour falls back to white, the same colour as the fallback
          // background.
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        // The bitmap may still be unset when the tile is first drawn; onImageLoaded fills it in
        // and triggers a redraw.
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 2: image with a price label, without subtitle text.
      case 2: {
        rowView = inflater.inflate(R.layout.item_grid_view_image_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        // The price goes into tvPrice; this layout has no subtitle view to fill.
        TextView textView = rowView.findViewById(R.id.tvPrice);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // The number of decimals comes from getValueDecimalPlaces(). With a limit of 2 and a price of
        // 3.5, the format is "%.2f" and the text is "3.50 R$". String.format uses the default
        // locale, so the decimal separator follows the device (for example "3,50").
        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textView.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 3: image only. The text size and text colour settings are read but have no text view
      // to go to here.
      case 3: {
        rowView = inflater.inflate(R.layout.item_grid_view_image, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        // Only the image is bound, so an item whose bitmap has not arrived yet shows just its
        // background.
        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 4: subtitle text only, with no image view, so image callbacks change nothing on these
      // tiles.
      case 4: {
        rowView = inflater.inflate(R.layout.item_grid_view_text, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }
        break;
      }

      // Mode 5: subtitle and price text without an image; both labels share one size and one
      // colour.
      case 5: {
        rowView = inflater.inflate(R.layout.item_grid_view_text_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Formatted the same way as the mode 2 price label.
        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }
        break;
      }

      // Mode 6: image with the subtitle drawn on a translucent band whose height is a third of the
      // tile.
      case 6: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }

        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());
        // Integer division: a tile 300 px high gives a 100 px band, and 301 px also gives 100 px.
        textView.setHeight(height / 3);

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        try {
          // The overlay colour is forced to alpha 0x99: "#FF0000" becomes "#99FF0000". A colour
          // that already carries alpha, such as "#80FF0000", becomes ten hex digits, fails to
          // parse and drops to the fallback.
          textView.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          // Also reached when overlayColor is null, because replace on a null reference throws
          // before parsing.
          textView.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 7: image with subtitle and price on an overlay panel that covers half the tile
      // height.
      case 7: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." +PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // The variable is reused for the overlay panel; the tile container above is already fully
        // styled by this point.
        linearLayout = rowView.findViewById(R.id.llOverlay);
        params = linearLayout.getLayoutParams();
        // With a 300 px tile the overlay panel is 150 px high; only the height changes, the width
        // keeps the layout's value.
        params.height = height / 2;
        linearLayout.setLayoutParams(params);

        try {
          // The same alpha forcing as mode 6, applied to the panel rather than to the text view.
          linearLayout.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          linearLayout.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 8: like mode 7, but the overlay panel keeps the height set in its layout file instead
      // of half the tile.
      case 8: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay_full, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }

        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // No resizing happens here, unlike modes 7 and 17; only the background colour is set.
        linearLayout = rowView.findViewById(R.id.llOverlay);

        try {
          linearLayout.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          linearLayout.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        break;
      }

      // Mode 11: the mode 1 tile plus a counter badge with the item's sale total.
      case 11: {
        rowView = inflater.inflate(R.layout.item_grid_view, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        // The counter is bound after the main views and uses the same font size as the tile text.
        TextView textViewCounter = (TextView) rowView.findViewById(R.id.tvCounter);
        // Zero or negative totals hide the badge with GONE, so it takes no space; any positive
        // fraction such as 0.5 shows it.
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          // Counter decimals come from getQuantityDecimalPlaces(), not from the price setting. With 0, a
          // total of 2.0 shows as "2"; with 3, it shows as "2.000".
          String format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }
        break;
      }

      // Mode 12: the mode 2 image and price tile plus the counter badge.
      case 12: {
        rowView = inflater.inflate(R.layout.item_grid_view_image_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvPrice);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textView.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        TextView textViewCounter = rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          // The price format string is reassigned here, so the price text must already be set
          // before this line runs.
          format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }

        break;
      }

      // Mode 13: the image-only tile of mode 3 plus the counter badge.
      case 13: {
        rowView = inflater.inflate(R.layout.item_grid_view_image, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        TextView textViewCounter = (TextView) rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          String format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }

        break;
      }

      // Mode 14: the text-only tile of mode 4 plus the counter badge.
      case 14: {
        rowView = inflater.inflate(R.layout.item_grid_view_text, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewCounter = (TextView) rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          String format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }

        break;
      }

      // Mode 15: the mode 5 subtitle and price tile plus the counter badge.
      case 15: {
        rowView = inflater.inflate(R.layout.item_grid_view_text_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewCounter = (TextView) rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          // As in mode 12, the price text is already set when the format string is reused for the
          // quantity.
          format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }
        break;
      }

      // Mode 16: the mode 6 tile with its third-height subtitle band, plus the counter badge.
      case 16: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }

        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textView = rowView.findViewById(R.id.tvDesc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setText(item.getSubtitle());
        textView.setHeight(height / 3);

        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textView.setTextColor(Color.parseColor("#FFFFFF"));
        }

        try {
          textView.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          textView.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);

        imageView.setImageBitmap(item.getBitmap());

        TextView textViewCounter = rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          String format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }
        break;
      }

      // Mode 17: the mode 7 tile with its half-height overlay panel, plus the counter badge.
      case 17: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay_price, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
            linearLayout.setPadding(padding, padding, padding, padding);
          }
        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // As in mode 7, the panel is sized to half the tile height before its colour is set.
        linearLayout = rowView.findViewById(R.id.llOverlay);
        params = linearLayout.getLayoutParams();
        params.height = height / 2;
        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          linearLayout.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        TextView textViewCounter = rowView.findViewById(R.id.tvCounter);
        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }
        break;
      }

      // Mode 18: the mode 8 tile with the overlay panel at its layout height, plus the counter
      // badge.
      case 18: {
        rowView = inflater.inflate(R.layout.item_grid_view_overlay_full, null);

        LinearLayout linearLayout = rowView.findViewById(R.id.llGridView);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();

        params.width = width;
        params.height = height;

        linearLayout.setLayoutParams(params);

        try {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor(backgroundColor)));
          if (padding > 0 || radius > 0) {
            linearLayout.setBackground(this.layerSelectorDrawable(ViewUtils.createRoundedLayer(
                Color.parseColor(backgroundColor),
                Color.parseColor(borderColor),
                padding,
                radius)));

            linearLayout.setPadding(padding, padding, padding, padding);
          }

        } catch (Exception exception) {
          linearLayout.setBackground(this.solidSelectorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView textViewDesc = rowView.findViewById(R.id.tvDesc);
        textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textViewDesc.setText(item.getSubtitle());

        try {
          textViewDesc.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewDesc.setTextColor(Color.parseColor("#FFFFFF"));
        }

        TextView textViewPrice = rowView.findViewById(R.id.tvPrice);
        textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        String format = "%." + PosSession.getInstance(this.context).getValueDecimalPlaces() + "f";
        textViewPrice.setText(String.format(format, item.getPrice()) + " R$");

        try {
          textViewPrice.setTextColor(Color.parseColor(textColor));
        } catch (Exception exception) {
          textViewPrice.setTextColor(Color.parseColor("#FFFFFF"));
        }

        linearLayout = rowView.findViewById(R.id.llOverlay);

        try {
          linearLayout.setBackgroundColor(Color.parseColor(String.format("#99%s", overlayColor.replace("#", ""))));
        } catch (Exception exception) {
          linearLayout.setBackgroundColor(Color.parseColor("#99000000"));
        }

        ImageView imageView = rowView.findViewById(R.id.ivImage);
        imageView.setImageBitmap(item.getBitmap());

        TextView textViewCounter = rowView.findViewById(R.id.tvCounter);

        if (item.getTotal() > 0) {
          textViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

          format = "%." + PosSession.getInstance(this.context).getQuantityDecimalPlaces() + "f";
          textViewCounter.setText(String.format(format, item.getTotal()));

          textViewCounter.setVisibility(View.VISIBLE);
        } else {
          textViewCounter.setVisibility(View.GONE);
        }
        break;
      }
    }

    // An unhandled mode with no convertView gets a plain tile, so a view is always returned.
    if (rowView == null) {
      // A convertView passed in for an unhandled mode is returned as it came, without any styling
      // from this bind.
      rowView = inflater.inflate(R.layout.item_grid_view, null);
    }

    // Only sets the flag when it matches; freshly inflated views start unselected, so the other
    // tiles need no call.
    if (position == selectedPosition) {
      rowView.setSelected(true);
    }

    // The returned view is never null: handled modes inflate one and the fallback covers the rest.
    return rowView;
  }

  /**
   * Adds up the quantity of every line of the current sale whose getLineNumber equals the id
   * passed in. For lines with quantities 2 and 1.5 that match, the result is 3.5. It returns 0.0
   * when there is no sale or no line matches.
   */
  private double sumValueFor(int productId) {
    double value = 0.0;

    // Read again on every call, so the result always reflects the sale that PosSession holds at
    // the moment of the bind.
    SaleDocument orderDoc = PosSession.getInstance(this.context).getSale();
    // No open sale means a zero total, which hides the counter in modes 11 to 18.
    if (orderDoc == null) {
      return value;
    }

    ArrayList<SaleItem> saleItems = orderDoc.getItems();
    // Every line is visited, so several matching lines add up rather than only the first being
    // counted.
    for (SaleItem saleItem : saleItems) {
      if (saleItem.getLineNumber() == productId) {
        value += saleItem.getQuantity();
      }
    }

    return value;
  }

  /**
   * Case-insensitive substring search over the title and subtitle of every catalog item. It always
   * searches the full items list, never the current filtered list, so typing more characters does
   * not depend on earlier results.
   */
  private class SearchFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
      FilterResults filterResults = new FilterResults();

      // An empty query is treated like no query and restores the whole catalog.
      if (charSequence != null && charSequence.length() > 0) {
        ArrayList<CatalogItem> filterResultsData = new ArrayList<>();
        for (int index = 0, size = items.size(); index < size; index++) {
          CatalogItem item = items.get(index);
          // toLowerCase uses the default locale, so the query and the text are folded by the same
          // rule; "Cola" matches a query of "COL".
          String title = item.getTitle().toLowerCase();
          String subtitle = item.getSubtitle().toLowerCase();
          // The query is lowercased inside the loop, so each comparison uses the same folded form
          // of the query.
          String query = charSequence.toString().toLowerCase();

          // A match in either field is enough; an item appears once even if both fields match.
          if (title.contains(query) || subtitle.contains(query)) {
            filterResultsData.add(item);
          }
        }

        filterResults.count = filterResultsData.size();
        filterResults.values = filterResultsData;
      } else {
        // The original items list itself is returned, not a copy, so clearing the search makes
        // filteredItems the same list as items again.
        filterResults.count = items.size();
        filterResults.values = items;
      }

      // Filter calls performFiltering on a worker thread, so filteredItems is assigned only in
      // publishResults, on the main thread, before notifying.
      return filterResults;
    }

    /**
     * Runs on the main thread after performFiltering finishes, so the list swap and the redraw
     * happen together where the grid reads them.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // The unchecked cast holds because performFiltering only ever stores an ArrayList of
      // CatalogItem in values.
      filteredItems = (ArrayList<CatalogItem>) results.values;
      // Without this call the grid would keep its old count and positions against the new list.
      notifyDataSetChanged();
    }
  }

  /**
   * Posted from onImageLoaded after a bitmap is stored in the full list, so the grid redraws on
   * the main thread.
   */
  private void refreshList() {
    this.notifyDataSetChanged();
  }

  /**
   * The counterpart posted after a bitmap is stored in the filtered list; it redraws the grid the
   * same way.
   */
  private void refreshFilteredList() {
    this.notifyDataSetChanged();
  }

  // Solid background that is darkened by a translucent layer while pressed.
  private StateListDrawable solidSelectorDrawable(int baseColor) {
    // States are matched in the order they are added, so the pressed entry must come before the
    // catch-all entry.
    StateListDrawable stateListDrawable = new StateListDrawable();

    ColorDrawable baseDrawable = new ColorDrawable(baseColor);
    GradientDrawable overlayDrawable = new GradientDrawable();
    // Translucent black, alpha 0x20 of 0xFF, so the pressed tile is only slightly darker than the
    // base colour.
    overlayDrawable.setColor(0x20000000);
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{baseDrawable, overlayDrawable});
    // The pressed look stacks the overlay on the base colour instead of replacing it, so the tile
    // keeps its hue while touched.
    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, layerDrawable);

    // The empty state set matches every state; added first, it would hide the pressed entry.
    stateListDrawable.addState(new int[]{}, baseDrawable);

    return stateListDrawable;
  }

  /**
   * Same scheme as solidSelectorDrawable, but the base is the rounded, bordered layer from
   * ViewUtils, so the pressed darkening sits over the border as well.
   */
  private StateListDrawable layerSelectorDrawable(LayerDrawable layerDrawable) {
    StateListDrawable stateListDrawable = new StateListDrawable();

    GradientDrawable overlayDrawable = new GradientDrawable();
    overlayDrawable.setColor(0x20000000);
    // The same layer object serves as the normal state and as the bottom of the pressed stack.
    LayerDrawable pressedLayer = new LayerDrawable(new Drawable[]{layerDrawable, overlayDrawable});
    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedLayer);

    // Added last for the same ordering reason as in solidSelectorDrawable.
    stateListDrawable.addState(new int[]{}, layerDrawable);

    return stateListDrawable;
  }

  /**
   * Treats type as an item id and stores the decoded image on the first matching item in each
   * list. Because filteredItems holds the same item objects as items, one product is usually
   * matched in both lists, so the bytes are decoded twice and two redraws are posted.
   */
  @Override
  public void onImageLoaded(int type, byte[] imgData) {
    // Null or empty data is ignored and leaves any earlier bitmap in place.
    if (imgData == null || imgData.length <= 0) {
      return;
    }

    // Only the first item with this id is updated; a second item with the same id keeps its old
    // bitmap.
    for (int index = 0, size = items.size(); index < size; index++) {
      if (items.get(index).getId() != type) {
        continue;
      }

      // decodeByteArray returns null for bytes it cannot decode, and that null is stored, which
      // clears the tile's image.
      Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

      items.get(index).setBitmap(bitmap);
      // Posting to the main looper makes notifyDataSetChanged run on the UI thread, whatever
      // thread delivered the callback.
      new Handler(Looper.getMainLooper()).post(() -> GridAdapter.this.refreshList());

      // Stops after the first match; see the note on duplicate ids above.
      break;
    }

    // Searched separately, because after a filter this list is a different object from items.
    for (int index = 0, size = filteredItems.size(); index < size; index++) {
      if (filteredItems.get(index).getId() != type) {
        continue;
      }

      Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

      filteredItems.get(index).setBitmap(bitmap);

      // A second redraw request; while no filter is active, filteredItems is items, so this
      // updates the same item again.
      new Handler(Looper.getMainLooper()).post(() -> GridAdapter.this.refreshFilteredList());
      break;
    }
  }
}
