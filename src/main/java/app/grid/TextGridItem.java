package app.grid;

/**
 * A cell of the options grid: the option's id, name and price.
 */
public class TextGridItem {

    private int id;
    private String name;
    private double value;

    public TextGridItem(int id, String name, double value){
        this.id=id;
        this.name=name;
        this.value=value;
    }

    public String getName() {
        return name;
    }
}
