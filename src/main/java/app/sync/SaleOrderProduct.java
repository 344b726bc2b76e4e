/*
 * Carries one order line as plain mutable fields: code, description, type, price, quantity and
 * total, seven tax slots, a CFOP code, two discount and addition pairs, grill, and the ids of the
 * line and its order. A line is built either by the all-fields constructor or by the no-argument
 * constructor followed by setters, and neither route validates anything. toJson copies the fields
 * into a new org.json object under PascalCase keys; SaleOrder's toJson leaves its items out, so
 * this method is what turns each line into JSON.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product line of an order, with seven tax slots, each a triple of value, Calc and Part. No
 * field is derived from another here. Setting unitPrice 2.5 and quantity 4 leaves totalPrice
 * unchanged, so the caller must set 10.0 itself.
 */
public class SaleOrderProduct {
    /**
     * Written first in toJson as "IdOrderProduct", an int put, so it is present even when a later
     * double put throws.
     */
    private int idOrderProduct;
    private String code;
    private String description;
    private int type;
    private double unitPrice;
    private double quantity;
    private double totalPrice;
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
    /**
     * Held as an int, so a code that arrives as text must be parsed before setCfop, and any
     * leading zero is lost, "0123" becoming 123.
     */
    private int cfop;
    /**
     * Each adjustment comes as an amount and a percentage stored side by side with no link:
     * setting discountPercentage to 10 leaves discount at its earlier value, for example 0.
     */
    private double discount;
    private double discountPercentage;
    private double addition;
    private double additionPercentage;
    /**
     * The only String field after description; toJson writes it near the end, after the user pairs
     * and just before "IdOrder".
     */
    private String grill;
    /**
     * A second adjustment pair kept apart from discount and addition above; the setters of one
     * pair never touch the other.
     */
    private double discountUser;
    private double discountUserPercentage;
    private double additionUser;
    private double additionUserPercentage;
    /**
     * idOrder and idOrderProduct have neither getter nor setter. They can only come from the full
     * constructor and are read back only through toJson.
     */
    private int idOrder;

    /**
     * Getters for slots 5 to 7 sit here and those for slots 1 to 4 at the end of the class; all
     * twenty-one tax values have both a getter and a setter.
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

    /**
     * Setters store their argument unchanged with no range check, so negative or NaN amounts are
     * accepted here and only surface later when toJson throws on NaN or infinity.
     */
    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAdditionPercentage(double additionPercentage) {
        this.additionPercentage = additionPercentage;
    }

    public void setAdditionUser(double additionUser) {
        this.additionUser = additionUser;
    }

