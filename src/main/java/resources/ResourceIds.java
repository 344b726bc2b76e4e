/*
 * Holds one fixed integer constant named id, which callers inline at compile time.
 */
package resources;

public final class ResourceIds {
    public static final int id = 2131362322;
}
