/*
 * Describes one category grid entry: a name, a type code and an optional image decoded once from
 * bytes at construction.
 */
package app.grid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GridItem {

    private String name;
    private Bitmap image;
    private int type;

    public GridItem(String name, byte[] image, int type){
        this.name=name;
        this.type=type;
        // Null or empty bytes leave image null, and BitmapFactory also returns null for bytes it
        // cannot decode.
        if(image!=null && image.length>0){
            this.image= BitmapFactory.decodeByteArray(image, 0, image.length);
        }
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getType() {
        return type;
    }

    public GridItem(String name, int type){
        this.name=name;
        this.type=type;
    }

}
