/*
 * Checks TemplateEngine.fill, which replaces {{KEY}} placeholders with TemplateValues and folds
 * the template onto one line. Also checks fillProductRows, which repeats the table row holding
 * {{@PRODUCTS}} once per OrderItem.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class TemplateEngineTest {

    @Test
    public void fillsKnownKeysAndFoldsTheTemplateToOneLine() {
        TemplateValues values = new TemplateValues();
        // putValue returns false for a key it does not know. Keys match regardless of case, since
        // {{message}} fills {{MESSAGE}}.
        assertFalse(values.putValue("{{UNKNOWN}}", "x"));
        values.putValue("{{message}}", "Bem-vindo");
        values.putValue("{{TOTAL_PRICE}}", null);

        // Expected output: the newline and tab become two spaces, the trailing \r\n is dropped,
        // the null value is written as empty, and SHOW_TIMER becomes 1 although it was never set.
        String html = TemplateEngine.fill("<h1>{{MESSAGE}}</h1>\n\t<p>{{TOTAL_PRICE}}</p>{{SHOW_TIMER}}\r\n", values);

        assertEquals("<h1>Bem-vindo</h1>  <p></p>1", html);
    }

    @Test
    public void productMarkerRowBecomesOneRowAnItem() {
        String html = "<table><tr><td>{{@PRODUCTS}}</td></tr><tr><td>end</td></tr></table>";

        String rows = TemplateEngine.fillProductRows(html, new TemplateValues(), Arrays.asList(
                new OrderItem("Cafe", 2, 1.5, 3, 2, 0),
                new OrderItem("Acucar", 0.5, 4, 2, 2, 3)));

        // A whole quantity prints as 2 and a fractional one with three decimals as 0.500. The
        // price cells show two decimals.
        assertEquals("<table><tr><td>2</td><td>Cafe</td><td>3.00</td></tr>"
                + "<tr><td>0.500</td><td>Acucar</td><td>2.00</td></tr><tr><td>end</td></tr></table>", rows);
    }
}
