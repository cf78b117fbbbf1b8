/*
 * Stores settings in a Properties table and reads them by name, checking the applet's parameters
 * before the properties entries; isEnabled turns a setting into a boolean.
 */
package unnamed;

import java.util.Properties;

import javax.swing.JApplet;

public final class AppletSettings {
    public Properties properties;
    public JApplet applet;

    public final void setValue(String name, Object value) {
        properties.put(name, value);
    }

    public final Object getValue(String name) {
        return properties.get(name);
    }

    // Applet parameters take precedence over the properties file
    public final String getParam(String name) {
        String value = null;

        if (applet != null) {
            try {
                // If getParameter throws a NullPointerException, the error is swallowed and the
                // lookup falls back to the properties entry.
                value = applet.getParameter(name);
            } catch (NullPointerException e) {}
        }
        if (value == null) {
            value = properties.getProperty(name);
        }
        return value;
    }

    public final boolean isEnabled(String paramName) {
        String value;
        if ((value = getParam(paramName)) != null) {
            value = value.trim();
            // Only the exact trimmed strings "yes" and "1" count, so "Yes", "true" or a missing
            // setting all give false.
            return value.equals("yes") || value.equals("1");
        }
        return false;
    }
}
