/*
 * Copies error knowledge from the relational tables ld_error_details, ld_product and
 * ld_prod_component into the graph service, then wires the copied vertices together. Each migrate
 * method opens its own connection and selects the non-null source columns for the requested ldbj
 * ids. It hands those rows and a column-to-attribute mapping to doConversion, which returns a map
 * from migrated value to graph UID. main runs every migration first, because the later steps find
 * vertices only through these returned maps. createFullErrorId then defines one fullErrorID hybrid
 * per matching component and error-number pair. main then walks every selected error row, finds
 * its fullErrorID vertex by name, queues edges to the detail vertices and product-component edges,
 * and executes the queued batch at the end.
 */
package ai.client.migrate;

import ai.client.UniServiceCall;
import ai.client.migrate.abbr.DatabaseHelper;
import ai.client.migrate.abbr.DescAbbreviator;
import ai.client.migrate.abbr.NameAbbreviator;
import ai.client.migrate.abbr.NullAbbreviator;
import ai.utils.AiServiceXMLUtils;
import ai.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom.JDOMException;

/**
 * Migrates error details, products and components from ld_error_details, ld_product and
 * ld_prod_component into the graph service, then links each full error id to the migrated parts.
 */
public class ErrorMigration extends DatabaseHelper {

    /**
     * Migrating Error cause from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorCause(List<Integer> bitIDs) throws SQLException {
        // Each pair below is (selected column, graph attribute). cause, reason and explanation all
        // feed both name and cause_details, and title feeds desc, so a row contributes whichever
        // of the three columns is non-null. main reads the same three columns through getAttribute
        // and looks the value it gets up in the map returned here.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("cause", "name"));
        valueMapping.add(new Pair<>("reason", "name"));
        valueMapping.add(new Pair<>("explanation", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("cause", "cause_details"));
        valueMapping.add(new Pair<>("reason", "cause_details"));
        valueMapping.add(new Pair<>("explanation", "cause_details"));
        try {
            // Auto-commit is switched off so the rollback in the catch block covers everything
            // done on this connection. The finally block closes the connection whether the
            // conversion succeeds or throws.
            conn.setAutoCommit(false);
            // The OR group is in parentheses because the ids2SQL text is appended right after it.
            // Without them, any AND in that text would bind only to the last OR term, since AND
            // binds tighter than OR. ABS(details_id) orders by magnitude, so ids -3, 2 and 5
            // arrive as 2, -3, 5.
            ResultSet results = conn.createStatement().executeQuery
                    ("SELECT details_id,title,cause,reason,explanation" +
                     " FROM ld_error_details" +
                     " WHERE (cause is not null or reason is not null or explanation is not null)" +
                     ids2SQL(bitIDs) +
                     " ORDER BY ABS(details_id) ASC");
            // The return expression is evaluated before the finally block runs, so doConversion
            // reads the whole ResultSet while the connection is still open. cause is the vertex
            // type, and cause_details repeats one of the mapped target attributes as a separate
            // argument.
            return doConversion("cause", valueMapping, results, "cause_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            // The transaction is rolled back and the same exception is rethrown, so the caller
            // sees the original failure. If rollback itself throws an SQLException, that exception
            // propagates instead.
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error symptom information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSymptoms(List<Integer> bitIDs) throws SQLException{
        // Same pattern as migrateErrorCause with two source columns: symptoms and errormessage
        // both feed name and symptom_details, and title feeds desc.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("symptoms", "name"));
        valueMapping.add(new Pair<>("errormessage", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("symptoms", "symptom_details"));
        valueMapping.add(new Pair<>("errormessage", "symptom_details"));
        try{
            conn.setAutoCommit(false);
            // Rows where both symptoms and errormessage are null are filtered out in SQL, so
            // doConversion only receives rows that have at least one symptom value. The trailing
            // spaces keep the concatenated clauses apart.
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,symptoms,errormessage" +
                    " FROM ld_error_details " +
                    " WHERE (symptoms is not null or errormessage is not null) " +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // The vertices are created under the atomicSymptom type. main looks values up in the
            // returned map for the fullErrorID_symptom, cause_symptom, symptom_solution,
            // symptom_action and symptom_sqlCode edges.
            return doConversion("atomicSymptom", valueMapping, rs,
                    "symptom_details",
                    new NameAbbreviator(), new DescAbbreviator());
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error solution information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSolution(List<Integer> bitIDs) throws SQLException{
        // solution and response both feed name and solution_details, so a row that holds only a
        // response still yields a vertex. main later reads the same pair of columns to find the
        // solution linked to each full error id.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("solution", "name"));
        valueMapping.add(new Pair<>("response", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("solution", "solution_details"));
        valueMapping.add(new Pair<>("response", "solution_details"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,solution,response" +
                    " FROM ld_error_details " +
                    " WHERE (solution is not null or response is not null)" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // atomicSolution is the vertex type, and solution_details is the detail attribute that
            // is also listed in the mapping.
            return doConversion("atomicSolution",valueMapping,rs,"solution_details",
                    new NameAbbreviator(),new DescAbbreviator());
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error reference information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorReference(List<Integer> bitIDs) throws SQLException{
        // Three columns, seealso, refer and keywords, are merged into one reference vertex kind.
        // Any one of them being non-null is enough for the row to be selected.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("seealso", "name"));
        valueMapping.add(new Pair<>("refer", "name"));
        valueMapping.add(new Pair<>("keywords", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("seealso", "reference_info"));
        valueMapping.add(new Pair<>("refer", "reference_info"));
        valueMapping.add(new Pair<>("keywords", "reference_info"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,seealso,refer,keywords" +
                    " FROM ld_error_details " +
                    " WHERE (seealso is not null or refer is not null or keywords is not null)" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // The returned map is consulted only for fullErrorID_reference edges in main.
            return doConversion("reference", valueMapping, rs, "reference_info",
                    new NameAbbreviator(), new DescAbbreviator());
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error severity information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSeverity(List<Integer> bitIDs) throws SQLException{
        // Unlike most detail migrations, desc here comes from severity and type rather than from
        // title. title is selected but no mapping pair reads it.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("severity", "name"));
        valueMapping.add(new Pair<>("type", "name"));
        valueMapping.add(new Pair<>("severity", "desc"));
        valueMapping.add(new Pair<>("type", "desc"));
        valueMapping.add(new Pair<>("severity", "severity_level"));
        valueMapping.add(new Pair<>("type", "severity_level"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,severity,type" +
                    " FROM ld_error_details " +
                    " WHERE (severity is not null or type is not null)" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // severity_level is both a mapped attribute and the attribute named in the fourth
            // argument.
            return doConversion("severity", valueMapping, rs, "severity_level",
                    new NameAbbreviator(), new DescAbbreviator());
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error level information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorLevel(List<Integer> bitIDs) throws SQLException{
        // Only details_id and level are selected, and all three target attributes come from the
        // single level column.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("level", "name"));
        valueMapping.add(new Pair<>("level", "desc"));
        valueMapping.add(new Pair<>("level", "level_info"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,level" +
                    " FROM ld_error_details " +
                    " WHERE level is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // NullAbbreviator is passed in both abbreviator slots here, whereas most other detail
            // migrations pass NameAbbreviator and DescAbbreviator.
            return doConversion("level", valueMapping, rs, "level_info",
                    new NullAbbreviator(), new NullAbbreviator());
        }catch(SQLException e){
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error impact information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorImpact(List<Integer> bitIDs) throws SQLException{
        // One source column: impact feeds name and impact_details, and title feeds desc. main
        // links each full error id to the vertex found under its impact value.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("impact", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("impact", "impact_details"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,impact" +
                    " FROM ld_error_details " +
                    " WHERE impact is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("impact", valueMapping, rs, "impact_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error suppliment information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSuppliment(List<Integer> bitIDs) throws SQLException{
        // The mapping lists remark, note and warning in the same order main uses when it reads the
        // supplement value of a row, while the SELECT lists them as note, warning, remark.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("remark", "name"));
        valueMapping.add(new Pair<>("note", "name"));
        valueMapping.add(new Pair<>("warning", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("remark", "suppliment_details"));
        valueMapping.add(new Pair<>("note", "suppliment_details"));
        valueMapping.add(new Pair<>("warning", "suppliment_details"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,note,warning,remark" +
                    " FROM ld_error_details " +
                    " WHERE (note is not null or warning is not null or remark is not null)" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // suppliment is the vertex type, and suppliment_details is the detail attribute also
            // present in the mapping.
            return doConversion("suppliment", valueMapping, rs, "suppliment_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error action information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorAction(List<Integer> bitIDs) throws SQLException{
        // action feeds name and action_details. main uses the returned map both for
        // fullErrorID_action edges and for symptom_action edges.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("action", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("action", "action_details"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,action" +
                    " FROM ld_error_details " +
                    " WHERE action is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("action", valueMapping, rs, "action_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        }finally{
            conn.close();
        }
    }

    /**
     * Migrating Error event information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorEvent(List<Integer> bitIDs) throws SQLException{
        // eventid supplies both name and event_id, and title supplies desc.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("eventid", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("eventid", "event_id"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,eventid" +
                    " FROM ld_error_details " +
                    " WHERE eventid is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("event", valueMapping, rs, "event_id",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error sqlCode information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSqlCode(List<Integer> bitIDs) throws SQLException{
        // The column name sqlCode doubles as the target attribute and as the fourth argument. main
        // uses the returned map for fullErrorID_sqlCode and symptom_sqlCode edges.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("sqlCode", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("sqlCode", "sqlCode"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,sqlCode" +
                    " FROM ld_error_details " +
                    " WHERE sqlCode is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("sqlCode", valueMapping, rs, "sqlCode",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error sql state information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSqlStat(List<Integer> bitIDs) throws SQLException{
        // Mirrors migrateErrorSqlCode for the sqlStat column. Its map feeds only the
        // fullErrorID_sqlStat edges in main.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("sqlStat", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("sqlStat", "sqlStat"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,sqlStat" +
                    " FROM ld_error_details " +
                    " WHERE sqlStat is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("sqlStat", valueMapping, rs, "sqlStat",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error source information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSource(List<Integer> bitIDs) throws SQLException{
        // source fills name, desc and source_details. title is selected, though no mapping pair
        // reads it.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("source", "name"));
        valueMapping.add(new Pair<>("source", "desc"));
        valueMapping.add(new Pair<>("source", "source_details"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,source" +
                    " FROM ld_error_details " +
                    " WHERE source is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // main uses this map twice per row: once for the fullErrorID_source edge and once for
            // the component_source edge.
            return doConversion("source", valueMapping, rs, "source_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error description information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorDesc(List<Integer> bitIDs) throws SQLException{
        // description feeds name and desc_details, and title feeds desc, under the errorDesc
        // vertex type.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("description", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("description", "desc_details"));
        try {
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,description,title" +
                    " FROM ld_error_details " +
                    " WHERE description is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("errorDesc", valueMapping, rs, "desc_details",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error message information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorTitle(List<Integer> bitIDs) throws SQLException{
        // title supplies all three attributes, so each distinct title becomes an errorMessage
        // vertex. main finds it under the row's title when queuing fullErrorID_errorMessage.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("title", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("title", "full_message"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title" +
                    " FROM ld_error_details " +
                    " WHERE title is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("errorMessage", valueMapping, rs, "full_message",
                    new NameAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error number information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorNumber(List<Integer> bitIDs) throws SQLException{
        // error_number feeds name and errorNumber, and title feeds desc. createFullErrorId looks
        // cleaned error numbers up in the returned map to find the UID for each
        // component_errNumber edge.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("error_number", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("error_number", "errorNumber"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,error_number" +
                    " FROM ld_error_details " +
                    " WHERE error_number is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            // NullAbbreviator fills the first abbreviator slot here, and DescAbbreviator fills the
            // second.
            return doConversion("errorNumber", valueMapping, rs,
                    "errorNumber", new NullAbbreviator(), new DescAbbreviator());
        }catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating Error seperator information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorSeperator(List<Integer> bitIDs) throws SQLException{
        // createFullErrorId uses the returned map, keyed by the cleaned error_seperator text, to
        // fill the aid of each fullErrorID hybrid.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("error_seperator", "name"));
        valueMapping.add(new Pair<>("title", "desc"));
        valueMapping.add(new Pair<>("error_seperator", "seperator"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,title,error_seperator" +
                    " FROM ld_error_details " +
                    " WHERE error_seperator is not null" +
                    ids2SQL(bitIDs) +
                    " ORDER BY ABS(details_id) ASC");
            return doConversion("seperator", valueMapping, rs,
                    "seperator", new NullAbbreviator(), new DescAbbreviator());
        }catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating component information from ld_prod_component to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorComponent(List<Integer> bitIDs) throws SQLException{
        // Components are not filtered by details id directly. bitID2ProductID first turns the ldbj
        // ids into product ids on this same connection, and those ids then filter
        // ld_prod_component by prod_id.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("compo_name", "name"));
        valueMapping.add(new Pair<>("compo_desc", "desc"));
        valueMapping.add(new Pair<>("compo_desc", "component_details"));
        try{
            conn.setAutoCommit(false);
            List<Integer> prod_ids = bitID2ProductID(bitIDs, conn);
            // WHERE 1=1 gives the prod_id fragment from ids2SQL a condition to attach to. There is
            // no ORDER BY, so component rows come back in whatever order the database returns.
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT compo_name,compo_desc" +
                    " FROM ld_prod_component" +
                    " WHERE 1=1" +
                    ids2SQL(prod_ids,"prod_id"));
            // name is passed as the fourth argument for components. createFullErrorId and main
            // look component UIDs up by component name.
            return doConversion("component", valueMapping, rs,
                    "name", new NullAbbreviator(), new DescAbbreviator());
        }catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating error version information from ld_error_details to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateErrorVersion(List<Integer> bitIDs) throws SQLException{
        // versions supplies name, desc and version_info under the version vertex type, the same
        // type and attribute set that migrateProductVersion uses, so migrateVersion can merge the
        // two results.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("versions", "name"));
        valueMapping.add(new Pair<>("versions", "desc"));
        valueMapping.add(new Pair<>("versions", "version_info"));
        try{
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT details_id,versions" +
                     " FROM ld_error_details" +
                     " where versions is not null" +
                    ids2SQL(bitIDs) +
                     " ORDER BY ABS(details_id) ASC");
            // Each version vertex gets version_info as its detail attribute.
            return doConversion("version", valueMapping, rs,
                    "version_info", new NullAbbreviator(), new DescAbbreviator());
        }catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating product version information from ld_product to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateProductVersion(List<Integer> bitIDs) throws SQLException{
        // prod_version values are read from ld_product for the product ids resolved from the ldbj
        // ids, and rows without a version are excluded.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("prod_version", "name"));
        valueMapping.add(new Pair<>("prod_version", "desc"));
        valueMapping.add(new Pair<>("prod_version", "version_info"));
        try{
            conn.setAutoCommit(false);
            List<Integer> prod_ids = bitID2ProductID(bitIDs, conn);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT prod_version" +
                    " FROM ld_product" +
                    " where prod_version is not null" +
                    ids2SQL(prod_ids,"prod_id"));
            return doConversion("version", valueMapping, rs,
                    "version_info", new NullAbbreviator(), new DescAbbreviator());
        }catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrating product information from ld_product to the graph
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String, String> migrateProduct(List<Integer> bitIDs) throws SQLException{
        // SELECT * is used because the mapping reads five product columns: prod_name, prod_des
        // twice, letter_name and prod_found. The last two land in abbreviation and founding_date.
        Connection conn = DBUtils.getConnection();
        List<Pair<String, String>> valueMapping = new LinkedList<>();
        valueMapping.add(new Pair<>("prod_name", "name"));
        valueMapping.add(new Pair<>("prod_des", "desc"));
        valueMapping.add(new Pair<>("prod_des", "product_details"));
        valueMapping.add(new Pair<>("letter_name", "abbreviation"));
        valueMapping.add(new Pair<>("prod_found", "founding_date"));
        try {
            conn.setAutoCommit(false);
            List<Integer> prod_ids = bitID2ProductID(bitIDs, conn);
            ResultSet rs = conn.createStatement().executeQuery
                    ("SELECT *" +
                    " FROM ld_product" +
                    " WHERE 1=1" +
                    ids2SQL(prod_ids,"prod_id"));
            // main looks product names from prodID2ProdNames up in the returned map to find each
            // product vertex for the product_component edges.
            return doConversion("product", valueMapping, rs,
                    "name", new NullAbbreviator(), new DescAbbreviator());
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally{
            conn.close();
        }
    }

    /**
     * Migrates product versions and error versions into one map
     * @param bitIDs ldbj ids for selecting from ld_error_details
     * @return a map from migrated value to graph UID
     * @throws SQLException
     */
    public static Map<String,String> migrateVersion(List<Integer> bitIDs) throws SQLException{
        // Product versions are migrated first and error versions second, each on a connection of
        // its own.
        Map<String, String> fromProd = migrateProductVersion(bitIDs);
        Map<String, String> fromError = migrateErrorVersion(bitIDs);
        // putAll lets product entries overwrite error entries that have the same key. If both
        // sources produce the value V10, the returned map holds the product-side UID for V10.
        fromError.putAll(fromProd);
        return fromError;
    }

