/*
 * Carries one product line of an order: code, description, type, prices, quantity, seven tax slots
 * of three amounts each, a CFOP code, discount and addition amounts with their percentages, a
 * grill text and two ids. Values arrive through the long positional constructor or through setters
 * and are read back through getters. toJson turns them into an org.json object whose keys mostly
 * mirror the field names. Nothing here computes totals or taxes; every amount is stored exactly as
 * given.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderProduct {
    private String code;
    private String description;
    private double quantity;
    private int type;
    private double unitPrice;
    /**
     * Stored as passed. No code in this class derives it from unitPrice, quantity, discounts or
     * additions.
     */
    private double totalPrice;
    /**
     * Seven numbered tax slots, each made of a base value plus a Calc and a Part amount. The class
     * treats all 21 fields alike, storing them and serializing them with the slot number in the
     * key.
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
    private double taxValue5;
    private double taxValue5Calc;
    private double taxValue5Part;
    private double taxValue6;
    private double taxValue6Calc;
    private double taxValue6Part;
    private double taxValue7;
    private double taxValue7Calc;
    private double taxValue7Part;
    private int cfop;

    private double discount;
    private double discountPercentage;
    private double addition;
    private double additionPercentage;
    private String grill;

    /**
     * A second discount pair, serialized next to the plain discount pair as DiscountUser and
     * DiscountUserPercentage.
     */
    private double discountUser;
    private double discountUserPercentage;

    private double extraValue;
    private double extraPercentage;


    /**
     * Set only by the full constructor, since no setter exists. Objects built with the no-arg
     * constructor therefore serialize IdOrderProduct and IdOrder as 0.
     */
    private int idOrderProduct;

    private int idOrder;


    /**
     * The parameter order differs from the field order: unitPrice comes before quantity, and the
     * discount, addition, grill, user discount and extra values follow cfop. Twenty-four doubles
     * run in a row from unitPrice to taxValue7Part. Swapping two of them still compiles and
     * silently stores values in the wrong fields, so callers must match this order exactly.
     */
    public OrderProduct(int idOrderProduct,
                        String code,
                        String description,
                        int type,
                        double unitPrice,
                        double quantity,
                        double totalPrice,

                        double taxValue1,
                        double taxValue1Calc,
                        double taxValue1Part,
                        double taxValue2,
                        double taxValue2Calc,
                        double taxValue2Part,
                        double taxValue3,
                        double taxValue3Calc,
                        double taxValue3Part,
                        double taxValue4,
                        double taxValue4Calc,
                        double taxValue4Part,
                        double taxValue5,
                        double taxValue5Calc,
                        double taxValue5Part,
                        double taxValue6,
                        double taxValue6Calc,
                        double taxValue6Part,
                        double taxValue7,
                        double taxValue7Calc,
                        double taxValue7Part,
                        int cfop,
                        double discount,
                        double discountPercentage,
                        double addition,
                        double additionPercentage,
                        String grill,
                        double discountUser,
                        double discountUserPercentage, double extraValue, double extraPercentage,
                        int idOrder) {

        this.idOrderProduct=idOrderProduct;
        this.code = code;
        this.description = description;
        this.type = type;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.totalPrice = totalPrice;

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

        this.taxValue5 = taxValue5;
        this.taxValue5Calc = taxValue5Calc;
        this.taxValue5Part = taxValue5Part;

        this.taxValue6 = taxValue6;
        this.taxValue6Calc = taxValue6Calc;
        this.taxValue6Part = taxValue6Part;

        this.taxValue7 = taxValue7;
        this.taxValue7Calc = taxValue7Calc;
        this.taxValue7Part = taxValue7Part;

        this.cfop = cfop;

        this.discount = discount;
        this.discountPercentage = discountPercentage;

        this.addition = addition;
        this.additionPercentage = additionPercentage;

        this.grill=grill;

        this.discountUser = discountUser;
        this.discountUserPercentage = discountUserPercentage;

        this.extraValue=extraValue;
        this.extraPercentage=extraPercentage;

        this.idOrder=idOrder;

    }

    /**
     * Leaves every number at zero and the code, description and grill strings null. toJson leaves
     * out the keys for those null strings.
     */
    public OrderProduct(){

    }

    /**
     * Only the slot 5 to 7 getters are grouped here. The remaining accessors are interleaved
     * further down in no fixed order, and none of them validates or rounds its value.
     */
    public double getTaxValue5() {
        return taxValue5;
    }

    public double getTaxValue5Calc() {
        return taxValue5Calc;
    }

    public double getTaxValue5Part() {
        return taxValue5Part;
    }

    public double getTaxValue6() {
        return taxValue6;
    }

    public double getTaxValue6Calc() {
        return taxValue6Calc;
    }

    public double getTaxValue6Part() {
        return taxValue6Part;
    }

    public double getTaxValue7() {
        return taxValue7;
    }

    public double getTaxValue7Calc() {
        return taxValue7Calc;
    }

    public double getTaxValue7Part() {
        return taxValue7Part;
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

    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAdditionPercentage(double additionPercentage) {
        this.additionPercentage = additionPercentage;
    }

    public void setExtraValue(double extraValue) {
        this.extraValue = extraValue;
    }

    public void setExtraPercentage(double extraPercentage) {
        this.extraPercentage = extraPercentage;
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

    public void setDiscountUser(double discountUser) {
        this.discountUser = discountUser;
    }

    public void setDiscountUserPercentage(double discountUserPercentage) {
        this.discountUserPercentage = discountUserPercentage;
    }


    public void setGrill(String grill) {
        this.grill = grill;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setTaxValue1(double taxValue1) {
        this.taxValue1 = taxValue1;
    }

    public double getAddition() {
        return addition;
    }

    public void setTaxValue1Calc(double taxValue1Calc) {
        this.taxValue1Calc = taxValue1Calc;
    }

    public double getAdditionPercentage() {
        return additionPercentage;
    }

    public void setTaxValue1Part(double taxValue1Part) {
        this.taxValue1Part = taxValue1Part;
    }

    public double getExtraValue() {
        return extraValue;
    }

    public void setTaxValue2(double taxValue2) {
        this.taxValue2 = taxValue2;
    }

    public double getExtraPercentage() {
        return extraPercentage;
    }

    public void setTaxValue2Calc(double taxValue2Calc) {
        this.taxValue2Calc = taxValue2Calc;
    }

    public int getCfop() {
        return cfop;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public double getDiscountUser() {
        return discountUser;
    }

    public double getDiscountUserPercentage() {
        return discountUserPercentage;
    }



    public String getGrill() {
        return grill;
    }

    /**
     * Builds a new object from the current field values on each call. org.json removes a key when
     * given a null value, so a null code, description or grill leaves that key absent rather than
     * set to JSON null. A NaN or infinite amount makes put throw a JSONException, which is only
     * printed. The returned object then lacks that key and every later one: for example, a NaN
     * taxValue3 drops everything from TaxValue3 through IdOrder.
     */
    public JSONObject toJson() {
        JSONObject jt = new JSONObject();
        try {
            jt.put("IdOrderProduct", idOrderProduct);
            jt.put("Code", code);
            jt.put("Description", description);
            jt.put("Type", type);
            jt.put("UnitPrice", unitPrice);
            jt.put("Quantity", quantity);
            jt.put("TotalPrice", totalPrice);

            jt.put("TaxValue1", taxValue1);
            jt.put("TaxValue1Calc", taxValue1Calc);
            jt.put("TaxValue1Part", taxValue1Part);
            jt.put("TaxValue2", taxValue2);
            jt.put("TaxValue2Calc", taxValue2Calc);
            jt.put("TaxValue2Part", taxValue2Part);
            jt.put("TaxValue3", taxValue3);
            jt.put("TaxValue3Calc", taxValue3Calc);
            jt.put("TaxValue3Part", taxValue3Part);
            jt.put("TaxValue4", taxValue4);
            jt.put("TaxValue4Calc", taxValue4Calc);
            jt.put("TaxValue4Part", taxValue4Part);

            jt.put("TaxValue5", taxValue5);
            jt.put("TaxValue5Calc", taxValue5Calc);
            jt.put("TaxValue5Part", taxValue5Part);

            jt.put("TaxValue6", taxValue6);
            jt.put("TaxValue6Calc", taxValue6Calc);
            jt.put("TaxValue6Part", taxValue6Part);

            jt.put("TaxValue7", taxValue7);
            jt.put("TaxValue7Calc", taxValue7Calc);
            jt.put("TaxValue7Part", taxValue7Part);

            // The only key written in all capitals, unlike the field-name style of the others.
            jt.put("CFOP", cfop);
            jt.put("Discount", discount);
            jt.put("DiscountPercentage", discountPercentage);
            jt.put("Addition", addition);
            jt.put("AdditionPercentage", additionPercentage);
            jt.put("DiscountUser", discountUser);
            jt.put("DiscountUserPercentage", discountUserPercentage);
            // extraValue and extraPercentage go out under the AdditionUser names, not their own.
            // Anything reading this JSON must look for those keys.
            jt.put("AdditionUser", extraValue);
            jt.put("AdditionUserPercentage", extraPercentage);
            jt.put("Grill", grill);
            jt.put("IdOrder",idOrder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jt;
    }


    public void setTaxValue5Calc(double taxValue5Calc) {
        this.taxValue5Calc = taxValue5Calc;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setTaxValue2Part(double taxValue2Part) {
        this.taxValue2Part = taxValue2Part;
    }

    public double getTaxValue1() {
        return taxValue1;
    }

    public void setTaxValue3(double taxValue3) {
        this.taxValue3 = taxValue3;
    }

    public double getTaxValue1Calc() {
        return taxValue1Calc;
    }

    public void setTaxValue3Calc(double taxValue3Calc) {
        this.taxValue3Calc = taxValue3Calc;
    }

    public double getTaxValue1Part() {
        return taxValue1Part;
    }

    public void setTaxValue3Part(double taxValue3Part) {
        this.taxValue3Part = taxValue3Part;
    }

    public double getTaxValue2() {
        return taxValue2;
    }

    public void setTaxValue4(double taxValue4) {
        this.taxValue4 = taxValue4;
    }

    public double getTaxValue2Calc() {
        return taxValue2Calc;
    }

    public void setTaxValue4Calc(double taxValue4Calc) {
        this.taxValue4Calc = taxValue4Calc;
    }

    public double getTaxValue2Part() {
        return taxValue2Part;
    }

    public void setTaxValue4Part(double taxValue4Part) {
        this.taxValue4Part = taxValue4Part;
    }

    public double getTaxValue3() {
        return taxValue3;
    }

    public void setTaxValue5(double taxValue5) {
        this.taxValue5 = taxValue5;
    }

    public double getTaxValue3Calc() {
        return taxValue3Calc;
    }

    public void setTaxValue5Part(double taxValue5Part) {
        this.taxValue5Part = taxValue5Part;
    }

    public double getTaxValue3Part() {
        return taxValue3Part;
    }

    public void setTaxValue6(double taxValue6) {
        this.taxValue6 = taxValue6;
    }

    public double getTaxValue4() {
        return taxValue4;
    }

    public void setTaxValue6Calc(double taxValue6Calc) {
        this.taxValue6Calc = taxValue6Calc;
    }

    public double getTaxValue4Calc() {
        return taxValue4Calc;
    }

    public void setTaxValue6Part(double taxValue6Part) {
        this.taxValue6Part = taxValue6Part;
    }

    public double getTaxValue4Part() {
        return taxValue4Part;
    }

    public void setTaxValue7(double taxValue7) {
        this.taxValue7 = taxValue7;
    }

    public void setTaxValue7Calc(double taxValue7Calc) {
        this.taxValue7Calc = taxValue7Calc;
    }

    public void setTaxValue7Part(double taxValue7Part) {
        this.taxValue7Part = taxValue7Part;
    }

    /**
     * Changing totalPrice does not touch unitPrice or quantity, nor the other way round; keeping
     * them consistent is up to the caller.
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
}
