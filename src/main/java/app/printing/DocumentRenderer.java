package app.printing;

/**
 * Contrato que toda classe de documento deve implementar.
 */
public interface DocumentRenderer {
    /**
     * Draws the whole document onto canvas using the settings in config.
     */
    void render(ReceiptCanvas canvas, PrintConfig config);
}
