/*
 * Pairs an integer code with a label, both fixed at construction and never changed afterwards.
 */
package app.sync;

public class CodeLabel {

    private int code;
    private String label;

    public CodeLabel(int code, String label){
        this.code = code;
        this.label = label;
    }

    public String getLabel(){
        return label;
    }
}
