package app.printing;

/**
 * Formatadores para campos fiscais brasileiros (CEP, CNPJ, CPF, chave de acesso).
 */
public class FiscalFormatter {

    /** Formata CEP como 99999-999. Retorna string vazia se a entrada for nula ou vazia. */
    public static String formatZipCode(String zip) {
        if (zip == null || zip.isEmpty()) return "";
        try {
            // Numeric parsing restores dropped leading zeros. Example: "1310100" becomes
            // "01310-100". Non-numeric input comes back unchanged.
            long zipNum = Integer.parseInt(zip);
            long zipBody = zipNum / 1000;
            long zipTail = zipNum % 1000;
            return String.format("%05d-%03d", zipBody, zipTail);
        } catch (NumberFormatException ignored) {}
        return zip;
    }

    /** Formata CNPJ (14 dígitos) como 99.999.999/9999-99. Retorna a entrada original se inválida. */
    public static String formatCnpj(String cnpj) {
        // Null gives an empty string. A length other than 14 is returned as is.
        if (cnpj == null || cnpj.length() != 14) return cnpj != null ? cnpj : "";
        try {
            long cnpjNum = Long.parseLong(cnpj);
            long d1 = (cnpjNum / 1000000000000L) % 100;
            long d2 = (cnpjNum / 1000000000)    % 1000;
            long d3 = (cnpjNum / 1000000)       % 1000;
            long d4 = (cnpjNum / 100)           % 10000;
            long d5 =  cnpjNum % 100;
            // Example: "11222333000181" becomes "11.222.333/0001-81". The zero padding keeps
            // leading zeros.
            return String.format("%02d.%03d.%03d/%04d-%02d", d1, d2, d3, d4, d5);
        } catch (NumberFormatException ignored) {}
        return cnpj;
    }

    /** Formata CPF (11 dígitos) como 999.999.999-99. Retorna a entrada original se inválida. */
    public static String formatCpf(String cpf) {
        // Null gives an empty string. A length other than 11 is returned as is.
        if (cpf == null || cpf.length() != 11) return cpf != null ? cpf : "";
        try {
            long cpfNum = Long.parseLong(cpf);
            long d1 = (cpfNum / 100000000) % 1000;
            long d2 = (cpfNum / 100000)    % 1000;
            long d3 = (cpfNum / 100)       % 1000;
            long d4 =  cpfNum % 100;
            // Example: "12345678909" becomes "123.456.789-09".
            return String.format("%03d.%03d.%03d-%02d", d1, d2, d3, d4);
        } catch (NumberFormatException ignored) {}
        return cpf;
    }

    /** Formata chave de acesso NF-e / NFC-e (44 dígitos) em grupos de 4. Retorna a entrada original se fora do padrão. */
    public static String formatAccessKey(String key) {
        if (key == null || key.isEmpty()) return "";
        if (key.length() != 44) return key;

        StringBuilder sb = new StringBuilder();
        int groupSize = 4;
        // Exactly 44 characters give 11 groups and 10 spaces, 54 characters in all. The content is
        // not checked for digits.
        for (int i = 0; i < key.length(); i += groupSize) {
            if (i > 0) sb.append(" ");
            int end = Math.min(i + groupSize, key.length());
            sb.append(key, i, end);
        }
        return sb.toString();
    }
}
