package app.grid;

/**
 * A line of the sale's item list: its quantity, product label and price, already formatted, and
 * whether it is drawn in black.
 */
public class ItemRow {

    private String quantity;
    private String productName;
    private String price;
    private boolean blackText;

    public ItemRow(String quantity, String productName, String price, boolean blackText){
        this.quantity=quantity;
        this.productName=productName;
        this.price=price;
        this.blackText=blackText;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getProductName() {
        return productName;
    }

    public String getPrice() {
        return price;
    }

    public boolean isBlackText() {
        return blackText;
    }
}
