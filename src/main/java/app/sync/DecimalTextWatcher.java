/*
 * Restricts an EditText's content to a decimal number as the user types. After each edit,
 * afterTextChanged rebuilds the text, keeping only digits and one decimal separator, with at most
 * decimalPlaces digits after it. The filtered text is written back into the same EditText being
 * watched. The editing flag absorbs the nested callback that this setText triggers. The other two
 * TextWatcher callbacks do nothing.
 */
package app.sync;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DecimalTextWatcher implements TextWatcher {

    private EditText editText;
    private int decimalPlaces;
    /**
     * True while afterTextChanged is rewriting the field; setText re-enters this watcher, and the
     * early return stops that inner call from filtering again.
     */
    private boolean editing;

    public DecimalTextWatcher(EditText editText, int decimalPlaces) {
        this.editText = editText;
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }

        try {
            editing = true;
            String text = s.toString();
            StringBuilder formattedText = new StringBuilder();
            boolean isDecimalPart = false;
            int decimalCount = 0;

            // Single pass: digits before the separator are all kept, digits after it are kept
            // until decimalCount reaches decimalPlaces, and every other character is dropped. With
            // decimalPlaces 2, "12,345a" becomes "12.34" and "-5" becomes "5"; with decimalPlaces
            // 0 the separator still survives, so "5.7" becomes "5.".
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                if (Character.isDigit(c)) {
                    if (isDecimalPart) {
                        if (decimalCount < decimalPlaces) {
                            formattedText.append(c);
                            decimalCount++;
                        }
                    } else {
                        formattedText.append(c);
                    }
                } else if (c == '.' || c == ',') {
                    if (!isDecimalPart) {
                        formattedText.append('.');
                        isDecimalPart = true;
                    }
                }
            }

            String result = formattedText.toString();

            // Writing back only when filtering changed something ends the rewrite cycle and leaves
            // the cursor alone on ordinary input; after a rewrite the cursor goes to the end of
            // the text.
            if (!text.equals(result)) {
                editText.setText(result);
                editText.setSelection(Math.min(result.length(), editText.getText().length()));
            }
        } finally {
            // Reset in finally so an exception while filtering cannot leave the watcher
            // permanently switched off.
            editing = false;
        }
    }
}
