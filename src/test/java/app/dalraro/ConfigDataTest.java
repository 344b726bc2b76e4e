/*
 * Checks that ConfigData puts its fields into the access key in the right order and computes the
 * modulo-11 check digit.
 */
package app.dalraro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigDataTest {

    @Test
    public void accessKeyInLayoutOrderWithItsModulo11CheckDigit() {
        ConfigData key = new ConfigData("1", "000000123", "00004567", "26", "03", "43", "11222333000181", "65", "001");
        assertEquals(2, key.getCheckDigit());
        // The key reorders the constructor arguments: 43, 26, 03, the 14-digit number, 65, 001,
        // 000000123, 1, 00004567, then check digit 2.
        assertEquals("43260311222333000181650010000001231000045672", key.getAccessKey());
        // remainders 0 and 1 give check digit 0
        assertEquals(0, new ConfigData("1", "000000115", "00004567", "26", "03", "43", "11222333000181", "65", "001").getCheckDigit());
        assertEquals(0, new ConfigData("1", "000000103", "00004567", "26", "03", "43", "11222333000181", "65", "001").getCheckDigit());
    }
}
