/*
 * Maps each supported DocumentType to a newly built renderer, so callers get one entry point that
 * turns a document type into something able to draw onto a ReceiptCanvas with a PrintConfig.
 */
package app.printing;

import app.pos.receipt.CashOpeningSlip;
import app.pos.receipt.CashOpeningSummary;
import app.pos.receipt.CashRegisterReport;
import app.pos.receipt.CashSupplyReport;
import app.pos.receipt.CashWithdrawalReport;
import app.pos.receipt.CloseCash1Document;
import app.pos.receipt.CloseCash2Document;
import app.pos.receipt.CloseCash3Document;
import app.pos.receipt.CloseCash4Document;
import app.pos.receipt.CustomDocument;
import app.pos.receipt.HeaderImagePrinter;
import app.pos.receipt.NfceFullReceipt;
import app.pos.receipt.NfceReceiptRenderer;
import app.pos.receipt.NfceSimplifiedReceipt;
import app.pos.receipt.OrderReceipt;
import app.pos.receipt.ProductGroupReport;
import app.pos.receipt.SaleOrderReceipt;
import app.pos.receipt.SectionFooterRenderer;
import app.pos.receipt.StatementReceipt;

public class DocumentFactory {

    /**
     * Each call builds a fresh renderer, so no renderer instance is shared between two print jobs.
     * A null type fails at the switch with a NullPointerException and never reaches the default
     * branch.
     */
    public static DocumentRenderer create(DocumentType type) {
        switch (type) {

            // Relatório de caixa / sangria / suprimento
            case OpenCash1: return new CashRegisterReport();
            case OpenCash2: return new CashOpeningSummary();
            case OpenCash3: return new CashOpeningSlip();
            case CloseCash1: return new CloseCash1Document();
            case CloseCash2: return new CloseCash2Document();
            case CloseCash3: return new CloseCash3Document();
            case CloseCash4: return new CloseCash4Document();
            case Supply: return new CashSupplyReport();
            case Removal:  return new CashWithdrawalReport();

            // Venda (Order)
            case Order:
                return new SaleOrderReceipt();
            case Orders:
                return new ProductGroupReport();
            case Document:
                return new OrderReceipt();

            // DemoNFCe is handled apart from the three NFCe variants, and each of these four types
            // maps to a different renderer class.
            case DemoNFCe:
                return new StatementReceipt();

            case NFCe1:
                return new NfceFullReceipt();

            case NFCe2:
                return new NfceSimplifiedReceipt();

            case NFCe3:
                return new NfceReceiptRenderer();
            case Logo:
                return new HeaderImagePrinter();
            case Custom:
                return new CustomDocument();
            case ProductTicket:
                return new SectionFooterRenderer();
            // CFe, Ticket, ReturnTicket, OpenDrawer, Delivery and Receivement have no case above,
            // so a request for any of them ends in this exception. Supporting one of them means
            // adding its case here.
            default:
                throw new UnsupportedOperationException(
                        "Tipo de documento não suportado: " + type
                );
        }
    }

}