    /**
     * create full error id and add to graph.
     * @param componentMap the component mapping from component name to graph UID
     * @param errorMap the error_number mapping from error number to graph UID
     * @param seperatorMap the error_seperator mapping from seperator to graph UID
     * @param bitIDS ldbj ids for selecting from ld_error_details
     * @return a list that is never filled
     * @throws SQLException
     */
    public static List<String> createFullErrorId(Map<String,String> componentMap, Map<String,String> errorMap, Map<String,String> seperatorMap, List<Integer> bitIDS) throws SQLException{
        // The connection opened here serves both the component scan and the error query that runs
        // for each component. bitID2ProductID narrows the components to the products reached from
        // the requested ldbj ids.
        Connection conn = DBUtils.getConnection();
        List<Integer> prod_ids = bitID2ProductID(bitIDS, conn);
        List<String> edgeUIDs = new LinkedList<>();
        // WHERE 1=1 lets the prod_id filter fragment be appended as an extra condition.
        String queryComponentsSql = "SELECT * FROM ld_prod_component WHERE 1=1" + ids2SQL(prod_ids, "prod_id");
        ResultSet results = conn.createStatement().executeQuery(queryComponentsSql);
        // The placeholder is bound to each component's compo_id in the loop, and the details-id
        // filter from ids2SQL follows it. Only error rows that belong to that component and to the
        // requested ids are returned.
        String queryErrorNumberSql = "SELECT * FROM ld_error_details WHERE error_compoid = ?" + ids2SQL(bitIDS);
        PreparedStatement queryNum = conn.prepareStatement(queryErrorNumberSql);
        // The prepared statement is executed once per component row, so C components mean C
        // executions, each returning that component's error rows.
        while(results.next()){
            int compID = results.getInt("compo_id");
            queryNum.setInt(1, compID);
            ResultSet numResult = queryNum.executeQuery();
            while(numResult.next()){
                // Each of the three values goes through cleanXML before it is used as a map key
                // and as part of the hybrid name.
                String error_number = cleanXML(numResult.getString("error_number"));
                String compo_name = cleanXML(results.getString("compo_name"));
                String error_seperator = cleanXML(numResult.getString("error_seperator"));
                // seperator is null when the cleaned separator has no entry in seperatorMap. Only
                // errorUID and compUID are checked before the edge and the hybrid are created.
                String errorUID = errorMap.get(error_number);
                String compUID = componentMap.get(compo_name);
                String seperator = seperatorMap.get(error_seperator);
                if(errorUID != null && compUID != null){
                    // The component_errNumber edge is created first because its UID is the only
                    // member passed to defineHybrid. The uid variable is then reused for the
                    // hybrid's result.
                    String uid = addSingleEdge("component_errNumber", compUID, errorUID, compo_name, error_number, "->");
                    Map<String, String> hybridParam = new HashMap<>();
                    // The hybrid carries the separator UID as aid, a keyword_group_id of -1, and a
                    // name joined from the three cleaned parts. For example, DB, - and 104 give
                    // DB-104, and main later finds the vertex under that name.
                    hybridParam.put("aid", seperator);
                    hybridParam.put("keyword_group_id","-1");
                    hybridParam.put("name",compo_name + error_seperator + error_number);
                    uid = UniServiceCall.defineHybrid("fullErrorID", map2XML("hybrid", hybridParam),
                            new String[]{uid});
                    // A result that begins with a minus sign is treated as a service error code
                    // and printed together with the parameters. Otherwise the hybrid UID is not
                    // kept.
                    if(uid.startsWith("-")){
                        System.out.println("Error Code:"+uid);
                        System.out.println("Value:"+hybridParam);
                    }
                }else{
                    // When the error number or the component name has no migrated UID, the pair is
                    // skipped and both values are printed.
                    System.out.println("error_number:"+error_number);
                    System.out.println("compo_name:"+compo_name);
                }
            }
        }
        return edgeUIDs;
    }

