/*
 * Holds a label and a value string, set once by the constructor and read through two getters.
 */
package app.sync;

public class NamedValue {
	/**
	 * rótulo da entidade
	 */
	private String label;
	/**
	 * valor do registo
	 */
	private String value;

	public NamedValue(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
