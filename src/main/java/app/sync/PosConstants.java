/*
 * Collects numeric codes, plus one string-coded set, as nested enums whose constants each carry an
 * explicit code read through getCode, alongside a default port value. The codes are assigned by
 * hand rather than derived from ordinal(), so several enums have gaps, start above zero or use a
 * negative value. A code is only meaningful together with its enum, because the same constant name
 * often maps to different numbers in different enums.
 */
package app.sync;

public class PosConstants {

    /**
     * Boxed Integer: compare with equals or unbox first, since == on two Integer objects holding
     * 8888 tests identity, the value lying outside the -128..127 autobox cache.
     */
    public static final Integer DEFAULT_PORT = 8888;

    /**
     * Codes 0 to 6 follow declaration order, so here getCode equals ordinal() for every constant.
     */
    public enum SyncType {
        NONE(0),
        TOTAL_SYNC(1),
        PARTIAL_SYNC_PRODUCTS(2),
        PARTIAL_SYNC_SALES(3),
        LOGS(4),
        CONFIG_SYNC(5),
        INFO(6),;

        /**
         * Each enum below repeats this pattern: a final code set by the private constructor from
         * the constant's argument, then read through getCode.
         */
        private final int code;

        SyncType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 3 in declaration order; an int left at its default 0 matches UNPAID.
     */
    public enum PaymentStatus {
        UNPAID(0),
        PAID(1),
        CANCELED(2),
        EXPIRED(3),;

        private final int code;

        PaymentStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes jump from NONE at 0 to a block at 904 to 906, so ordinal() (0 to 3) is not the code;
     * the constant with ordinal 2, for example, has code 905.
     */
    public enum AcquirerType {
        NONE(0),
        STONE(904),
        PAYGO(905),
        PAGBANK(906),;

        private final int code;

        AcquirerType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * BANK is 0 and CASH is 1, while ReportType below gives its CASH the code 0, so equal names
     * across enums do not share codes.
     */
    public enum CashType {
        BANK(0),
        CASH(1),;

        private final int code;

        CashType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 8 follow declaration order; DELIVERY is 2 here but ActivationState.DELIVERY is 7.
     */
    public enum OrderType {
        ORDER(0),
        TABLE(1),
        DELIVERY(2),
        FOOD(3),
        DELIVERY_LOG(4),
        IFOOD(5),
        REQUEST(6),
        PUSH_POP(7),
        RETURN(8),;

        private final int code;

        OrderType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes run 0 to 7 and then 9 and 10: no constant has 8, so PENDING's ordinal 8 differs from
     * its code 9 and HIDDEN's ordinal 9 from its code 10.
     */
    public enum ActivationState {
        DISABLED(0),
        ENABLED(1),
        CLOSED(2),
        CREDIT(3),
        BALANCE(4),
        LOCKED(5),
        FINISHED(6),
        DELIVERY(7),
        PENDING(9),
        HIDDEN(10),;

        private final int code;

        ActivationState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes start at 1, PRT3 being 1 and PRT5 2, so an int left at 0 matches neither constant.
     */
    public enum PrinterModel {
        PRT3(1),
        PRT5(2),;

        private final int code;

        PrinterModel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The only enum here with String codes, "0" and "1"; compare them with equals, and note an int
     * 0 will not equal DEFAULT's code.
     */
    public enum ObservationMode {
        DEFAULT("0"),
        WITH_OBSERVATIONS("1"),;

        private final String code;

        ObservationMode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * INDEX_n carries code n for n from 0 to 6, so code and ordinal coincide.
     */
    public enum IndexType {
        INDEX_0(0),
        INDEX_1(1),
        INDEX_2(2),
        INDEX_3(3),
        INDEX_4(4),
        INDEX_5(5),
        INDEX_6(6),;

        private final int code;

        IndexType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Single constant with code 1, while its ordinal is 0.
     */
    public enum ConfigAction {
        LOAD_XML_CONFIG(1),;

        private final int code;

        ConfigAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 2 in declaration order, KEYBOARD_OFF at 0 and the two on variants at 1 and 2.
     */
    public enum KeyboardMode {
        KEYBOARD_OFF(0),
        KEYBOARD_ON(1),
        KEYBOARD_ON_ALPHANUMERIC(2),;

        private final int code;

        KeyboardMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Shares constant names with SearchDisplayMode but not codes: SEARCH_DIALOG is 3 here and 5
     * there, FULLSCREEN_DROPDOWN_DESCRIPTION 2 here and 3 there, so a code cannot be carried from
     * one enum to the other.
     */
    public enum SearchMode {
        NONE(0),
        DROPDOWN_DESCRIPTION(1),
        FULLSCREEN_DROPDOWN_DESCRIPTION(2),
        SEARCH_DIALOG(3),;

