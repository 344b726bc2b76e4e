/*
 * Scrambles a string by rotating each character through a fixed 36-character alphabet, and
 * characters outside that alphabet pass through unchanged. encodeWithChecksum appends a two-digit
 * weighted checksum and then rotates forwards, with each step keyed on the previous output
 * character. encode rotates backwards, keyed on the previous input character. So encode applied to
 * that output gives back the text followed by its two checksum digits.
 */
package app.sync;

public class CodeEncoder
{
    private char[] alphabet = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R".toCharArray();

    /**
     * Multiplies each character code by a weight that cycles every 18 positions and keeps the sum
     * mod 100; for "AB", 65×2 + 66×7 = 592 gives 92.
     */
    private int checksum(String str)
    {
        int[] weights = {2,7,1,8,2,8,1,8,2,8,4,5,9,4,5,2,3,5};
        char[] chars = str.toCharArray();

        int checksum = 0;

        for (int i = 0; i < chars.length; i++)
        {
            checksum += (int)chars[i] * (int)weights[i % 18];
        }

        return (checksum % 100);
    }

    /**
     * Because the do-while reads before stepping, the result lies (relative − 1) mod 36 places
     * from c: relative 100 moves 27 places, and a relative of 1 or less returns c.
     */
    private char shiftChar(char c, boolean encode, int relative, int informedChecksum)
    {
        int index = new String(this.alphabet).indexOf(c);
        String str = new String(this.alphabet);

        if (index == -1)
            return c;

        char result;
        int count = 0;
        // Walks the alphabet at least once, forwards when encoding and backwards otherwise
        if (encode)
        {
            do
            {
                result = alphabet[index++];
                count++;
                if (index >= str.length())
                {
                    index = 0;
                }
            } while (count < relative);
        }
        else
        {
            do
            {
                result = alphabet[index--];
                count++;
                if (index < 0)
                {
                    index = str.length() - 1;
                }
            } while (count < relative);
        }

        return result;
    }

    public String encode(String str)
    {
        char[] chars = str.toCharArray();
        String text = "";
        char lastChar = alphabet[0];

        for (int i = 0; i < chars.length; i++)
        {
            if (i == 0)
            {
                text += shiftChar(chars[i], false, i + 100,0);
            }
            else
            {
                text += shiftChar(chars[i], false, lastChar,0);
            }
            lastChar = chars[i];
        }

        return text;
    }

    public String encodeWithChecksum(String str, int informedChecksum)
    {
        int checksum = checksum(str);
        // %02d pads the checksum, so 7 is appended as "07".
        char[] chars = String.format("%s%02d", str, checksum).toCharArray();
        String text = "";
        char[] newChars = "".toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            if (i == 0)
            {
                text += shiftChar(chars[i], true, i + 100, informedChecksum);
                newChars = text.toCharArray();
            }
            else
            {
                text += shiftChar(chars[i], true, newChars[i - 1], informedChecksum);
                newChars = text.toCharArray();
            }
        }

        return text;
    }
}
