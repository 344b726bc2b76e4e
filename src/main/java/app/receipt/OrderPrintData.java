/*
 * Holds an order ticket's header values, set and read through plain accessors, and its sections.
 * The sections list is final and created empty. getSections returns it live, so a writer adds
 * PrintSection objects to it and they stay in the order added.
 */
package app.receipt;

import java.util.ArrayList;

/**
 * A kitchen/order ticket: header image, title, date, time, attendant and its sections.
 */
public class OrderPrintData {

    private byte[] image;
    private String title;
    private String date;
    private String time;
    private String attendant;
    private final ArrayList<PrintSection> sections = new ArrayList<>();

    public byte[] getImage() { return image; }
    public void setImage(byte[] image) { this.image = image; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getAttendant() { return attendant; }
    public void setAttendant(String attendant) { this.attendant = attendant; }
    public ArrayList<PrintSection> getSections() { return sections; }
}
