/*
 * Command-line job that first configures the Proxool connection pool from an XML file and then
 * runs the hash-data steps chosen by flags. The steps always run in the fixed order S, T, F, N,
 * CN, whatever order the arguments come in. The -R flag changes only where the pool file is read
 * from.
 */
package ai.client.migrate;

import ai.index.utils.SubHashUtils;
import ai.utils.UniHashUtils;

import java.io.File;
import java.net.URL;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

/**
 * Hash 粗略数据生成
 */
public class HashDataInit {
    private static String cfgFile = "WebRoot/WEB-INF/proxool.xml";

    /*
     * S, Generate SubHash Table
     * T, Init Table Joins Data
     * F, Fulfill Table Joins Data
     * R, Remote Config File Path
     * N, Generate All Node Hashes
     * CN, Fulfill Node Hash Encoding
     */
    private static boolean initSubHash = false;
    private static boolean initTbJoins = false;
    private static boolean initFfJoins = false;
    private static boolean initNdJoins = false;
    private static boolean initRemotely = false;
    private static boolean initFfNodeEncode = false;

    public static void main( String[] args) {
        // Flags match by substring, so a single argument such as -S-T sets both flags, and
        // unrecognised arguments are ignored.
        for( String arg : args) {
            if( arg.indexOf( "-S") != -1)
                initSubHash = true;
            if( arg.indexOf( "-T") != -1)
                initTbJoins = true;
            if( arg.indexOf( "-F") != -1)
                initFfJoins = true;
            if( arg.indexOf( "-R") != -1)
                initRemotely = true;
            if( arg.indexOf( "-N") != -1)
                initNdJoins = true;
            if( arg.indexOf( "-CN") != -1)
                initFfNodeEncode = true;
        }

        try {
            if( initRemotely) {
                // With -R, proxool.xml is read from the directory above the classpath root; if the
                // root URL is null, the resulting NullPointerException is caught and printed
                // below.
                URL url  = Thread.currentThread().getContextClassLoader().getResource( "");
                cfgFile = new File( url.getFile(), "../proxool.xml").getCanonicalPath();
            }
            initProxool();
        } catch( Exception e) {
            e.printStackTrace();
        }
        if (initSubHash) {
            SubHashUtils.initSubHashTable();
        }
        if (initTbJoins) {
            SubHashUtils.initTableJoinsData();
        }
        if (initFfJoins) {
            SubHashUtils.fulfillTableJoinsData();
        }
        if( initNdJoins) {
            UniHashUtils.generateAllHash();
        }
        if( initFfNodeEncode) {
            UniHashUtils.fulfillUniHash();
        }
    }

    public static void initProxool() throws ProxoolException {
        // Proxool代理数据库连接池的配置
        JAXPConfigurator.configure(cfgFile, false);
    }

}
