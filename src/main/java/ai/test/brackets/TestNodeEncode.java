/*
 * Configures the Proxool connection pool from an XML file, then prints the short, long and brief
 * encodings that UniHashUtils produces for the number 143.
 */
package ai.test.brackets;

import ai.utils.UniHashUtils;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestNodeEncode {

    public static void main(String[] args) {
        initProxool();
        System.out.println(UniHashUtils.encodeShort(143));
        System.out.println(UniHashUtils.encodeLong(143));
        System.out.println(UniHashUtils.encodeBrief(143));
    }
    
    private static void initProxool() {
        // Configuration errors are printed, not rethrown.
        try {
            JAXPConfigurator.configure("WebRoot/WEB-INF/proxool.xml", false);
        } catch (ProxoolException e) {
            e.printStackTrace();
        }
    }

}
