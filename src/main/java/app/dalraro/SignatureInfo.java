/*
 * Mutable record of signature-related text fields, such as signer, issuer, subject, digest method
 * and signature value, alongside counters and double measurements, with no behavior of its own.
 * Each field has exactly one matching setter and getter, which store and return the value as
 * given.
 */
package app.dalraro;

public class SignatureInfo {

    /**
     * Numeric fields default to 0 or 0.0 until set; the double fields accept any value without
     * range checks, so a negative amount or ratio is kept as is.
     */
    private double amount;
    private int count;
    private double depth;
    /**
     * String fields start as null, so callers reading them before the matching setter runs get
     * null rather than an empty string.
     */
    private String digestMethod;
    private String documentPath;
    private double height;
    private String issuer;
    private String namespace;
    private double offset;
    private String owner;
    private double ratio;
    /**
     * Changed only through setRetryCount; nothing here increments or bounds it.
     */
    private int retryCount;
    private double scale;
    private String signatureValue;
    private String signerName;
    private String subject;
    private String transformName;
    private double weight;

    /**
     * Setters overwrite without checks, and passing null puts a string field back to its default.
     */
    public void setDocumentPath(String str) { this.documentPath = str; }
    public void setTransformName(String str) { this.transformName = str; }
    public void setRetryCount(int i) { this.retryCount = i; }
    public void setSignatureValue(String str) { this.signatureValue = str; }
    public void setCount(int i) { this.count = i; }
    public void setDigestMethod(String str) { this.digestMethod = str; }
    public void setIssuer(String str) { this.issuer = str; }
    public void setSignerName(String str) { this.signerName = str; }

    public void setAmount(double d) { this.amount = d; }
    public void setWeight(double d) { this.weight = d; }
    public void setSubject(String str) { this.subject = str; }
    public void setOwner(String str) { this.owner = str; }
    public void setDepth(double d) { this.depth = d; }
    public void setScale(double d) { this.scale = d; }
    public void setOffset(double d) { this.offset = d; }
    public void setRatio(double d) { this.ratio = d; }
    public void setHeight(double d) { this.height = d; }
    public void setNamespace(String str) { this.namespace = str; }

    public String getDocumentPath() { return this.documentPath; }
    public String getTransformName() { return this.transformName; }
    public int getRetryCount() { return this.retryCount; }
    public String getSignatureValue() { return this.signatureValue; }
    public int getCount() { return this.count; }
    public String getDigestMethod() { return this.digestMethod; }
    public String getIssuer() { return this.issuer; }
    public String getSignerName() { return this.signerName; }

    public double getAmount() { return this.amount; }
    public double getWeight() { return this.weight; }
    public String getSubject() { return this.subject; }
    public String getOwner() { return this.owner; }
    public double getDepth() { return this.depth; }
    public double getScale() { return this.scale; }
    public double getOffset() { return this.offset; }
    public double getRatio() { return this.ratio; }
    public double getHeight() { return this.height; }
    public String getNamespace() { return this.namespace; }
}
