package app.printing;

/**
 * A new constant also needs a case in DocumentFactory.create, or creating it throws.
 */
public enum DocumentType {
    DemoNFCe,
    // Nota/cupom fiscal
    NFCe1,
    NFCe2,
    NFCe3,
    CFe,

    // Venda / documentos comerciais
    Order,
    Orders,
    Document,
    Ticket,
    ReturnTicket,

    // Registro de caixa / sangria / suprimento
    OpenCash1,
    OpenCash2,
    OpenCash3,
    CloseCash1,
    CloseCash2,
    CloseCash3,
    CloseCash4,
    Supply,
    Removal,

    // Processos auxiliares
    OpenDrawer,
    Delivery,
    Receivement,
    Logo,
    Custom,
    ProductTicket

}