        private final int code;

        SearchMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The price variants sit between the description modes and push later codes up; FILTER at 6
     * has no counterpart in SearchMode.
     */
    public enum SearchDisplayMode {
        NONE(0),
        DROPDOWN_DESCRIPTION(1),
        DROPDOWN_DESCRIPTION_PRICE(2),
        FULLSCREEN_DROPDOWN_DESCRIPTION(3),
        FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE(4),
        SEARCH_DIALOG(5),
        FILTER(6),;

        private final int code;

        SearchDisplayMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Codes are sparse and grouped by name prefix: landscape 1 and 11, portrait 21 and 23 to 27,
     * landscape barcode 30 and 31, self-checkout 41 and 42, TEF 51; no constant's code equals its
     * ordinal.
     */
    public enum ScreenLayout {
        LANDSCAPE(1),
        LANDSCAPE_KEYBOARD(11),
        PORTRAIT(21),
        PORTRAIT_ORDERS_SWIPE(23),
        PORTRAIT_PRODUCTS_SWIPE(24),
        PORTRAIT_PRODUCTS_ORDERS_SWIPE(25),
        PORTRAIT_PRODUCTS_ONLY(26),
        PORTRAIT_PRODUCTS_ONLY_ORDERS_SWIPE(27),
        LANDSCAPE_BARCODE(30),
        LANDSCAPE_BARCODE_KEYBOARD(31),
        SELFCHECKOUT(41),
        SIMPLE_SELF_CHECKOUT(42),
        TEF(51),
        ;

        private final int code;

