package com.sap.conn.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoDestinationManager. As JCo's default destination
 * provider does, it reads the destination's settings from the file NAME.jcoDestination in the
 * working directory; it does not connect (the destination connects when used).
 */
public class JCoDestinationManager {

    public static JCoDestination getDestination(String name) throws JCoException {
        File file = new File(name + ".jcoDestination");
        if (!file.isFile()) {
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                    "Destination " + name + " does not exist");
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                    "Destination " + name + " cannot be read: " + e.getMessage());
        }
        return new JCoDestination(props);
    }
}