    public void setAdditionUserPercentage(double additionUserPercentage) {
        this.additionUserPercentage = additionUserPercentage;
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

    /**
     * Kept as a double, so fractional amounts such as 0.5 are stored as given with no rounding.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setTaxValue1(double taxValue1) {
        this.taxValue1 = taxValue1;
    }

    public void setTaxValue1Calc(double taxValue1Calc) {
        this.taxValue1Calc = taxValue1Calc;
    }

    public void setTaxValue1Part(double taxValue1Part) {
        this.taxValue1Part = taxValue1Part;
    }

    public void setTaxValue2(double taxValue2) {
        this.taxValue2 = taxValue2;
    }

    public void setTaxValue2Calc(double taxValue2Calc) {
        this.taxValue2Calc = taxValue2Calc;
    }

    public void setTaxValue2Part(double taxValue2Part) {
        this.taxValue2Part = taxValue2Part;
    }

    public void setTaxValue3(double taxValue3) {
        this.taxValue3 = taxValue3;
    }

    public void setTaxValue3Calc(double taxValue3Calc) {
        this.taxValue3Calc = taxValue3Calc;
    }

    public void setTaxValue3Part(double taxValue3Part) {
        this.taxValue3Part = taxValue3Part;
    }

    public void setTaxValue4(double taxValue4) {
        this.taxValue4 = taxValue4;
    }

    public void setTaxValue4Calc(double taxValue4Calc) {
        this.taxValue4Calc = taxValue4Calc;
    }

    public void setTaxValue4Part(double taxValue4Part) {
        this.taxValue4Part = taxValue4Part;
    }

    public void setTaxValue5(double taxValue5) {
        this.taxValue5 = taxValue5;
    }

    public void setTaxValue5Calc(double taxValue5Calc) {
        this.taxValue5Calc = taxValue5Calc;
    }

    public void setTaxValue5Part(double taxValue5Part) {
        this.taxValue5Part = taxValue5Part;
    }

    public void setTaxValue6(double taxValue6) {
        this.taxValue6 = taxValue6;
    }

    public void setTaxValue6Calc(double taxValue6Calc) {
        this.taxValue6Calc = taxValue6Calc;
    }

    public void setTaxValue6Part(double taxValue6Part) {
        this.taxValue6Part = taxValue6Part;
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
     * Takes the line total as given, with no rounding: 3 times 0.1 computed by the caller as
     * 0.30000000000000004 is stored and written with all its digits.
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

    /**
     * Forty positional arguments: the seven tax triples, then cfop, the discount and addition
     * pairs, grill, and the user discount and addition pairs. Nearly all are doubles, so a shifted
     * argument compiles and lands in the wrong field.
     */
    public SaleOrderProduct(int idOrderProduct, String code, String description, int type, double unitPrice, double quantity, double totalPrice, double taxValue1,
                         double taxValue1Calc, double taxValue1Part, double taxValue2, double taxValue2Calc, double taxValue2Part, double taxValue3, double taxValue3Calc,
                         double taxValue3Part, double taxValue4, double taxValue4Calc, double taxValue4Part, double taxValue5, double taxValue5Calc, double taxValue5Part,
                         double taxValue6, double taxValue6Calc, double taxValue6Part, double taxValue7,double taxValue7Calc,
                         double taxValue7Part, int cfop, double discount, double discountPercentage, double addition, double additionPercentage, String grill, double discountUser,
                         double discountUserPercentage, double additionUser, double additionUserPercentage, int idOrder) {
        // Copies each argument into the field of the same name, in parameter order, with no
        // checks, so a null code or a zero quantity is kept as given.
        this.idOrderProduct = idOrderProduct;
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
        // cfop, the plain discount and addition pairs and grill follow the seventh tax slot, the
        // same order toJson uses except that toJson writes Grill after the user pairs.
        this.cfop = cfop;
        this.discount = discount;
        this.discountPercentage = discountPercentage;
        this.addition = addition;
        this.additionPercentage = additionPercentage;
        this.grill = grill;
        this.discountUser = discountUser;
        this.discountUserPercentage = discountUserPercentage;
        this.additionUser = additionUser;
        this.additionUserPercentage = additionUserPercentage;
        // idOrder comes last both in the parameter list and in toJson's output.
        this.idOrder = idOrder;
    }
    /**
     * Leaves idOrderProduct and idOrder at 0 with no way to set them, so toJson on such an object
     * writes 0 for both keys.
     */
    public SaleOrderProduct(){}

    public double getAddition() {
        return addition;
    }

    public double getAdditionPercentage() {
        return additionPercentage;
    }

    public double getAdditionUser() {
        return additionUser;
    }

    public double getAdditionUserPercentage() {
        return additionUserPercentage;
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
     * Keys are PascalCase and do not always match the field name; cfop is written as "CFOP".
     * Renaming a key changes the output for every reader of this JSON.
     */
    public JSONObject toJson() {
        // A new object on each call, filled from the current fields, so later setter calls do not
        // change an object already returned.
        JSONObject object = new JSONObject();

        try {
            object.put("IdOrderProduct", idOrderProduct);
            // org.json drops a key whose value is null instead of writing JSON null. A null code,
            // description or grill therefore leaves that key out.
            object.put("Code", code);
            object.put("Description", description);
            // type, cfop and the ids are int puts with literal keys, so they do not throw; only
            // the double puts from UnitPrice on can stop the method early.
            object.put("Type", type);
            // put with a double throws JSONException for NaN or infinity. The throw skips every
            // later put, so one NaN price or tax value yields an object holding only the keys
            // before it.
            object.put("UnitPrice", unitPrice);
            object.put("Quantity", quantity);
            // Written as stored even when it does not match UnitPrice times Quantity: a line from
            // the no-argument constructor with unitPrice 2.5 and quantity 4 but no setTotalPrice
            // call goes out with TotalPrice 0.
            object.put("TotalPrice", totalPrice);
            // Slots go out in order 1 to 7, each as TaxValueN, TaxValueNCalc and TaxValueNPart,
            // matching the constructor's parameter order.
            object.put("TaxValue1", taxValue1);
            object.put("TaxValue1Calc", taxValue1Calc);
            object.put("TaxValue1Part", taxValue1Part);
            object.put("TaxValue2", taxValue2);
            object.put("TaxValue2Calc", taxValue2Calc);
            object.put("TaxValue2Part", taxValue2Part);
            object.put("TaxValue3", taxValue3);
            object.put("TaxValue3Calc", taxValue3Calc);
            object.put("TaxValue3Part", taxValue3Part);
            object.put("TaxValue4", taxValue4);
            object.put("TaxValue4Calc", taxValue4Calc);
            object.put("TaxValue4Part", taxValue4Part);
            object.put("TaxValue5", taxValue5);
            object.put("TaxValue5Calc", taxValue5Calc);
            object.put("TaxValue5Part", taxValue5Part);
            object.put("TaxValue6", taxValue6);
            object.put("TaxValue6Calc", taxValue6Calc);
            object.put("TaxValue6Part", taxValue6Part);
            object.put("TaxValue7", taxValue7);
            object.put("TaxValue7Calc", taxValue7Calc);
            object.put("TaxValue7Part", taxValue7Part);
            object.put("CFOP", cfop);
            object.put("Discount", discount);
            object.put("DiscountPercentage", discountPercentage);
            object.put("Addition", addition);
            object.put("AdditionPercentage", additionPercentage);
            object.put("DiscountUser", discountUser);
            object.put("DiscountUserPercentage", discountUserPercentage);
            object.put("AdditionUser", additionUser);
            object.put("AdditionUserPercentage", additionUserPercentage);
            object.put("Grill", grill);
            // As the last put, IdOrder is absent whenever any double above is NaN or infinite, so
            // a reader cannot match such a line to its order by this key.
            object.put("IdOrder", idOrder);


        } catch (JSONException e) {
            // The exception is only printed. The caller still gets the partly filled object and
            // cannot tell it is incomplete.
            e.printStackTrace();
        }

        // Never null, since the object exists before the try block.
        return object;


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

}
