/*
 * Checks the check-digit validators. Validators.isValidDocument accepts EAN-13 and EAN-8 codes
 * only when the last digit matches, and refuses other lengths. AppUtils.isValidCnpj and isValidCpf
 * accept bare digit strings whose check digits match.
 */
package app.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorsTest {

    @Test
    public void eanCheckDigitsOfBothLengths() {
        assertTrue(Validators.isValidDocument("7891000315507"));
        assertFalse(Validators.isValidDocument("7891000315508"));
        assertTrue(Validators.isValidDocument("40170725"));
        assertFalse(Validators.isValidDocument("40170721"));
        // Twelve digits is neither EAN length, so it fails even though it is the valid code minus
        // its check digit.
        assertFalse(Validators.isValidDocument("789100031550"));
    }

    @Test
    public void cnpjAndCpfCheckDigits() {
        assertTrue(AppUtils.isValidCnpj("11222333000181"));
        assertFalse(AppUtils.isValidCnpj("11222333000182"));
        // The punctuated form of a valid CNPJ fails, and so does a CPF passed to the CNPJ check.
        assertFalse(AppUtils.isValidCnpj("11.222.333/0001-81"));
        assertFalse(AppUtils.isValidCnpj("529.982.247-25"));
        assertTrue(AppUtils.isValidCpf("52998224725"));
        assertFalse(AppUtils.isValidCpf("52998224726"));
    }
}
