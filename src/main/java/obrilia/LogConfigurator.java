/*
 * Configures log4j from an XML file loaded as a classpath resource through this class. Without a
 * leading slash, the path resolves relative to this package.
 */
package obrilia;

import org.apache.log4j.xml.DOMConfigurator;

public class LogConfigurator
{
    private LogConfigurator()
    {
    }

    public static void configureLog4j(String configurationPath)
    {
        DOMConfigurator.configure(LogConfigurator.class.getResource(configurationPath));
    }
}
