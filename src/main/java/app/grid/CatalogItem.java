/*
 * Holds one catalog entry: id, title, subtitle, image and unit price are set at construction. The
 * bitmap and a running total can be replaced later by callers.
 */
package app.grid;

import android.graphics.Bitmap;

public class CatalogItem {

    private String title;
    private String subtitle;
    private Bitmap bitmap;
    private int id;
    private double price;
    /**
     * The constructor does not set this, so it reads 0.0 until setTotal is called.
     */
    private double total;

    public CatalogItem(int i,String title, String subtitle, Bitmap bitmap, double price) {
        this.title = title;
        this.subtitle = subtitle;
        this.bitmap = bitmap;
        this.id = i;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public double getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public double getTotal() {
        return total;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
