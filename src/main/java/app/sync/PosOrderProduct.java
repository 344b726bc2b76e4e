/*
 * Holds one order line's identity, prices, discounts, additions and four tax groups as mutable
 * fields, filled either by the no-argument constructor plus setters or by the all-fields
 * constructor. toJson then copies them into a flat org.json object for sync. Getters and setters
 * are plain field access with no checks or derived values, so whatever was set is exactly what
 * toJson writes. Nothing here computes totalPrice from unitPrice and quantity or applies a
 * discount, so keeping those figures consistent is up to the code that fills the line.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order line as sent to sync. toJson writes every field under a fixed key, so the key
 * spellings are the format the receiver expects.
 */
public class PosOrderProduct {

    /**
     * Written under the key "IdPosOrderProduct"; it is 0 on a line built with the no-argument
     * constructor until setIdPosOrderProduct runs.
     */
    private int idPosOrderProduct;
    private String code;
    private String description;
    private int type;
    private double unitPrice;
    private double quantity;
    /**
     * Stored on its own: setQuantity and setUnitPrice leave it unchanged, so a quantity of 2 at
     * 5.0 keeps whatever total was last set.
     */
    private double totalPrice;
    private double discount;
    private int discountType;
    /**
     * An int CFOP code, written under the all-caps key "CFOP" rather than "Cfop".
     */
    private int cfop;
    /**
     * Ties the line to its order; toJson writes it as "IdPosOrder".
     */
    private int idPosOrder;
    private boolean printed;
    /**
     * Written under "TempID" with a capital D, one of the two keys that break the PascalCase
     * pattern.
     */
    private int tempId;
    private String observations;
    private int idPosProduct;
    private String grill;
    /**
     * Each amount field here sits beside a percentage field, and nothing keeps the two in step:
     * setting discount to 2.0 leaves discountPercentage at its previous value.
     */
    private double discountPercentage;
    private double addition;
    private double additionPercentage;
    private double discountUserPercentage;
    private double discountUser;
    /**
     * Each of the four tax groups has a value, a Calc and a Part field; toJson writes them group
     * by group, from 1 to 4.
     */
    private double taxValue1;
    private double taxValue1Calc;
    private double taxValue1Part;
    private double taxValue2;
    private double taxValue2Calc;
    private double taxValue2Part;
    private double taxValue3;
    private double taxValue3Calc;
    private double taxValue3Part;
    private double taxValue4;
    private double taxValue4Calc;
    private double taxValue4Part;
    /**
     * Free text written under "Options"; if it is null, the key is absent from the output.
     */
    private String options;

    /**
     * Leaves numbers at 0, flags false and strings null. org.json drops a key whose value is null,
     * so unset strings are left out of toJson.
     */
    public PosOrderProduct( ) { }

    public double getTaxValue3Part() {
        return taxValue3Part;
    }

    public double getTaxValue4() {
        return taxValue4;
    }

    public double getTaxValue4Calc() {
        return taxValue4Calc;
    }

    public double getTaxValue4Part() {
        return taxValue4Part;
    }

