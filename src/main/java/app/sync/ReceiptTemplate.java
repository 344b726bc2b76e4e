/*
 * Holds a fixed set of receipt placeholder tokens, each mapped to its replacement text, which
 * starts empty. Two maps keep general tokens and size tokens apart. The setters change only keys
 * created in the constructor, and their boolean tells whether the key existed.
 */
package app.sync;

import java.util.HashMap;
import java.util.Map;

public class ReceiptTemplate {

    /**
     * Public, so callers can also put keys directly and skip the known-key check in
     * setPlaceholder.
     */
    public Map<String, String> placeholders;
    public Map<String, String> sizePlaceholders;

    public ReceiptTemplate() {
        // Inicializando os placeholders com referências vazias
        placeholders = new HashMap<>();
        placeholders.put("{VALUE}", "");
        placeholders.put("{TRANSACTION0}", "");
        placeholders.put("{TRANSACTION1}", "");
        placeholders.put("{TRANSACTION2}", "");
        placeholders.put("{USUARIO}", "");
        placeholders.put("{WIDTH}", "");
        placeholders.put("{HEIGHT}", "");
        // HashMap keys are case-sensitive, so "{Width}" and "{WIDTH}" are separate entries that
        // must each be set.
        placeholders.put("{Width}", "");
        placeholders.put("{Height}", "");
        placeholders.put("{NOME}", "");
        placeholders.put("{NOME_FANTASIA}", "");
        placeholders.put("{NFISCAL}", "");
        placeholders.put("{TELEFONE}", "");
        placeholders.put("{CELULAR}", "");
        placeholders.put("{EMAIL}", "");
        placeholders.put("{LOOGRADOURO}", "");
        placeholders.put("{COMPLEMENTO}", "");
        placeholders.put("{NUMERO}", "");
        placeholders.put("{BAIRRO}", "");
        placeholders.put("{CIDADE}", "");
        placeholders.put("{CEP}", "");
        placeholders.put("{UF}", "");
        placeholders.put("{PAYMENT_LIST}", "");

        // Inicializando o mapa de tamanhos com referências vazias
        sizePlaceholders = new HashMap<>();
        sizePlaceholders.put("{WIDTH}", "");
        sizePlaceholders.put("{HEIGHT}", "");
        sizePlaceholders.put("{Width}", "");
        sizePlaceholders.put("{Height}", "");
    }

    /**
     * An unknown key, e.g. "{TOTAL}", returns false and leaves the map unchanged, while a null
     * value is stored as given.
     */
    public boolean setPlaceholder(String key, String value) {
        if (placeholders.containsKey(key)) {
            placeholders.put(key, value);
            return true;
        }
        return false;
    }

    public boolean setSizePlaceholder(String key, String value) {
        if (sizePlaceholders.containsKey(key)) {
            sizePlaceholders.put(key, value);
            return true;
        }
        return false;
    }
}
