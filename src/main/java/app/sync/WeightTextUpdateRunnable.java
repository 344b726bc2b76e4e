/*
 * Weight update for the PRT3 path: if the field exists, marks the processor busy, sets the text
 * and selects all of it from end to start.
 */
package app.sync;

class WeightTextUpdateRunnable implements Runnable {
    final ReadWeightRunnable owner;
    final String text;

    WeightTextUpdateRunnable(ReadWeightRunnable readWeightRunnable, String weight) {
        owner = readWeightRunnable;
        text = weight;
    }

    @Override
    public void run() {
        if(owner.weightField != null) {
            owner.processor.busy = true;
            owner.weightField.setText(text);
            owner.weightField.setSelection(text.length(), 0);
        }
    }
}
