/*
 * One line of an order: name, image, quantity, unit price and a stored line total, with each
 * number paired with the count of decimals used when it is printed.
 */
package app.screen;

public  class OrderItem {
    private String name;
    private String image;
    private double quantity;
    private double price;
    /**
     * Kept as set and not computed here; the single-item screen prints it, while the shopping-list
     * rows compute quantity times price instead.
     */
    private double total;
    /**
     * Decimal places for the price and the line total, used by the formatting helpers; for example
     * 2 prints 3.5 as "3.50".
     */
    private int priceDecimals;
    private  int quantityDecimals;

    public OrderItem()
    {

    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }

    public int getQuantityDecimals() {
        return quantityDecimals;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getTotal() {
        return total;
    }

    public int getPriceDecimals() {
        return priceDecimals;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setQuantityDecimals(int quantityDecimals) {
        this.quantityDecimals = quantityDecimals;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setPriceDecimals(int priceDecimals) {
        this.priceDecimals = priceDecimals;
    }

    public OrderItem(String name, double quantity, double price, double total, int priceDecimals, int quantityDecimals) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.total = total;
        this.priceDecimals = priceDecimals;
        this.quantityDecimals = quantityDecimals;
    }
}
