/*
 * Expands the entities declared inside a document's DOCTYPE header into its body. Only text
 * carrying the DOCTYPE marker checked below is changed. Screen-size placeholders are first
 * replaced with the device's real pixel width and height. Entity declarations are then read from
 * the header, references between entities are resolved and arithmetic values are evaluated, and
 * each &name; in the text is replaced with its result. Other text is returned unchanged, and text
 * that fails part way is returned as it stood at that point.
 */
package app.sync;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class XmlEntityResolver {

    public static String resolveEntities(String xml, Context context) {

        try {

            if (xml != null && xml.contains("!DOCTYPE PDVdroid")) {

                // Parâmetros de tela
                // Substitui os valores conforme tamanho de tela
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics reports the full display size, including system bars, so the
                // placeholders get the physical pixel counts.
                wm.getDefaultDisplay().getRealMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                // Parâmetros de substituições
                // Define os dados de device para substituições
                ReceiptTemplate elementos = new ReceiptTemplate();
                // Both spellings of each placeholder map to the same number, so on a
                // 1080-pixel-wide screen {WIDTH} and {Width} both become 1080.
                elementos.setSizePlaceholder("{WIDTH}", String.valueOf(screenWidth));
                elementos.setSizePlaceholder("{HEIGHT}", String.valueOf(screenHeight));
                elementos.setSizePlaceholder("{Width}", String.valueOf(screenWidth));
                elementos.setSizePlaceholder("{Height}", String.valueOf(screenHeight));

                xml = ViewUtils.applyAltReplacements(xml, elementos);

                // Define o nó a ser lido
                String[] splitData = xml.split("]>");

                if (splitData.length > 1) {

                    // Splitting on a closing quote followed by > yields one declaration per piece
                    // without its closing quote, so a piece reads like <!ENTITY W "100.
                    String[] entities = splitData[0].replace("<!DOCTYPE PDVdroid [", "").split("\">");

                    Map<String, String> entitiesMap = new HashMap<>();
                    Pattern pattern = Pattern.compile("<!ENTITY(.*)");

                    for (String line : entities) {

                        if (line != null && !line.isEmpty()) {

                            Matcher m = pattern.matcher(line);

                            if (m.find()) {

                                String data = m.group();

                                if (!data.isEmpty()) {

                                    String entity = data.replace("<!ENTITY ", "");

                                    if (!entity.isEmpty()) {

                                        // The name is the text before the first space, and the
                                        // value is the text up to the next space with its quotes
                                        // removed: <!ENTITY W "100 gives W and 100. The first
                                        // declaration of a name wins.
                                        String[] splitItem = entity.split(" ");

                                        if (splitItem.length > 1) {

                                            String key = splitItem[0];
                                            String value = splitItem[1];

                                            if (value != null && !value.isEmpty()) {
                                                value = value.replace("\"", "");
                                            }

                                            if (!entitiesMap.containsKey(key)) {
                                                entitiesMap.put(key, value);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Map<String, String> resolvedMap = resolveEntityMap(entitiesMap);

                    for (Map.Entry<String, String> pair : resolvedMap.entrySet()) {

                        // Every occurrence of &name; anywhere in the text is replaced with the
                        // resolved value.
                        xml = xml.replace(String.format("&%s;", pair.getKey()), pair.getValue());
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "XMLEntity", ex.getMessage(), ex.getStackTrace());
        }

        return xml;
    }

    /**
     * Substitutes references to other entities into each value, then evaluates values that contain
     * an arithmetic operator. Each value gets at most as many substitution passes as there are
     * entities, which stops cyclic references from looping forever.
     */
    private static Map<String, String> resolveEntityMap(Map<String, String> entitiesMap) {

        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, String> pair : entitiesMap.entrySet()) {

            String value = pair.getValue();
            int passes = 0;

            while (value.contains("&") && passes++ < entitiesMap.size()) {

                Matcher m = Pattern.compile("&(.*?);").matcher(value);
                String buffer = "";

                while (m.find()) {

                    String key = m.group().replace("&", "").replace(";", "");

                    // A reference first takes the referenced entity's raw value. If that still
                    // contains a reference, the resolved value is used instead when that entity
                    // was processed earlier, which depends on HashMap iteration order.
                    for (Map.Entry<String, String> pair1 : entitiesMap.entrySet()) {

                        if (pair1.getKey().equals(key)) {

                            buffer = pair1.getValue();
                            break;
                        }
                    }

                    if (buffer.contains("&")) {

                        for (Map.Entry<String, String> pair2 : map.entrySet()) {

                            if (pair2.getKey().equals(key)) {

                                buffer = pair2.getValue();
                                break;
                            }
                        }
                    }

                    value = value.replace("&" + key + ";", buffer);
                }
            }

            // Any of + - * / sends the value to the Rhino JavaScript engine, and the result is
            // truncated to an int: with W = 100, HALF = &W;/3 becomes 100/3, which evaluates to
            // 33.33 and is stored as 33. A script error gives 0.
            if (value.contains("+") || value.contains("-") || value.contains("*") || value.contains("/")) {

                ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");

                try {
                    double result = (Double) engine.eval(value);
                    value = String.valueOf((int) result);
                } catch (ScriptException ex) {
                    ex.printStackTrace();
                    value = "0";
                }
            }

            if (!map.containsKey(pair.getKey())) {
                map.put(pair.getKey(), value);
            }
        }

        return map;
    }
}
