/*
 * Pairs a payment description with its amount, both strings fixed at construction and returned
 * unchanged.
 */
package app.receipt;

/**
 * One payment line of a printed document.
 */
public class NfePayment {

    private final String description;
    private final String amount;

    public NfePayment(String description, String amount) {
        this.description = description;
        this.amount = amount;
    }

    public String getDescription() { return description; }
    public String getAmount() { return amount; }
}
