/*
 * Holds one sale line: product identity, prices and quantity, discount and addition amounts with
 * percentages, and four tax groups of value, Calc and Part figures. It also holds a CFOP number
 * and the observations and options texts. Values are only stored, and no setter recomputes another
 * field. toJson copies most fields into a JSONObject, while barcode, sequence, selected and
 * lineNumber stay local.
 */
package app.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so Java serialisation derives one from the class shape. Adding,
 * removing or retyping a field makes items serialised before the change fail to read back.
 */
public class SaleItem implements Serializable {
    /**
     * Written to JSON under the key IdPosProduct, not IdProduct.
     */
    private int    idProduct                 ;
    private String code                      ;
    private String grill                     ;
    private String description               ;
    private int    type                      ;
    private double unitPrice                 ;
    private double quantity                  ;
    private double totalPrice                ;
    private double discount                  ;
    private int    discountType              ;
    private double discountPercentage        ;
    private double addition                  ;
    private double additionPercentage        ;
    private double discountUser              ;
    private double discountUserPercentage    ;
    private double taxValue1                 ;
    private double taxValue1Calc             ;
    private double taxValue1Part             ;
    private double taxValue2                 ;
    private double taxValue2Calc             ;
    private double taxValue2Part             ;
    private double taxValue3                 ;
    private double taxValue3Calc             ;
    private double taxValue3Part             ;
    private double taxValue4                 ;
    private double taxValue4Calc             ;
    private double taxValue4Part             ;
    private int    cfop                      ;
    private int    idPos                     ;
    /**
     * Only setBarcode sets barcode; neither constructor assigns it and toJson leaves it out.
     */
    private String barcode                   ;
    private String observations              ;
    private String options                   ;
    /**
     * Neither constructor sets sequence, selected or lineNumber, so they start at 0, false and 0,
     * and toJson omits them.
     */
    private int    sequence                  ;
    private boolean selected;
    private int lineNumber;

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

    public int getSequence() {
        return sequence;
    }

    /**
     * Leaves every number at 0 and every String at null. org.json's put with a null value removes
     * the key, so toJson then drops those String keys.
     */
    public SaleItem()
    {

    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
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
     * Builds a new object on each call, so later setter changes appear only in a later call. put
     * throws for a NaN or infinite double, and the single catch then stops there, leaving only the
     * keys written before it.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("IdPosProduct", this.idProduct);
            jsonObject.put("Code", this.code);
            jsonObject.put("Grill", this.grill);
            jsonObject.put("Description", this.description);
            jsonObject.put("Type", this.type);
            jsonObject.put("UnitPrice", this.unitPrice);
            jsonObject.put("Quantity", this.quantity);
            jsonObject.put("TotalPrice", this.totalPrice);
            jsonObject.put("Discount", this.discount);
            jsonObject.put("DiscountType", this.discountType);
            jsonObject.put("DiscountPercentage", this.discountPercentage);
            jsonObject.put("Addition", this.addition);
            jsonObject.put("AdditionPercentage", this.additionPercentage);
            jsonObject.put("DiscountUser", this.discountUser);
            jsonObject.put("DiscountUserPercentage", this.discountUserPercentage);
            jsonObject.put("TaxValue1", this.taxValue1);
            jsonObject.put("TaxValue1Calc", this.taxValue1Calc);
            jsonObject.put("TaxValue1Part", this.taxValue1Part);
            jsonObject.put("TaxValue2", this.taxValue2);
            jsonObject.put("TaxValue2Calc", this.taxValue2Calc);
            jsonObject.put("TaxValue2Part", this.taxValue2Part);
            jsonObject.put("TaxValue3", this.taxValue3);
            jsonObject.put("TaxValue3Calc", this.taxValue3Calc);
            jsonObject.put("TaxValue3Part", this.taxValue3Part);
            jsonObject.put("TaxValue4", this.taxValue4);
            jsonObject.put("TaxValue4Calc", this.taxValue4Calc);
            jsonObject.put("TaxValue4Part", this.taxValue4Part);
            jsonObject.put("Observations", this.observations);
            jsonObject.put("Options", this.options);
            // Type is put a second time with the same value, and the second put replaces the
            // first, so the object holds one Type key.
            jsonObject.put("Type", this.type);
            jsonObject.put("CFOP", this.cfop);
            jsonObject.put("IdPos", this.idPos);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getObservations() {
        return observations;
    }

    public String getOptions() {
        return options;
    }

    /**
     * Setters only store. Changing addition, discount, quantity or unitPrice leaves totalPrice and
     * the matching percentage as they were, so any derived figure has to be set separately.
     */
    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAdditionPercentage(double additionPercentage) {
        this.additionPercentage = additionPercentage;
    }

    /**
     * cfop is an int, so leading zeros of a textual value are not kept.
     */
    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    /**
     * code, grill and description are sent as given: an empty string is written as an empty value,
     * while null drops the key.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * Stored independently of discount, and nothing checks that the two agree, so a percentage of
     * 10 can sit beside a discount of 0.
     */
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

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * This is the id that toJson sends as IdPosProduct.
     */
    public void setIdProduct(int idProduct) {
        this.idProduct = idProduct;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * observations and options may be null, and toJson then omits their keys rather than writing
     * null.
     */
    public void setObservations(String observations) {
        this.observations = observations;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * selected and lineNumber never reach JSON, but they survive Java serialisation because they
     * are not transient.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getAddition()
    {
        return addition;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getAdditionPercentage() {
        return additionPercentage;
    }

    /**
     * Each tax group has three separate doubles (value, Calc and Part), set one by one; none is
     * derived from another here.
     */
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

    public String getBarcode() {
        return barcode;
    }

    public void setTaxValue4Calc(double taxValue4Calc) {
        this.taxValue4Calc = taxValue4Calc;
    }

    public int getIdProduct() {
        return idProduct;
    }

    public void setTaxValue4Part(double taxValue4Part) {
        this.taxValue4Part = taxValue4Part;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * totalPrice is whatever was last set and is not checked against unitPrice × quantity, so 2 ×
     * 3.50 can be stored with any total.
     */
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setType(int type) {
        this.type = type;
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
     * Parameters follow the field order except idPos, which comes last after observations and
     * options. barcode, sequence, selected and lineNumber have no parameter and keep their
     * defaults.
     */
    public SaleItem(int idProduct, String code, String grill, String description, int type, double unitPrice, double quantity, double totalPrice,
                    double discount, int discountType, double discountPercentage, double addition, double additionPercentage,
                    double discountUser, double discountUserPercentage, double taxValue1, double taxValue1Calc, double taxValue1Part,
                    double taxValue2, double taxValue2Calc, double taxValue2Part, double taxValue3, double taxValue3Calc, double taxValue3Part,
                    double taxValue4, double taxValue4Calc, double taxValue4Part, int cfop, String observations, String options,
                    int idPos)
    {
        this.idProduct = idProduct;
        this.code = code;
        this.grill = grill;
        this.description = description;
        this.type = type;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.discount = discount;
        this.discountType = discountType;
        this.discountPercentage = discountPercentage;
        this.addition = addition;
        this.additionPercentage = additionPercentage;
        this.discountUser = discountUser;
        this.discountUserPercentage = discountUserPercentage;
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
        this.cfop = cfop;
        this.idPos = idPos;
        this.observations = observations;
        this.options = options;
    }
}
