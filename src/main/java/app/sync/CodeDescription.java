/*
 * Pairs an integer code with a text description, both fixed once the constructor runs.
 */
package app.sync;

public class CodeDescription {

    private int code;
    private String description;

    public CodeDescription(int code, String description){
        this.code = code;
        this.description = description;
    }

    public int getCode(){
        return this.code;
    }
}
