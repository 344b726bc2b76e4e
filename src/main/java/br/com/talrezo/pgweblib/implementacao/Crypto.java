/*
 * Wraps JCA ciphers: 3DES in ECB without padding with two- or three-part keys, RSA key pair
 * generation with a chosen public exponent, and one RSA operation with a private key given as an
 * object or as raw modulus and exponent bytes. The cipher methods catch every exception and report
 * it as null or -1, while adjustKey formats a key number as fixed-width hex.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.util.Log;
import android.util.SparseArray;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Crypto {

    private static final String TAG = "Crypto";
    private static final String TRIPLE_DES_SCHEME = "/ECB/NoPadding";
    private static final String TRIPLE_DES_ALGO = "DESede";

    /**
     * Maps a key length in bytes to a format that prints the number as uppercase hex, zero-padded
     * to two digits per byte: 128 gives 256 digits and 256 gives 512.
     */
    private static SparseArray<String> KEY_FORMATS;

    static {
        KEY_FORMATS = new SparseArray<>();
        KEY_FORMATS.append(128, "%0256X");
        KEY_FORMATS.append(256, "%0512X");
    }

    // Chave de 16 bytes vira 24 bytes repetindo os 8 primeiros (K1 K2 K1)
    private static byte[] adjust3DESKey(  byte[] key ) {
        if (  key.length < 24 ) {
            final byte newkey[] = new byte[ 24 ];
            System.arraycopy(  key, 0, newkey, 0, 16 );
            System.arraycopy(  key, 0, newkey, 16, 8 );
            return newkey;
        } else {
            return key;
        }
    }

    /**
     * Only lengths 128 and 256 have a format; any other length leaves formatter null, and
     * String.format then fails.
     */
    public static String adjustKey(final BigInteger n, final int keyLength) {
        final String formatter = KEY_FORMATS.get(keyLength);

        String result = String.format(formatter, n);

        return result;
    }

    private static Cipher build3DESCipher(final byte key[], final int mode )
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
        NoSuchPaddingException {

        // With NoPadding, data given to doFinal must be a multiple of 8 bytes or the call throws.
        final Cipher cipher = Cipher.getInstance( TRIPLE_DES_ALGO + TRIPLE_DES_SCHEME );
        final KeySpec keySpec = new DESedeKeySpec( adjust3DESKey( key ) );
        final Key realKey = SecretKeyFactory.getInstance( TRIPLE_DES_ALGO ).generateSecret( keySpec );
        cipher.init(mode, realKey);
        return cipher;
    }

    /**
     * tamanho is the modulus size in bytes, so 128 gives a 1024-bit key. exp is read as an
     * unsigned big-endian number, and the method returns null on any failure.
     */
    public static RSAKeys generateRSAKey(final int tamanho, final byte[] exp) {

        Log.d(TAG, "getRSAKey");

        try {
            //Inicializa o gerador de chaves.
            BigInteger exponent = new BigInteger(1, exp);
            RSAKeyGenParameterSpec rsaKeyGenParameterSpec = new RSAKeyGenParameterSpec(tamanho * 8, exponent);

            KeyPairGenerator keyGen = java.security.KeyPairGenerator.getInstance("RSA");

            keyGen.initialize(rsaKeyGenParameterSpec);

            KeyPair keyPair = keyGen.generateKeyPair();

            //Obtém as chaves
            RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
            RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

            return new RSAKeys(privateKey, publicKey);
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs one RSA doFinal with the private key into output and returns the number of bytes
     * written. It returns -1 if output is too small or the key or input is rejected.
     */
    public static int rsaPrivateDecrypt(final RSAPrivateKey key, final byte[] input,
        final byte[] output) {

        try {
            final Cipher decrypt = Cipher.getInstance("RSA");
            decrypt.init(Cipher.ENCRYPT_MODE, key);

            int len = decrypt.doFinal(input, 0, input.length, output);

            return len;
        } catch (Exception e) {
            Log.d(TAG, "rsaPrivateDecrypt error", e);
            return -1;
        }
    }

    /**
     * Returns null instead of throwing when the key or the data length is rejected.
     */
    public static byte[] tripleDesDecrypt( final byte[] key, final byte[] arr ) {
        try {
            return build3DESCipher( key, Cipher.DECRYPT_MODE ).doFinal( arr );
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] tripleDesEncrypt( final byte[] key, final byte[] arr ) {
        try {
            return build3DESCipher( key, Cipher.ENCRYPT_MODE ).doFinal( arr );
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both arrays are read as unsigned big-endian numbers, so a leading byte of 0x80 or above is
     * not taken as negative.
     */
    public static int rsaPrivateDecrypt(final byte[] modulus, final byte[] exponent,
        final byte[] input, final byte[] output) {

        try {
            BigInteger modulusInt = new BigInteger(1, modulus);
            BigInteger exponentInt = new BigInteger(1, exponent);

            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulusInt, exponentInt);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            RSAPrivateKey privateKey = (RSAPrivateKey)
                keyFactory.generatePrivate(rsaPrivateKeySpec);

            return rsaPrivateDecrypt(privateKey, input, output);
        } catch (Exception e) {
            Log.d(TAG, "rsaPrivateDecrypt error", e);
            return -1;
        }
    }
}
