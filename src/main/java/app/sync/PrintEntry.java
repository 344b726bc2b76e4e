package app.sync;

/**
 * One line of a kitchen ticket: the product and the category it is printed under, the text printed
 * for it and the quantity, which adds up when the same product and text come again.
 */
public class PrintEntry {
    private final int transactionId;
    private final int categoryId;
    private final String text;
    private double quantity;

    public PrintEntry(int transactionId, int categoryId, String text, double quantity) {
        this.transactionId = transactionId;
        this.categoryId = categoryId;
        this.text = text;
        this.quantity = quantity;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getText() {
        return text;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
