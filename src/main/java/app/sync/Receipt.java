/*
 * Holds one receipt's identifiers, amount, status, dates and charge or payment-link data, set once
 * by the constructor with no setters or getters. toJson turns them into a JSONObject, writing each
 * field under a PascalCase key and formatting the three Date fields as text. The returned object
 * is the only way this data leaves the class.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    private int idReceipt;
    private String code;
    private int type;
    private String client;
    private String clientDescription;
    private double value;
    private int payment;
    private String observations;
    private int status;
    private Date dueDate;
    private Date paymentDate;
    private int idEnterprise;
    private int idDocument;
    private String document;
    private Date documentDate;
    private String ticket;
    private String chargeId;
    private String ticketUrl;
    private String ticketId;
    private String paymentLink;
    private int transactionId;

    public Receipt(int idReceipt, String code, int type, String client, String clientDescription, double value, int payment, String observations,
                   int status, Date dueDate, Date paymentDate, int idEnterprise, int idDocument, String document, Date documentDate, String ticket,
                   String chargeId, String ticketUrl, String ticketId, String paymentLink, int transactionId) {
        this.idReceipt = idReceipt;
        this.code = code;
        this.type = type;
        this.client = client;
        this.clientDescription = clientDescription;
        this.value = value;
        this.payment = payment;
        this.observations = observations;
        this.status = status;
        this.dueDate = dueDate;
        this.paymentDate = paymentDate;
        this.idEnterprise = idEnterprise;
        this.idDocument = idDocument;
        this.document = document;
        this.documentDate = documentDate;
        this.ticket = ticket;
        this.chargeId = chargeId;
        this.ticketUrl = ticketUrl;
        this.ticketId = ticketId;
        this.paymentLink = paymentLink;
        this.transactionId = transactionId;
    }

    public JSONObject toJson() {
        // Created on each call, so no formatter instance is shared between calls. It formats in
        // the JVM default time zone as year-month-day and 24-hour time with seconds.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONObject object = new JSONObject();

        try {
            object.put("IdReceipt", idReceipt);
            object.put("Code", code);
            object.put("Type",type);
            object.put("Client", client);
            object.put("ClientDescription", clientDescription);
            // Written as a JSON number from the double, so a value of 10.5 stays 10.5; the int
            // fields go out as whole numbers.
            object.put("Value", value);
            object.put("Payment", payment);
            object.put("Observations",observations);
            object.put("Status",status);
            // A null date yields a null value, and org.json's put removes the key for null, so the
            // key is left out of the output rather than written as null. The same holds for any
            // null String field such as code or client.
            object.put("DueDate", (dueDate != null ? dateFormat.format(dueDate) : null));
            object.put("PaymentDate", (paymentDate != null ? dateFormat.format(paymentDate) : null));
            object.put("IdEnterprise",idEnterprise);
            object.put("IdDocument",idDocument);
            object.put("Document",document);
            object.put("DocumentDate", (documentDate != null ? dateFormat.format(documentDate) : null));
            object.put("Ticket",ticket);
            object.put("ChargeId",chargeId);
            // The key is spelled "TicketURL", not "TicketUrl", so a receiver matching keys must
            // use this exact spelling.
            object.put("TicketURL", ticketUrl);
            object.put("TicketId",ticketId);
            object.put("PaymentLink",paymentLink);
            object.put("TransactionId",transactionId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

}
