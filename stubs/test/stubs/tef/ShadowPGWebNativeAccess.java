/*
 * Calls must come in order: newTransaction clears the static maps shared by all instances, and
 * addParam fills them. execTransaction then computes the results and calls the listener back
 * before it returns, after which getResult reads them.
 */
package stubs.tef;

import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ClassName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native payment library libPGWebLib (loaded by PGWebLibImpl, bound by
 * PGWebNativeAccess) and the payment host behind it: a Robolectric shadow of PGWebNativeAccess,
 * registered in src/test/resources/robolectric.properties. It keeps the parameters of the current
 * transaction; when the transaction runs it approves it, computing the results from them (amount,
 * operation, authorisation code and NSU from a running number, card type, receipts), or declines a
 * sale without an amount, and calls the listener back. Natives not written here do nothing.
 */
@Implements(PGWebNativeAccess.class)
public class ShadowPGWebNativeAccess {
    private static final short OPERATION = 0x02, POSID = 0x11, TOTAMNT = 0x25, CURREXP = 0x27, CARDTYPE = 0x29;
    private static final short DATETIME = 0x31, REQNUM = 0x32, AUTHSYST = 0x35, VIRTMERCH = 0x36, INSTALLMENTS = 0x3C;
    private static final short RESULTMSG = 0x42, CNFREQ = 0x43, AUTLOCREF = 0x44, AUTEXTREF = 0x45, AUTHCODE = 0x46;
    private static final short CARDNAME = 0x4B, RCPTMERCH = 0x53, RCPTCHOLDER = 0x54, TRNORIGAMNT = 0x60, CARDPARCPAN = 0xC8;
    private static final byte SALE = 0x21;
    private static final int PWRET_INVPARAM = -2499;

    private static final Map<Short, String> params = new HashMap<>();
    private static final Map<Short, String> results = new HashMap<>();
    private static byte operation;
    private static int sequence;

    @Implementation
    protected static int newTransaction(byte op) {
        operation = op;
        params.clear();
        results.clear();
        return 0;
    }

    @Implementation
    protected static int addParam(short param, String value) {
        params.put(param, value);
        return 0;
    }

    @Implementation
    protected static String getResult(short param) {
        return results.get(param);
    }

    @Implementation
    protected static void execTransaction(@ClassName("br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess$PGWebNativeListener") Object listener) {
        ((TransactionListener) listener).onTransactionFinished(run());
    }

    private static int run() {
        results.put(OPERATION, String.valueOf(operation & 0xFF));
        String amount = params.getOrDefault(TOTAMNT, params.get(TRNORIGAMNT));
        if (operation == SALE && (amount == null || Long.parseLong(amount) <= 0)) {
            results.put(RESULTMSG, "VALOR INVALIDO");
            return PWRET_INVPARAM;
        }
        // Past the amount check, every transaction is approved with CNFREQ 1 whatever the card,
        // whereas a real payment host can decline it.
        int number = ++sequence;
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        String authCode = String.format(Locale.US, "%06d", (Math.abs((amount + now).hashCode()) + number) % 1000000);
        String card = "01".equals(params.get(CARDTYPE)) ? "CREDITO" : "02".equals(params.get(CARDTYPE)) ? "DEBITO" : "CARTAO";
        results.put(POSID, params.get(POSID));
        results.put(REQNUM, String.valueOf(number));
        results.put(AUTLOCREF, String.format(Locale.US, "%06d", number));
        results.put(AUTEXTREF, now.substring(0, 6) + String.format(Locale.US, "%06d", number));
        results.put(VIRTMERCH, "1");
        results.put(AUTHSYST, params.getOrDefault(AUTHSYST, "DEMO"));
        results.put(AUTHCODE, authCode);
        results.put(CARDNAME, card);
        results.put(CARDPARCPAN, String.format(Locale.US, "************%04d", number % 10000));
        results.put(TOTAMNT, amount);
        results.put(DATETIME, now);
        results.put(INSTALLMENTS, params.getOrDefault(INSTALLMENTS, "1"));
        results.put(RESULTMSG, "TRANSACAO APROVADA");
        results.put(CNFREQ, "1");
        if (amount != null) {
            int exp = Integer.parseInt(params.getOrDefault(CURREXP, "2"));
            String value = new java.math.BigDecimal(amount).movePointLeft(exp).toPlainString().replace('.', ',');
            String body = "\r" + card + "\rVALOR: R$ " + value + "\rAUT: " + authCode + "  NSU: " + results.get(AUTLOCREF) + "\r" + now;
            results.put(RCPTCHOLDER, "COMPROVANTE - VIA CLIENTE" + body);
            results.put(RCPTMERCH, "COMPROVANTE - VIA ESTABELECIMENTO" + body);
        }
        return 0;
    }
}
