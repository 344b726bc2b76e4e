/*
 * Fills a DocumentPrintData with a complete NFC-e and renders it in each of three NFC-e layouts at
 * 384 pixels. Each bitmap must be that wide, taller than 400 rows and carry more than 2000 dark
 * pixels, so an empty or clipped layout fails.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.receipt.DeliveryInfo;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRendererTest {

    @Test
    public void nfceDanfeRendersOnAPaperWideBitmap() {
        // filled as NfeManager.buildInvoice fills it
        ReceiptHeader issuer = new ReceiptHeader();
        issuer.setCorporateName("LOJA TESTE");
        issuer.setCnpj("11222333000181");
        issuer.setStateRegistration("1234567");
        issuer.setAddress("RUA A");
        issuer.setNumber("10");
        issuer.setDistrict("CENTRO");
        issuer.setCity("PORTO ALEGRE");
        issuer.setState("RS");
        issuer.setZipCode("90010000");
        DocumentPrintData data = new DocumentPrintData();
        data.setIssuer(issuer);
        data.setDate("15/12/2026 10:00:00");
        data.setNumber("123");
        data.setSeries("001");
        data.setAccessKey("43260311222333000181650010000001231000045672");
        // Quantities and amounts are pre-formatted text with a decimal comma, as they will be
        // printed.
        data.getItems().add(new NfeDocItem("1", "CAFE", "2,00", "UN", "5,00", "10,00", null));
        data.setItemCount("2,00");
        data.setTotalValue("10,00");
        data.setDiscount("0,00");
        data.setSurcharge("0,00");
        data.setAmountDue("10,00");
        data.getPayments().add(new NfePayment("DINHEIRO", "20,00"));
        data.setChange("10,00");
        data.setConsultUrl("www.sefaz.rs.gov.br/nfce/consulta");
        data.setQrCode("https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx?p=43260311222333000181650010000001231000045672|2|2|1|ABC");
        DeliveryInfo customer = new DeliveryInfo();
        // Only a customer document is set, so the layouts must handle a partly filled delivery.
        customer.setDocument("52998224725");
        data.setDelivery(customer);
        data.setAuthorizationProtocol("143260000000001");
        data.setAuthorizationDate("15/12/2026 10:00:01");

        // Each layout gets a fresh PrintConfig over the same data.
        for (DocumentType layout : new DocumentType[] {DocumentType.NFCe1, DocumentType.NFCe2, DocumentType.NFCe3}) {
            PrintConfig config = new PrintConfig();
            // This value sets the bitmap width, as the width assertion below checks.
            config.setMargin(384);
            config.setSource(layout);
            config.setPalette(data);
            Bitmap bitmap = new BitmapRenderer().render(config);

            assertEquals(384, bitmap.getWidth());
            assertTrue(layout + " height " + bitmap.getHeight(), bitmap.getHeight() > 400);
            int dark = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Only the red channel is tested. A pixel counts as dark below 128.
                    if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
                }
            }
            // At 400 rows the bitmap holds 153600 pixels, so 2000 dark ones is about 1.3 percent,
            // enough to rule out a blank page.
            assertTrue(layout + " is blank", dark > 2000);
        }
    }
}
