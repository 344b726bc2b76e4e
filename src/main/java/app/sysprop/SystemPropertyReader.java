/*
 * Reads one Java system property as a PrivilegedAction, so it can run through
 * AccessController.doPrivileged. run returns the property's value, or defaultValue when the
 * property is absent.
 */
package app.sysprop;

import java.security.PrivilegedAction;

public class SystemPropertyReader implements PrivilegedAction<String> {

    private String propertyName;
    private String defaultValue;

    public SystemPropertyReader(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public String run() {
        String result = System.getProperty(this.propertyName);
        return (result == null) ? this.defaultValue : result;
    }
}
