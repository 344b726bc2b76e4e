/*
 * Holds four string lists that start null and are returned as the stored references, not copies.
 * getCustomerReceipt reads the primary list, while getMerchantReceipt and getSecondaryItems both
 * read the same secondary list.
 */
package app.pinpad.callbacks;

import java.util.List;

public class PinpadLists {
    private List<String> primaryItems = null;
    private List<String> secondaryItems = null;
    private List<String> menuItems = null;
    private List<String> confirmItems = null;

    public List<String> getCustomerReceipt() {
        return primaryItems;
    }

    public List<String> getMerchantReceipt() {
        return secondaryItems;
    }

    public List<String> getMenuItems() {
        return menuItems;
    }

    public List<String> getSecondaryItems() {
        return secondaryItems;
    }

    void setMenuItems(List<String> items) {
        this.menuItems = items;
    }

    /**
     * The only public setter; the other setters are limited to this package.
     */
    public void setPrimaryItems(List<String> primaryItems) {
        this.primaryItems = primaryItems;
    }

    void setSecondaryItems(List<String> secondaryItems) {
        this.secondaryItems = secondaryItems;
    }

    void setConfirmItems(List<String> confirmItems) {
        this.confirmItems = confirmItems;
    }
}
