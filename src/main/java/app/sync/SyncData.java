/*
 * Bundles the result of one sync step: three int fields, a name and a description, a list of
 * Category items and a list of CategoryTree payments. The getters return the stored lists
 * themselves, so changes made through them show up in this object.
 */
package app.sync;

import java.util.ArrayList;

public class SyncData
{
    public int code;
    public int flags;
    public int count;
	
	public String name;
    public String description;

    public ArrayList<Category> items;
    public ArrayList<CategoryTree> payments;

    public SyncData(int code, int flags, int count, String categoryName, String categoryDescription, ArrayList<Category> productList, ArrayList<CategoryTree> paymentList)
    {
        this.code = code;
        this.flags = flags;
        this.count = count;
        this.name = categoryName;
        this.description = categoryDescription;
        this.items = productList;
        this.payments = paymentList;
    }

    public ArrayList<Category> getItems()
    {
        return items;
    }

    public ArrayList<CategoryTree> getPayments() {
        return payments;
    }
}
