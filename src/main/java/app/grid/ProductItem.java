/*
 * Holds one product tile's data for ProductGridAdapter: name, image, an index carried apart from
 * the list position, and four status flags, all fixed at construction.
 */
package app.grid;

import android.graphics.Bitmap;

public class ProductItem {

    private String name;
    private Bitmap image;
    private int index;
    /**
     * When several flags are true, ProductGridAdapter colours by the first of flashy, finished,
     * locked and delivery.
     */
    private boolean flashy;
    private boolean finished;
    private boolean locked;
    private boolean delivery;

    public ProductItem(int index,String name, Bitmap image, boolean flashy,
                       boolean finished,boolean locked,boolean delivery){
        this.name=name;
        this.image=image;
        this.flashy=flashy;
        this.index=index;
        this.finished=finished;
        this.locked = locked;
        this.delivery=delivery;
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFlashy() {
        return flashy;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isLocked() {
        return locked;
    }
}