    /**
     * tempId is a plain int with no uniqueness check in this class.
     */
    public int getTempId() {
        return tempId;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public int getType() {
        return type;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    /**
     * Read back exactly as set; toJson writes it as the JSON boolean "Printed".
     */
    public boolean isPrinted() {
        return printed;
    }

    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAdditionPercentage(double additionPercentage) {
        this.additionPercentage = additionPercentage;
    }

    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setDiscountUser(double discountUser) {
        this.discountUser = discountUser;
    }

    public void setDiscountUserPercentage(double discountUserPercentage) {
        this.discountUserPercentage = discountUserPercentage;
    }

    public void setGrill(String grill) {
        this.grill = grill;
    }

    public void setIdPosOrder(int idPosOrder) {
        this.idPosOrder = idPosOrder;
    }

    public void setIdPosOrderProduct(int idPosOrderProduct) {
        this.idPosOrderProduct = idPosOrderProduct;
    }

    public void setIdPosProduct(int idPosProduct) {
        this.idPosProduct = idPosProduct;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public double getAddition() {
        return addition;
    }

    /**
     * Changes only quantity; totalPrice has to be set separately to match.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getAdditionPercentage() {
        return additionPercentage;
    }

    public void setTaxValue1(double taxValue1) {
        this.taxValue1 = taxValue1;
    }

    public int getCfop() {
        return cfop;
    }

    public void setTaxValue1Calc(double taxValue1Calc) {
        this.taxValue1Calc = taxValue1Calc;
    }

    public String getCode() {
        return code;
    }

    public void setTaxValue1Part(double taxValue1Part) {
        this.taxValue1Part = taxValue1Part;
    }

    public String getDescription() {
        return description;
    }

    public void setTaxValue2(double taxValue2) {
        this.taxValue2 = taxValue2;
    }

    public double getDiscount() {
        return discount;
    }

    public void setTaxValue2Calc(double taxValue2Calc) {
        this.taxValue2Calc = taxValue2Calc;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setTaxValue2Part(double taxValue2Part) {
        this.taxValue2Part = taxValue2Part;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setTaxValue3(double taxValue3) {
        this.taxValue3 = taxValue3;
    }

    public double getDiscountUser() {
        return discountUser;
    }

    public void setTaxValue3Calc(double taxValue3Calc) {
        this.taxValue3Calc = taxValue3Calc;
    }

    public double getDiscountUserPercentage() {
        return discountUserPercentage;
    }

    public void setTaxValue3Part(double taxValue3Part) {
        this.taxValue3Part = taxValue3Part;
    }

    public String getGrill() {
        return grill;
    }

    public void setTaxValue4(double taxValue4) {
        this.taxValue4 = taxValue4;
    }

    public int getIdPosOrder() {
        return idPosOrder;
    }

    public void setTaxValue4Calc(double taxValue4Calc) {
        this.taxValue4Calc = taxValue4Calc;
    }

    public int getIdPosOrderProduct() {
        return idPosOrderProduct;
    }

    public void setTaxValue4Part(double taxValue4Part) {
        this.taxValue4Part = taxValue4Part;
    }

    public int getIdPosProduct() {
        return idPosProduct;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    /**
     * Keys are PascalCase except "CFOP" and "TempID". Renaming one changes what the receiver sees.
     * On a JSONException the trace is printed and the object built so far is returned, so every
     * key after the failing put is missing. org.json's put refuses NaN or infinite doubles, so a
     * price such as 0.0/0.0 stops the fill at that field.
     */
    public JSONObject toJson() {
        // A fresh object is built on each call, so it reflects the fields at that moment and later
        // setter calls do not change an object already returned.
        JSONObject json = new JSONObject();

        // The puts run in a fixed order and the first exception skips every put after it, so the
        // order of these lines decides which keys survive a failure.
        try {
            // Int and boolean puts cannot fail, so only the double fields can stop the fill early.
            json.put("IdPosOrderProduct", idPosOrderProduct);
            json.put("Code", code);
            json.put("Description", description);
            json.put("Type", type);
            // The first double put. If unitPrice is 0.0/0.0, the result holds only
            // IdPosOrderProduct, Code, Description and Type, and fewer when code or description is
            // null.
            json.put("UnitPrice", unitPrice);
            json.put("Quantity", quantity);
            json.put("TotalPrice", totalPrice);
            json.put("Discount", discount);
            json.put("DiscountType", discountType);
            json.put("CFOP", cfop);
            json.put("IdPosOrder", idPosOrder);
            json.put("Printed", printed);
            json.put("TempID", tempId);
            // A null observations or grill here removes the key rather than writing a JSON null.
            json.put("Observations", observations);
            json.put("IdPosProduct", idPosProduct);
            json.put("Grill", grill);
            json.put("DiscountPercentage", discountPercentage);
            json.put("Addition", addition);
            json.put("AdditionPercentage", additionPercentage);
            json.put("DiscountUserPercentage", discountUserPercentage);
            json.put("DiscountUser", discountUser);
            json.put("TaxValue1", taxValue1);
            json.put("TaxValue1Calc", taxValue1Calc);
            json.put("TaxValue1Part", taxValue1Part);
            json.put("TaxValue2", taxValue2);
            json.put("TaxValue2Calc", taxValue2Calc);
            json.put("TaxValue2Part", taxValue2Part);
            json.put("TaxValue3", taxValue3);
            json.put("TaxValue3Calc", taxValue3Calc);
            json.put("TaxValue3Part", taxValue3Part);
            json.put("TaxValue4", taxValue4);
            json.put("TaxValue4Calc", taxValue4Calc);
            json.put("TaxValue4Part", taxValue4Part);
            // Options is the last key, so it is the first one lost when any earlier put fails.
            json.put("Options", options);

        } catch (JSONException e) {
            // The exception is printed and not rethrown, so a caller cannot tell a partial object
            // from a complete one.
            e.printStackTrace();
        }

        // Reached on both the normal path and the failure path.
        return json;
    }

    /**
     * Stores the total as given, with no check against unitPrice times quantity.
     */
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getObservations() {
        return observations;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOptions() {
        return options;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getTaxValue1() {
        return taxValue1;
    }

    public double getTaxValue1Calc() {
        return taxValue1Calc;
    }

    public double getTaxValue1Part() {
        return taxValue1Part;
    }

    public double getTaxValue2() {
        return taxValue2;
    }

    public double getTaxValue2Calc() {
        return taxValue2Calc;
    }

    public double getTaxValue2Part() {
        return taxValue2Part;
    }

    public double getTaxValue3() {
        return taxValue3;
    }

    public double getTaxValue3Calc() {
        return taxValue3Calc;
    }

    /**
     * The parameters follow the field declaration order. Many neighbours are doubles, so swapping
     * two of them (for example taxValue1Calc and taxValue1Part) still compiles and silently mixes
     * up the values.
     */
    public PosOrderProduct(int idPosOrderProduct, String code, String description, int type,
                         double unitPrice, double quantity, double totalPrice, double discount,
                         int discountType, int cfop, int idPosOrder, boolean printed,
                         int tempId, String observations, int idPosProduct, String grill,
                         double discountPercentage, double addition, double additionPercentage,
                         double discountUserPercentage, double discountUser, double taxValue1,
                         double taxValue1Calc, double taxValue1Part, double taxValue2,
                         double taxValue2Calc, double taxValue2Part, double taxValue3,
                         double taxValue3Calc, double taxValue3Part, double taxValue4,
                         double taxValue4Calc, double taxValue4Part, String options) {
        this.idPosOrderProduct = idPosOrderProduct;
        this.code = code;
        this.description = description;
        this.type = type;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.discount = discount;
        this.discountType = discountType;
        this.cfop = cfop;
        this.idPosOrder = idPosOrder;
        this.printed = printed;
        this.tempId = tempId;
        this.observations = observations;
        this.idPosProduct = idPosProduct;
        this.grill = grill;
        this.discountPercentage = discountPercentage;
        this.addition = addition;
        this.additionPercentage = additionPercentage;
        this.discountUserPercentage = discountUserPercentage;
        this.discountUser = discountUser;
        this.taxValue1 = taxValue1;
        this.taxValue1Calc = taxValue1Calc;
        this.taxValue1Part = taxValue1Part;
        this.taxValue2 = taxValue2;
        this.taxValue2Calc = taxValue2Calc;
        this.taxValue2Part = taxValue2Part;
        this.taxValue3 = taxValue3;
        this.taxValue3Calc = taxValue3Calc;
        this.taxValue3Part = taxValue3Part;
        this.taxValue4 = taxValue4;
        this.taxValue4Calc = taxValue4Calc;
        this.taxValue4Part = taxValue4Part;
        this.options = options;
    }
}