    /**
     * Expects a comma-separated list of ldbj ids as the first argument. The run order is: vertex
     * migrations, full error id hybrids, per-row edge queuing, product-component edges, then one
     * batch execution.
     */
    public static void main(String[] args) throws JDOMException, IOException {
        // Failed_Edges is created up front and opened as errorLog. edges is the file that the
        // shared edge buffer is saved to after each processed row.
        File errorFile = new File("Failed_Edges");
        File edgeBatch = new File("edges");
        List<Integer> bitIds;
        errorFile.createNewFile();
        errorLog = new PrintStream(errorFile);
        try {
            // If preparation fails with an SQLException, main prints the trace and returns before
            // any migration runs, and without shutting down the worker pools.
            prepareForMigration();
        } catch (SQLException e1) {
            e1.printStackTrace();
            return;
        }
        // args[0] is split on commas, so 12,15 becomes the strings 12 and 15 before conversion to
        // the id list. Running main with no arguments throws ArrayIndexOutOfBoundsException here.
        bitIds = arguments2List(args[0].split(","));
        try{
            long startTime = new Date().getTime();
            // Vertex migrations run one after another. Each returns the value-to-UID map that the
            // edge steps below depend on, because those steps resolve vertices only through these
            // maps.
            Map<String, String> prodMap = migrateProduct(bitIds);
            Map<String, String> componentMap = migrateErrorComponent(bitIds);
            Map<String, String> numberMap = migrateErrorNumber(bitIds);
            Map<String, String> causeMap = migrateErrorCause(bitIds);
            Map<String, String> symptomMap = migrateErrorSymptoms(bitIds);
            Map<String, String> solutionMap = migrateErrorSolution(bitIds);
            Map<String, String> referenceMap = migrateErrorReference(bitIds);
            Map<String, String> severityMap = migrateErrorSeverity(bitIds);
            Map<String, String> levelMap = migrateErrorLevel(bitIds);
            Map<String, String> impactMap = migrateErrorImpact(bitIds);
            Map<String, String> supplimentMap = migrateErrorSuppliment(bitIds);
            Map<String, String> actionMap = migrateErrorAction(bitIds);
            Map<String, String> eventMap = migrateErrorEvent(bitIds);
            Map<String, String> sqlCodeMap = migrateErrorSqlCode(bitIds);
            Map<String, String> sqlStatMap = migrateErrorSqlStat(bitIds);
            Map<String, String> sourceMap = migrateErrorSource(bitIds);
            Map<String, String> descMap = migrateErrorDesc(bitIds);
            Map<String, String> titleMap = migrateErrorTitle(bitIds);
            // The separator map has to exist before createFullErrorId runs, since that method
            // takes it together with the component and number maps.
            Map<String, String> seperatorMap = migrateErrorSeperator(bitIds);
            Map<String, String> versionMap = migrateVersion(bitIds);
            long endTime = new Date().getTime();
            // TimeUnit.convert truncates, so a run of 150000 ms prints 2 minutes.
            System.out.println("Time Spent (min):"+
                    TimeUnit.MINUTES.convert(endTime-startTime,TimeUnit.MILLISECONDS));
            System.out.println("Migrating Full Ids");
            // Full error id hybrids are defined before the row loop because the loop finds each
            // fullErrorID vertex by its name.
            createFullErrorId(componentMap,numberMap,seperatorMap,bitIds);
            // This separate connection stays open for the row scan, the component lookups and the
            // product-component step.
            Connection LDBJconn = DBUtils.getConnection();
            List<Integer> prod_ids = bitID2ProductID(bitIds, LDBJconn);
            // Every requested error row is read with SELECT *, because the loop needs
            // error_compoid, error_number, error_seperator and all the detail columns.
            String selectAllRows = "SELECT * " +
                    "FROM ld_error_details " +
                    "WHERE 1=1" +  ids2SQL(bitIds);
            // The component lookup is also restricted to the resolved prod_ids, so a row whose
            // component lies outside those products goes to the not-found branch.
            String selectComponent = "SELECT compo_name " +
                    "FROM ld_prod_component " +
                    "WHERE compo_id = ?" +
                    ids2SQL(prod_ids,"prod_id");
            ResultSet allRows = LDBJconn.createStatement().executeQuery(selectAllRows);
            PreparedStatement getCompo = LDBJconn.prepareStatement(selectComponent);
            // For each error row, the component name is resolved first. Only then is the full id
            // rebuilt and the row's edges queued.
            while(allRows.next()){
                int compo_id = allRows.getInt("error_compoid");
                getCompo.setInt(1, compo_id);
                ResultSet compoNameRs = getCompo.executeQuery();
                String compoName = "";
                if(compoNameRs.next()){
                    compoName = compoNameRs.getString(1);
                    String errorNumber = allRows.getString("error_number");
                    String seperator = allRows.getString("error_seperator");
                    // The lookup by name succeeds only when this string equals the name the hybrid
                    // was given in createFullErrorId.
                    String fullID = cleanXML(compoName + seperator + errorNumber);
                    System.out.println("migrating:"+fullID);
                    String fullIDNode = UniServiceCall.getVertexByName("fullErrorID", fullID);
                    // A result that starts with - is treated as a failed lookup. The row is
                    // skipped with continue, which also skips the saveMap2File call at the end of
                    // the loop body.
                    if(fullIDNode.startsWith("-")){
                        System.out.println(fullID+" ERROR:"+fullIDNode);
                        continue;
                    }
                    // The vertex XML is parsed into a map, and its UID entry becomes one endpoint
                    // of every fullErrorID edge queued for this row.
                    Map<String, Object> fullIDNodeData = AiServiceXMLUtils.xml2Map(fullIDNode);
                    String fullErrorUID = (String) fullIDNodeData.get("UID");
                    // getAttribute receives the same column group that migrateErrorCause maps onto
                    // name, and the value it returns is the key looked up in causeMap. The
                    // direction argument is <- for cause, source and version, and -> for the other
                    // kinds.
                    String cause = getAttribute(new String[]{"cause", "reason", "explanation"}, allRows);
                    if(cause != null){
                        System.out.println("migrating:fullErrorID_cause");
                        // The looked-up UID is passed to addEdgeBatch as is, even when causeMap
                        // has no entry for the value.
                        String causeUID = causeMap.get(cause);
                        addEdgeBatch("fullErrorID_cause", fullErrorUID,causeUID, fullID, cause,"<-");
                    }
                    // symptoms and errormessage are read in the same order that
                    // migrateErrorSymptoms maps them onto name.
                    String symptom = getAttribute(new String[]{"symptoms", "errormessage"}, allRows);
                    if(symptom != null){
                        System.out.println("migrating:fullErrorID_symptom");
                        String symptomUID = symptomMap.get(symptom);
                        addEdgeBatch("fullErrorID_symptom", fullErrorUID, symptomUID, fullID, symptom,"->");
                    }
                    // The solution and reference groups follow the same column lists as their
                    // migrate methods.
                    String solution = getAttribute(new String[]{"solution", "response"}, allRows);
                    if(solution != null){
                        System.out.println("migrating:fullErrorID_solution");
                        String solutionUID = solutionMap.get(solution);
                        addEdgeBatch("fullErrorID_solution", fullErrorUID, solutionUID, fullID, solution,"->");
                    }
                    String reference = getAttribute(new String[]{"seealso", "refer", "keywords"}, allRows);
                    if(reference != null){
                        System.out.println("migrating:fullErrorID_reference");
                        String referenceUID = referenceMap.get(reference);
                        addEdgeBatch("fullErrorID_reference", fullErrorUID, referenceUID, fullID, reference,"->");
                    }
                    // severity and type together give the severity value, matching the pairs in
                    // migrateErrorSeverity that feed name.
                    String severity = getAttribute(new String[]{"severity", "type"}, allRows);
                    if(severity != null){
                        System.out.println("migrating:fullErrorID_severity");
                        String severityUID = severityMap.get(severity);
                        addEdgeBatch("fullErrorID_severity", fullErrorUID, severityUID, fullID, severity,"->");
                    }
                    // Single-column kinds such as level, impact, action, eventid, sqlCode, sqlStat
                    // and source follow the same rule: a non-null value queues one fullErrorID
                    // edge to the UID found under that value.
                    String level = getAttribute(new String[]{"level"}, allRows);
                    if(level != null){
                        System.out.println("migrating:fullErrorID_level");
                        String levelUID = levelMap.get(level);
                        addEdgeBatch("fullErrorID_level", fullErrorUID, levelUID, fullID, level,"->");
                    }
                    String impact = getAttribute(new String[]{"impact"}, allRows);
                    if(impact != null){
                        System.out.println("migrating:fullErrorID_impact");
                        String impactUID = impactMap.get(impact);
                        addEdgeBatch("fullErrorID_impact", fullErrorUID, impactUID, fullID, impact,"->");
                    }
                    // The supplement group is read as remark, note, warning, the order in which
                    // migrateErrorSuppliment lists those columns for name.
                    String suppliment = getAttribute(new String[]{"remark", "note", "warning"}, allRows);
                    if(suppliment != null){
                        System.out.println("migrating:fullErrorID_suppliment");
                        String supplimentUID = supplimentMap.get(suppliment);
                        addEdgeBatch("fullErrorID_suppliment", fullErrorUID, supplimentUID, fullID, suppliment,"->");
                    }
                    String action = getAttribute(new String[]{"action"}, allRows);
                    if(action != null){
                        System.out.println("migrating:fullErrorID_action");
                        String actionUID = actionMap.get(action);
                        addEdgeBatch("fullErrorID_action", fullErrorUID, actionUID, fullID, action,"->");
                    }
                    String event = getAttribute(new String[]{"eventid"}, allRows);
                    if(event != null){
                        System.out.println("migrating:fullErrorID_event");
                        String eventUID = eventMap.get(event);
                        addEdgeBatch("fullErrorID_event", fullErrorUID, eventUID, fullID, event,"->");
                    }
                    String sqlCode = getAttribute(new String[]{"sqlCode"}, allRows);
                    if(sqlCode != null){
                        System.out.println("migrating:fullErrorID_sqlCode");
                        String sqlCodeUID = sqlCodeMap.get(sqlCode);
                        addEdgeBatch("fullErrorID_sqlCode", fullErrorUID, sqlCodeUID, fullID, sqlCode,"->");
                    }
                    String sqlStat = getAttribute(new String[]{"sqlStat"}, allRows);
                    if(sqlStat != null){
                        System.out.println("migrating:fullErrorID_sqlStat");
                        String sqlStatUID = sqlStatMap.get(sqlStat);
                        addEdgeBatch("fullErrorID_sqlStat", fullErrorUID, sqlStatUID, fullID, sqlStat,"->");
                    }
                    String source = getAttribute(new String[]{"source"}, allRows);
                    if(source != null){
                        System.out.println("migrating:fullErrorID_source");
                        String sourceUID = sourceMap.get(source);
                        addEdgeBatch("fullErrorID_source", fullErrorUID, sourceUID, fullID, source,"<-");
                    }
                    // Descriptions and titles are looked up in descMap and titleMap under their
                    // own column values.
                    String desc = getAttribute(new String[]{"description"}, allRows);
                    if(desc != null){
                        System.out.println("migrating:fullErrorID_errorDesc");
                        String descUID = descMap.get(desc);
                        addEdgeBatch("fullErrorID_errorDesc", fullErrorUID, descUID, fullID, desc,"->");
                    }
                    String message = getAttribute(new String[]{"title"}, allRows);
                    if(message != null){
                        System.out.println("migrating:fullErrorID_errorMessage");
                        String messageUID = titleMap.get(message);
                        addEdgeBatch("fullErrorID_errorMessage", fullErrorUID, messageUID, fullID, message,"->");
                    }
                    // versionMap merges error and product versions, so a versions value that
                    // matches a product version resolves to the product-side UID.
                    String version = getAttribute(new String[]{"versions"}, allRows);
                    if(version != null){
                        System.out.println("migrating:fullErrorID_version");
                        String versionUID = versionMap.get(version);
                        addEdgeBatch("fullErrorID_version", fullErrorUID, versionUID, fullID, version,"<-");
                    }

                    // Besides the fullErrorID edge, a non-null source also links the row's
                    // component to the source vertex. The component UID is found under the cleaned
                    // component name, while fullID and source are passed as the edge's label
                    // values.
                    if(source != null){
                        System.out.println("migrating:component_source");
                        String sourceUID = sourceMap.get(source);
                        String componentUID = componentMap.get(cleanXML(compoName));
                        addEdgeBatch("component_source", componentUID, sourceUID, fullID, source,"->");
                    }

                    // Edges between detail vertices are queued only when both ends have values on
                    // the same row: cause to symptom, symptom to solution, symptom to action and
                    // symptom to sqlCode. Two rows with the same cause and symptom queue that pair
                    // twice.
                    if(cause != null && symptom != null){
                        System.out.println("migrating:cause_symptom");
                        String causeUID = causeMap.get(cause);
                        String symptomUID = symptomMap.get(symptom);
                        addEdgeBatch("cause_symptom", causeUID, symptomUID, cause, symptom,"->");
                    }

                    if(solution != null && symptom != null){
                        System.out.println("migrating:symptom_solution");
                        String solutionUID = solutionMap.get(solution);
                        String symptomUID = symptomMap.get(symptom);
                        addEdgeBatch("symptom_solution", symptomUID, solutionUID, symptom, solution,"->");
                    }

                    if(symptom != null && action != null){
                        System.out.println("migrating:symptom_action");
                        String symptomUID = symptomMap.get(symptom);
                        String actionUID = actionMap.get(action);
                        // symptom_action is the only pair whose UIDs are checked for null before
                        // queuing, and a missing symptom UID is also printed.
                        if(symptomUID == null){
                            System.out.println("Symptom:"+symptom+"  NOT FOUND");
                        }
                        if (symptomUID != null && actionUID != null) {
                            addEdgeBatch("symptom_action", symptomUID, actionUID, symptom, action,"->");
                        }
                    }

                    if(symptom != null && sqlCode != null){
                        System.out.println("migrating:symptom_sqlCode");
                        String symptomUID = symptomMap.get(symptom);
                        String sqlCodeUID = sqlCodeMap.get(sqlCode);
                        addEdgeBatch("symptom_sqlCode", symptomUID, sqlCodeUID, symptom, sqlCode,"->");
                    }
                    // The shared addEdgeBuffer is saved to the edges file after every row whose
                    // component was found and whose full id resolved.
                    saveMap2File(edgeBatch, addEdgeBuffer);
                }else{
                    // A row whose error_compoid matches no component within the resolved products
                    // is reported and queues no edges.
                    System.out.println("Failed to find component with id:"+compo_id);
                }
            }
            System.out.println("migrating:product_component");
            // Product-component edges are built after the per-row loop, from the product names of
            // the resolved prod_ids; the components are selected by each product's prod_id.
            String compo_query = "SELECT * " +
                                 "FROM ld_prod_component " +
                                 "WHERE prod_id = ?";
            // The statement is reused for every product, and prod_id is bound again for each
            // product name returned by prodID2ProdNames.
            PreparedStatement ps = LDBJconn.prepareStatement(compo_query);
            // LinkedHashSet drops repeated product ids while keeping first-seen order, so [3, 3,
            // 5] visits products 3 and 5 once each.
            for(Integer prod_id : new LinkedHashSet<>(prod_ids)){
                for(String p : prodID2ProdNames(List.of(prod_id), LDBJconn)){
                    ps.setInt(1, prod_id);
                    ResultSet compo = ps.executeQuery();
                    // productUID and compo_uid come straight from the migration maps, keyed by the
                    // product name and the component name as read from the database.
                    String productUID = prodMap.get(p);
                    while(compo.next()){
                        String compo_name = compo.getString("compo_name");
                        String compo_uid = componentMap.get(compo_name);
                        addEdgeBatch("product_component", productUID, compo_uid, p, compo_name, "->");
                    }
                }
            }
            System.out.println("Executing Batch");
            // The queued edges are executed once, after both the row loop and the
            // product-component step have queued theirs.
            executeAddEdgeBatch();
            System.out.println("Done");
            LDBJconn.close();
        }catch (SQLException e) {
            // An SQLException anywhere in the migration is printed, and main falls through to the
            // finally block.
            e.printStackTrace();
        }finally {
            // Stop the worker pools before exiting.
            uniServiceCaller.shutdown();
            // uniServiceCaller is awaited with effectively no time limit, while executor gets two
            // seconds before shutdownNow is called on it.
            executor.shutdown();
            try {
                uniServiceCaller.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                executor.awaitTermination(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            executor.shutdownNow();
        }
    }
}
