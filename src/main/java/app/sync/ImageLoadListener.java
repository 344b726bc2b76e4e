package app.sync;

/**
 * Told when a product image has arrived from the back office.
 */
public interface ImageLoadListener {
    void onImageLoaded(int id, byte[] image);
}
