/*
 * Mutable holder for one sale record: id, quantity, type, and the description, name, code,
 * observations and options texts, with plain getters and setters and no validation.
 */
package app.sync;

public class SaleRecord
{
    private int id     ;
    /**
     * quantity is an int here, unlike the double quantity of SaleItem, so fractional quantities
     * cannot be held.
     */
    private int quantity;
    private int type   ;
    private String description  ;
    private String name         ;
    private String code         ;
    private String observations ;
    private String options      ;

    public String getObservations() {
        return observations;
    }

    public String getOptions() {
        return options;
    }

    public int getId() {
        return id;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Leaves numbers at 0 and texts at null until the setters run.
     */
    public SaleRecord()
    {

    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(int type) {
        this.type = type;
    }
}
