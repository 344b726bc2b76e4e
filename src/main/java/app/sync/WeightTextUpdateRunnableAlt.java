/*
 * Same update as WeightTextUpdateRunnable, used by the PRT5 path: if the field exists, marks the
 * processor busy, sets the text and selects all of it.
 */
package app.sync;

class WeightTextUpdateRunnableAlt implements Runnable {
    final ReadWeightRunnable owner;
    final String text;

    WeightTextUpdateRunnableAlt(ReadWeightRunnable readWeightRunnable, String weight) {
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
