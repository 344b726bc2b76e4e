package app.dalraro;

/**
 * The parts of an NF-e access key, each already padded to its width: cUF (2), year and month of
 * issue (2 + 2), the issuer's CNPJ (14), model (2), series (3), number (9), emission type (1) and
 * the numeric code cNF (8). With the check digit that makes 44 digits.
 */
public class ConfigData {

    private final String key;

    public ConfigData(String emissionType, String number, String code, String year, String month, String stateCode, String cnpj, String model, String series) {
        this.key = stateCode + year + month + cnpj + model + series + number + emissionType + code;
    }

    public String getAccessKey() {
        return key + getCheckDigit();
    }

    /**
     * Modulo 11 over the 43 digits, weights 2 to 9 from the right; a remainder of 0 or 1 gives 0.
     */
    public int getCheckDigit() {
        int sum = 0;
        for (int i = key.length() - 1, weight = 2; i >= 0; i--, weight = weight == 9 ? 2 : weight + 1) {
            sum += (key.charAt(i) - '0') * weight;
        }
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }
}
