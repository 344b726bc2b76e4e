/*
 * Mutable holder for a product ticket, filled through setters and read through getters; each field
 * stays null until its setter runs.
 */
package app.receipt;

/**
 * A product ticket: date and time, an optional image, the product description and its observations.
 */
public class SectionFooter {

    private String date;
    private String time;
    /**
     * The image array is kept and returned by reference, so changes made to it after setImage show
     * through getImage.
     */
    private byte[] image;
    private String description;
    private String observations;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public byte[] getImage() { return image; }
    public void setImage(byte[] image) { this.image = image; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getObservations() { return observations; }
    public void setObservations(String observations) { this.observations = observations; }
}
