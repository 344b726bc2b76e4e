package app.sync;

/**
 * A product group (a Groups row) as the back office sends it: id, code, name, category, image
 * address and image.
 */
public class Category {
    private final int id;
    private final String code;
    private final String name;
    private final String category;
    private final String url;
    private final byte[] image;
    private final int idEnterprise;

    public Category(int id, String code, String name, String category, String url, byte[] image, int idEnterprise) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.category = category;
        this.url = url;
        this.image = image;
        this.idEnterprise = idEnterprise;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public byte[] getImage() {
        return image;
    }
}
