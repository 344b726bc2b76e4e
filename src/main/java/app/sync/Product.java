/*
 * Pairs an integer code with a name, and the constructor fixes both.
 */
package app.sync;

public class Product {
    private String name;
    private int code;

    public Product(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

}
