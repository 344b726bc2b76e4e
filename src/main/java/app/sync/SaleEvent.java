/*
 * Represents one event tied to a sale document, with its code, type, description, timestamp and an
 * XML payload, and renders it as JSON. It can be filled in two ways: all at once through the full
 * constructor, or through the no-argument constructor followed by setters. toJson reads whatever
 * values are set when it is called.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleEvent {

    private int idSaleEvent;
    private int event;
    private String code;
    private int type;
    private int document;
    private String description;
    private Date date;
    private String xml;
    private int idDocument;
    private int idEnterprise;

    /**
     * Leaves every field at its Java default. idSaleEvent has no setter, so an object built this
     * way always writes IdSaleEvent as 0.
     */
    public SaleEvent() {
        
    }
    
    public String getCode() {
        return code;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getDocument() {
        return document;
    }

    public int getEvent() {
        return event;
    }

    public int getIdDocument() {
        return idDocument;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public JSONObject toJson() {

        // A new formatter per call, since SimpleDateFormat keeps mutable state. Output uses the
        // device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONObject json = new JSONObject();

        // A JSONException is only printed, and the object built up to that point is still
        // returned.
        try {

            json.put("IdSaleEvent", idSaleEvent);
            json.put("Event", event);
            json.put("Code", code);
            json.put("Type", type);
            json.put("Document", document);
            json.put("Description", description);
            // A null date removes the Date key instead of writing JSON null. A null xml does the
            // same for the XML key.
            json.put("Date", date != null ? df.format(date) : null);
            json.put("XML", xml);
            json.put("IdDocument", idDocument);
            json.put("IdEnterprise", idEnterprise);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    public int getType() {
        return type;
    }

    public String getXml() {
        return xml;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDocument(int document) {
        this.document = document;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setIdDocument(int idDocument) {
        this.idDocument = idDocument;
    }

    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * Sets all ten fields, including idSaleEvent, which no setter can change afterwards.
     */
    public SaleEvent(int idSaleEvent, int event, String code, int type, int document, String description, Date date, String xml, int idDocument, int idEnterprise) {
        this.idSaleEvent = idSaleEvent;
        this.event = event;
        this.code = code;
        this.type = type;
        this.document = document;
        this.description = description;
        this.date = date;
        this.xml = xml;
        this.idDocument = idDocument;
        this.idEnterprise = idEnterprise;
    }
    
}
