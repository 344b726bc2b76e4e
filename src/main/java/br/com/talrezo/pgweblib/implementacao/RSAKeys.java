/*
 * Holds an RSA key pair and returns the private exponent and the modulus as unsigned big-endian
 * byte arrays.
 */
package br.com.talrezo.pgweblib.implementacao;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSAKeys {

    private RSAPrivateKey rsaPrivateKey;
    private RSAPublicKey rsaPublicKey;

    public RSAKeys(RSAPrivateKey rsaPrivateKey, RSAPublicKey rsaPublicKey) {
        this.rsaPrivateKey = rsaPrivateKey;
        this.rsaPublicKey = rsaPublicKey;
    }

    private byte[] removeMostSignificantDigit(byte[] key) {
        byte[] src = key;

        // toByteArray adds a zero sign byte when the top bit is set, so a 2048-bit modulus comes
        // back as 257 bytes and is cut to 256.
        if (src[0] == 0) {
            byte[] dest = new byte[src.length - 1];
            System.arraycopy(src, 1, dest, 0, dest.length);
            src = dest;
        }

        return src;
    }

    public byte[] getRsaPrivateKey() {
        return removeMostSignificantDigit(this.rsaPrivateKey.getPrivateExponent().toByteArray());
    }

    public byte[] getRsaPublicKey() {
        return removeMostSignificantDigit(this.rsaPublicKey.getModulus().toByteArray());
    }

}