        ScreenLayout(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Numerically ICMSFCP (3) equals ICMS (1) | FCP (2).
     */
    public enum TaxCalcType {
        NOCALC(0),
        ICMS(1),                //ICMS
        FCP(2),                 //Fundo de combate a pobreza
        ICMSFCP(3);             //ICMS e Fundo de combate a pobreza

        private final int code;

        TaxCalcType(int code) {
            this.code = code;
        }

    }

    /**
     * Codes 0 to 11 in declaration order with OTHERS last; ICMS is 1 here as in TaxCalcType,
     * though the two are separate types.
     */
    public enum TaxType {
        IR (0),
        ICMS  (1),
        IPI  (2),
        II  (3),
        COFINS  (4),
        ISS  (5),
        INSS  (6),
        PIS  (7),
        CSLL  (8),
        CBS  (9),
        IBS  (10),
        OTHERS  (11),;

        private final int code;

        TaxType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 3 in declaration order; the first two names differ only in the order of their
     * parts, so mixing them up swaps codes 0 and 1 without any error.
     */
    public enum EntityPriority {
        CLIENT_PROD_ENT(0),
        CLIENT_ENT_PROD(1),
        ENT_PROD(2),
        ENT(3),;

        private final int code;

        EntityPriority(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * CNPJ is 0 and CPF is 1, so a zero int selects CNPJ.
     */
    public enum DocumentType {
        CNPJ(0),
        CPF(1),;

        private final int code;

        DocumentType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 6 in declaration order; SIMPLE_NATIONAL_MEI is last at 6, not next to
     * SIMPLE_NATIONAL at 2.
     */
    public enum TaxRegime {
        REAL_PROFIT(0),
        PRESUMED_PROFIT(1),
        SIMPLE_NATIONAL(2),
        EXEMPT(3),
        REAL_N_PROFIT(4),
        PRESUMED_N_PROFIT(5),
        SIMPLE_NATIONAL_MEI(6),
        ;

        private final int code;

        TaxRegime(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 22 follow declaration order without gaps, so each code currently equals
     * ordinal(); inserting a constant mid-list would keep the explicit codes but break that
     * equality.
     */
    public enum LogType {
        OPEN_CASH(0),                   //Abertura de caixa.
        OPEN_CASH_CHANGED(1),
        CLOSE_CASH(2),                  //Fechamento de caixa.
        CLOSE_CASH_CHANGED(3),
        REMOVAL(4),                     //Sangria.
        AUTHORIZED(5),
        CANCELED(6),                    //Log de um pedido cancelado.
        REVOKED(7),                     //Log de um pedido revogado.
        COMPUTER_ON(8),                 //Log de ligar o computador.
        PAYMENT(9),                     //Log de pagamento.
        CANCELED_PAYMENT(10),
        REVOKED_PAYMENT(11),
        DELETED(12),
        CREDIT(13),                     //Log de crédito.
        PREPAID(14),                    //Log de prepago.
        NEW_ORDER(15),
        SUPPLY(16),                     //Log de suprimento.
        CLOSE_ORDER(17),                //Log de Pedido Fechado.
        OPEN_ORDER(18),                 //Log de Pedido Aberto.
        TRANSFER_ORDER(19),             //Log de pedido Transferido.
        CHANGE_ORDER(20),               //Log de troca de pedido.
        RECEIVEMENT(21),                //Log de recebimento.
        CHANGE(22),
        ;

        private final int code;

        LogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Two constants, CASH at 0 and SALES at 1.
     */
    public enum ReportType {
        CASH(0),
        SALES(1),
        ;

        private final int code;

        ReportType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each close style has a VISIBLE variant on an even code and a BLIND variant on the next odd
     * one, e.g. MANUAL_CLOSE_VISIBLE is 2 and MANUAL_CLOSE_BLIND is 3.
     */
    public enum CloseMode {
        AUTO_CLOSE_VISIBLE(0),
        AUTO_CLOSE_BLIND(1),
        MANUAL_CLOSE_VISIBLE(2),
        MANUAL_CLOSE_BLIND(3),
        DAILY_CLOSE_VISIBLE(4),
        DAILY_CLOSE_BLIND(5),
        ;

        private final int code;

        CloseMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes are sparse: 1 to 5, 10 to 13, 15 to 19, then SP at 90 and OT at 99; no constant has 0,
     * 6 to 9 or 14.
     */
    public enum PaymentMethod {
        // Payment method abbreviations with their numeric codes
        MN(1),
        CH(2),
        CC(3),
        CD(4),
        CL(5),
        VA(10),
        VR(11),
        VP(12),
        VC(13),
        BB(15),
        DB(16),
        PX(17),
        TB(18),
        CB(19),
        SP(90),
        OT(99);

        private final int code;

        PaymentMethod(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 3 in declaration order.
     */
    public enum ConnectionType {
        USB(0),
        BLUETOOTH(1),
        TCP(2),
        LOCAL(3);

        private final int code;

        ConnectionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Matches ConnectionType name for name and code for code over 0 to 3, then adds SHARED at 4,
     * so a ConnectionType code always maps to a constant here, but SHARED has no counterpart
     * there.
     */
    public enum SharedConnectionType {
        USB(0),
        BLUETOOTH(1),
        TCP(2),
        LOCAL(3),
        SHARED(4),;

        private final int code;

        SharedConnectionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * No constant has code 2: ALL is 0, PRINTERS 1, COMS 3 and PINPADS 4.
     */
    public enum DeviceFilter {
        ALL(0),
        PRINTERS(1),
        COMS(3),
        PINPADS(4);

        private final int code;

        DeviceFilter(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 3 in declaration order, NONE at 0.
     */
    public enum AlertMode {
        NONE(0),
        ALERT(1),
        ALERT_BLOCK(2),
        HIDE_BLOCK(3)
        ;

        private final int code;

        AlertMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * NONE is -1, so an int left at 0 matches NORMAL rather than NONE; no constant has 1.
     */
    public enum ServerMode {
        NONE(-1),
        NORMAL(0),
        DEMO(2),
        OUT_REQUEST(3),
        IN_REQUEST(4),
        ;

        private final int code;

        ServerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * SIMPLE is 0, followed by the two composition variants at 1 and 2.
     */
    public enum CompositionType {
        SIMPLE(0),
        COMPOSITION_PERCENTAGE(1),
        COMPOSITION_QUANTITY(2),
        ;

        private final int code;

        CompositionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes are sparse, 0 to 3, 5, 7, 9, 10 and 13 to 16, with none at 4, 6, 8, 11 or 12;
     * BARCODE_GRILL at 16 comes after the PRODUCT_SEARCH pair.
     */
    public enum BarcodeType {
        BARCODE_EAN(0),
        BARCODE_WEIGHT(1),
        BARCODE_PRICE(2),
        BARCODE_EAN_GRILL(3),
        PRODUCT_OPTION(5),
        PRODUCT_OPTIONS(7),
        PRODUCT_OPTION_UNFOLDING(9),
        BARCODE_WEIGHT_MARGIN(10),
        BARCODE_EAN_MARGIN(13),
        PRODUCT_SEARCH(14),
        PRODUCT_SEARCH_MARGIN(15),
        BARCODE_GRILL(16);

        private final int code;

        BarcodeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


}
