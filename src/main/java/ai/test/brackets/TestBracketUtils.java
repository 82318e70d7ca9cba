/*
 * Configures the Proxool connection pool from an XML file, then prints BracketUtil.size for each
 * dimension from 1 to 14 and NodeFactorUtil.size for each dimension from 1 to 13.
 */
package ai.test.brackets;

import ai.utils.joins.BracketUtil;
import ai.utils.joins.NodeFactorUtil;

import java.sql.SQLException;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestBracketUtils {

    public static void main(String[] args) throws SQLException {
        // Runs before any size call; a failed configuration is only printed, and both loops still
        // run.
        initProxool();

        for (int dim = 1; dim <= 14; dim++) {
            System.out.println("Backets# at Dimension " + dim + " : "
                    + BracketUtil.size(dim));
        }
        
        for (int dim = 1; dim <= 13; dim++) {
            System.out.println("Factors# at Dimension " + dim + " : "
                    + NodeFactorUtil.size(dim));
        }
    }

    private static void initProxool() {
        try {
            JAXPConfigurator.configure("WebRoot/WEB-INF/proxool.xml", false);
        } catch (ProxoolException e) {
            e.printStackTrace();
        }
    }

}
