/*
 * Holds the text and items one customer screen shows for an order. Money amounts are kept as
 * preformatted strings that go straight into templates. The renderer reads these fields: the
 * shopping list uses the item list and the single-item screen uses the current item.
 */
package app.screen;

import java.util.ArrayList;
import java.util.List;

public class Order {

    private String logo;
    private String welcomeMessage;
    private String exitMessage;
    private String message;
    private String iframe;
    private String total;
    private String paid;
    private String change;
    private String paymentImage;
    /**
     * No setter replaces the list, so callers fill the one returned by getItems or getProducts,
     * which is the same list.
     */
    private List<OrderItem> items = new ArrayList<>();
    /**
     * Starts as an empty item, so code reading the current item gets a non-null object until
     * setItem is called with null.
     */
    private OrderItem item = new OrderItem();

    public String getChange() {
        return change;
    }

    public String getIframe() {
        return iframe;
    }

    public String getLogo() {
        return logo;
    }

    public String getPaid() {
        return paid;
    }

    public String getMessage() {
        return message;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public OrderItem getItem() {
        return item;
    }

    public List<OrderItem> getProducts() {
        return items;
    }

    public String getPaymentImage() {
        return paymentImage;
    }

    public String getExitMessage() {
        return exitMessage;
    }

    public String getTotal() {
        return total;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItem(OrderItem item) {
        this.item = item;
    }

    public void setPaymentImage(String paymentImage) {
        this.paymentImage = paymentImage;
    }

    public void setExitMessage(String exitMessage) {
        this.exitMessage = exitMessage;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }
}
