package br.com.talrezo.pgweblib.entidades;

/**
 * Only status, requisitionNumber and blockConfirmation are set by constructors. The other strings
 * stay null until their setters run.
 */
public class ConfirmationParams {

    private String authorizerSystem;
    private String externalReference;
    private String localReference;
    private String requisitionNumber;
    private String smsPhone;
    private String virtualMerchant;
    private int status;
    /**
     * This is false unless the three-argument constructor sets it.
     */
    private boolean blockConfirmation;

    /**
     * Construtor com status e número da requisição
     * @param status Status da operação
     * @param requisitionNumber Número da operação
     */
    public ConfirmationParams(int status, String requisitionNumber) {
        this.status = status;
        this.requisitionNumber = requisitionNumber;
    }

    public ConfirmationParams(int status, String requisitionNumber, boolean blockConfirmation) {
        this.status = status;
        this.requisitionNumber = requisitionNumber;
        this.blockConfirmation = blockConfirmation;
    }

    /**
     * Construtor apenas com status
     * @param status Status da operação
     */
    @Deprecated
    public ConfirmationParams(int status) {
        // This deprecated form leaves requisitionNumber null, and getRequisitionNumber then
        // returns null.
        this.status = status;
    }

    public String getAuthorizerSystem() {
        return authorizerSystem;
    }

    public String getExternalReference() {
        return externalReference;
    }

    public String getLocalReference() {
        return localReference;
    }

    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public int getStatus() {
        return status;
    }

    public String getVirtualMerchant() {
        return virtualMerchant;
    }

    public boolean isBlockConfirmation() {
        return blockConfirmation;
    }

    /**
     * Sets system selected by the authorizer
     */
    public void setAuthorizerSystem(String authorizerSystem) {
        this.authorizerSystem = authorizerSystem;
    }

    /**
     * Sets the merchant's external reference to the transaction
     */
    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
    }

    /**
     * Sets the merchant's local reference to the transaction
     */
    public void setLocalReference(String localReference) {
        this.localReference = localReference;
    }

    public void setRequisitionNumber(String requisitionNumber) {
        this.requisitionNumber = requisitionNumber;
    }

    public void setSmsPhone(String smsPhone) {
        this.smsPhone = smsPhone;
    }

    /**
     * Status is normally fixed by the constructor. This deprecated setter can change it
     * afterwards.
     */
    @Deprecated
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the merchant's virtual terminal
     */
    public void setVirtualMerchant(String virtualMerchant) {
        this.virtualMerchant = virtualMerchant;
    }
}
