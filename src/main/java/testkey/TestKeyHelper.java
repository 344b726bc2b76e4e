package testkey;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.TestKeyInput;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess;

/**
 * The deprecated test-key path: like PGWebLibImpl.testKey(listener), but with the key types the
 * TestKeyInput leaves enabled. It runs on the caller's thread.
 */
public class TestKeyHelper {
    private static final byte PWOPER_TSTKEY = (byte) 0xf0;
    private static final short PWINFO_TSTKEYTYPE = (short) 32560;

    public static void execute(PGWebLibImpl library, TestKeyInput input, PGWebLib.TestKeyListener listener) {
        int returnCode = PGWebNativeAccess.newTransaction(PWOPER_TSTKEY);
        if (returnCode == 0) {
            returnCode = PGWebNativeAccess.addParam(PWINFO_TSTKEYTYPE, String.valueOf(input.getTestKeyType()));
        }
        if (returnCode == 0) {
            PGWebNativeAccess.executeTestKey(listener);
        } else {
            listener.onTestFinished(returnCode, null);
        }
    }
}
