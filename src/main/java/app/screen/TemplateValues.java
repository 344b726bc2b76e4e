/*
 * Holds the placeholder keys a template may contain and their values, starting from a fixed set of
 * keys that are mostly mapped to empty strings.
 */
package app.screen;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateValues {
    /**
     * LinkedHashMap keeps the order of the puts below, and that is the order in which fill
     * replaces the keys.
     */
    private Map<String, String> values = new LinkedHashMap<>();

    public TemplateValues() {
        // Inicializa todos os valores esperados no template
        values.put("{{LOGO}}", "");
        values.put("{{MESSAGE}}", "");
        values.put("{{@PRODUCTS}}", "");
        values.put("{{TOTAL_PRICE}}", "");
        values.put("{{PAYMENT_TYPE}}", "");
        values.put("{{PAYMENT_IMAGE}}", "");
        values.put("{{IFRAME}}", "");
        values.put("{{PRODUCT_NAME}}", "");
        values.put("{{PRODUCT_IMAGE}}", "");
        values.put("{{PRODUCT_PRICE}}", "");
        values.put("{{PRODUCT_QUANTITY}}", "");
        values.put("{{TOTAL_QUANTITY_PRICE}}", "");
        values.put("{{PAID}}", "");
        values.put("{{CHANGE}}", "");
        values.put("{{BUTTONS}}", "");
        // Unlike the keys above, these keys default to non-empty values.
        values.put("{{ORDER_SORT_MODE}}", "0");
        values.put("{{PRODUCT_SORT_MODE}}", "0");
        values.put("{{READY_ORDER_TIMEOUT}}", "0");
        values.put("{{SHOW_TIMER}}", "1");
        values.put("{{PRODUCT_GROUPING}}", "1");
        values.put("{{BASE_URL}}", "");
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Define o valor de um campo do template — a chave é convertida para maiúsculas
     * antes do lookup; só chaves já conhecidas são aceitas.
     */
    public boolean putValue(String key, String value) {
        if (key == null) return false;
        // "{{logo}}" becomes "{{LOGO}}" and is accepted; an unknown key such as "{{FOO}}" is not
        // added and the call returns false.
        String upperKey = key.toUpperCase();
        if (values.containsKey(upperKey)) {
            // Null is stored as an empty string, so String.replace in fill never gets a null
            // value.
            values.put(upperKey, value == null ? "" : value);
            return true;
        }
        return false;
    }
}
