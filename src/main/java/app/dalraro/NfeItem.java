package app.dalraro;

/**
 * One det of an NFC-e: its number (nItem), the prod values, the imposto XML and the infAdProd XML,
 * both written as given.
 */
public class NfeItem {

    private int itemNumber;
    private SignatureInfo product;
    private String taxXml;
    private String infAdProd;

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public SignatureInfo getProduct() {
        return product;
    }

    public void setProduct(SignatureInfo product) {
        this.product = product;
    }

    public String getTaxXml() {
        return taxXml;
    }

    public void setTaxXml(String taxXml) {
        this.taxXml = taxXml;
    }

    public String getInfAdProd() {
        return infAdProd;
    }

    public void setInfAdProd(String infAdProd) {
        this.infAdProd = infAdProd;
    }
}
