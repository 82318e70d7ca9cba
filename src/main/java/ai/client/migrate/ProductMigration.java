/*
 * Migrates company rows from ld_company into knowledge trees, registers two aspects, then links
 * product nodes to company, version and component nodes through the remote edge service. Each edge
 * method opens its own connection and looks up each node's uid by its XML-cleaned name. It skips
 * rows with no uid, then builds a parameter map, turns it into XML and sends it with AddEdge. main
 * runs these steps in a fixed order and, since the static block sets _DEBUG_1, prints the elapsed
 * minutes.
 */
package ai.client.migrate;

import ai.client.UniServiceCall;
import ai.client.migrate.abbr.DatabaseHelper;
import ai.client.migrate.abbr.DescAbbreviator;
import ai.client.migrate.abbr.NullAbbreviator;
import ai.utils.Pair;
import ai.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** 
 * 产品信息入库 
 */
public class ProductMigration extends DatabaseHelper {

	/**
	 * Set to true by the static block below, which turns on the timing output in main.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	/**
	 * Hold the wall-clock milliseconds taken at the start and end of main; they are set only when
	 * _DEBUG_1 is true.
	 */
	private static long startTime = 0, endTime = 0; // 程序运行起始时间
	static {
		_DEBUG_1 = true;
	}

	// 加载原有公司信息，并将其转化为知识树
	public static Map<String, String> migrateCompany() throws SQLException {

		String queryCompany = "SELECT compa_name,compa_describe,letter_name,compa_found FROM ld_company";
		Connection conn = DBUtils.getConnection();
		ResultSet rs = null;
		// Each pair maps a ld_company column to the field name it gets in the converted tree, e.g.
		// letter_name becomes abbreviation.
		List<Pair<String, String>> valueMapping = new LinkedList<Pair<String, String>>();
		valueMapping.add(new Pair<String, String>("compa_name", "name"));
		valueMapping.add(new Pair<String, String>("compa_describe", "desc"));
		valueMapping.add(new Pair<String, String>("letter_name", "abbreviation"));
		valueMapping.add(new Pair<String, String>("compa_found", "founding_date"));

		try {
			// Auto-commit is off; a failed query is rolled back before the SQLException is
			// rethrown, and the result set and connection are closed in every case.
			conn.setAutoCommit(false);
			rs = conn.createStatement().executeQuery(queryCompany);
			// The trees come from doConversion with type "company", "name" as the field argument,
			// a NullAbbreviator and a DescAbbreviator; the resulting map is returned unchanged.
			Map<String, String> companyTrees = doConversion("company", valueMapping, rs, "name",
					new NullAbbreviator(), new DescAbbreviator());

			// 并未加入索引
			return companyTrees;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (conn != null)
				conn.close();
		}
	}

	// 注册产品与公司关联的aspect
	public static String addAspectProductCompany() throws SQLException {
		// Registers the product_company aspect and returns the service's reply; the two empty
		// strings and "5" are passed through as given.
		return UniServiceCall.addAspect("product_company", "", "", "5");
	}

	// 注册产品与版本关联的aspect
	public static String addAspectProductVersion() throws SQLException {
		return UniServiceCall.addAspect("product_version", "", "", "5");
	}

	/** 产品与公司间建立关联 */
	public static List<String> addEdgeProductCompany() throws SQLException {
		String queryCompany = "SELECT compa_id,compa_name FROM ld_company WHERE compa_name IS NOT NULL";
		String queryProduct = "SELECT prod_id,prod_name FROM ld_product WHERE prod_name IS NOT NULL AND compa_id = ?";
		Connection conn = DBUtils.getConnection();
		List<String> edgeUIDs = new LinkedList<String>();
		ResultSet companys = null, products = null;
		PreparedStatement productPst = null;
		try {
			companys = conn.createStatement().executeQuery(queryCompany);
			// Companies are read once; products are then fetched per company by rebinding compa_id
			// on this one prepared statement.
			productPst = conn.prepareStatement(queryProduct);

			while (companys.next()) {
				String compName = cleanXML(companys.getString("compa_name"));
				// A company with no uid under the "company" type is skipped with all its products,
				// so its product query never runs.
				String companyUID = getUidByName("company", compName);
				if (companyUID == null || companyUID.isEmpty())
					continue;
				// 根据company id得到所有指向他的产品信息
				int companyId = companys.getInt("compa_id");
				productPst.setInt(1, companyId);
				products = productPst.executeQuery();
				// 建立product与company之间的关联
				while (products.next()) {
					String prodName = cleanXML(products.getString("prod_name"));
					String productUID = getUidByName("product", prodName);
					if (productUID == null || productUID.isEmpty())
						continue;
					// Product is the parent and company the child with direction "<-"; the version
					// and component methods use "->" instead.
					String direction = "<-";// 方向
					Map<String, Object> edgeParam = new HashMap<String, Object>();
					edgeParam.put("direction", direction);
					edgeParam.put("parent_uid", productUID);
					edgeParam.put("child_uid", companyUID);
					edgeParam.put("parent_weight", 1);
					edgeParam.put("child_weight", 1);
					// desc joins both uids around the direction marker, each passed through
					// StringUtils.abbreviate with a 2450 limit.
					edgeParam.put("desc",
							StringUtils.abbreviate(productUID, 2450) + direction + StringUtils.abbreviate(companyUID, 2450));
					String xmlParam = map2XML("edge", edgeParam);
					String uid = UniServiceCall.AddEdge("product_company", xmlParam); // 关联产品与公司
					// Replies of AddEdge are appended in the order the edges are sent.
					edgeUIDs.add(uid);
				}
			}

		} catch (Exception e) {
			// Any exception in the loops is printed and ends them; the uids gathered so far are
			// still returned, and only errors while closing leave the method as SQLException.
			e.printStackTrace();
		} finally {
			if (products != null)
				products.close();
			if (companys != null)
				companys.close();
			if (productPst != null)
				productPst.close();
			if (conn != null)
				conn.close();
		}
		return edgeUIDs;
	}

	/** 产品与版本间建立关联 */
	public static List<String> addEdgeProductVersion() throws SQLException {
		String queryProduct = "SELECT prod_name,prod_version FROM ld_product WHERE prod_name IS NOT NULL AND prod_version IS NOT NULL";
		Connection conn = DBUtils.getConnection();
		List<String> edgeUIDs = new LinkedList<String>();
		ResultSet products = null;
		try {
			products = conn.createStatement().executeQuery(queryProduct);

			// 建立product与version之间的关联
			while (products.next()) {
				String prodName = cleanXML(products.getString("prod_name"));
				String productUID = getUidByName("product", prodName);
				if (productUID == null || productUID.isEmpty())
					continue;

				String prodVersion = cleanXML(products.getString("prod_version"));
				// The version node is looked up by the prod_version text itself under the
				// "version" type; a product whose version has no uid gets no edge.
				String versionUID = getUidByName("version", prodVersion);
				if (versionUID == null || versionUID.isEmpty())
					continue;

				String direction = "->";// 方向
				Map<String, Object> edgeParam = new HashMap<String, Object>();
				edgeParam.put("direction", direction);
				edgeParam.put("parent_uid", productUID);
				edgeParam.put("child_uid", versionUID);
				edgeParam.put("parent_weight", 1);
				edgeParam.put("child_weight", 1);
				edgeParam.put("desc",
						StringUtils.abbreviate(productUID, 2450) + direction + StringUtils.abbreviate(versionUID, 2450));
				String xmlParam = map2XML("edge", edgeParam);
				String uid = UniServiceCall.AddEdge("product_version", xmlParam); // 关联产品与版本
				edgeUIDs.add(uid);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (products != null)
				products.close();
			if (conn != null)
				conn.close();
		}
		return edgeUIDs;
	}

	/** 产品与组件间建立关联 */
	public static List<String> addEdgeProductComponent() throws SQLException {
		String queryProduct = "SELECT prod_id ,prod_name FROM ld_product WHERE prod_name IS NOT NULL";
		String queryComponent = "SELECT compo_name FROM ld_prod_component WHERE prod_id = ? AND compo_name IS NOT NULL";
		Connection conn = DBUtils.getConnection();
		List<String> edgeUIDs = new LinkedList<String>();
		ResultSet products = null, components = null;
		PreparedStatement componentPst = null;
		try {
			products = conn.createStatement().executeQuery(queryProduct);
			componentPst = conn.prepareStatement(queryComponent);

			while (products.next()) {
				String productName = cleanXML(products.getString("prod_name"));
				String productUID = getUidByName("product", productName);
				if (productUID == null || productUID.isEmpty())
					continue;
				int productId = products.getInt("prod_id");
				componentPst.setInt(1, productId);
				// Components come from ld_prod_component by prod_id, so each product links only to
				// its own component rows.
				components = componentPst.executeQuery();
				// 建立component与product间的关联
				while (components.next()) {
					String componentName = cleanXML(components.getString("compo_name"));
					String componentUID = getUidByName("component", componentName);
					if (componentUID == null || componentUID.isEmpty())
						continue;

					String direction = "->";// 方向
					Map<String, Object> edgeParam = new HashMap<String, Object>();
					edgeParam.put("direction", direction);
					edgeParam.put("parent_uid", productUID);
					edgeParam.put("child_uid", componentUID);
					edgeParam.put("parent_weight", 1);
					edgeParam.put("child_weight", 1);
					edgeParam.put("desc",
							StringUtils.abbreviate(productUID, 2450) + direction + StringUtils.abbreviate(componentUID, 2450));
					String xmlParam = map2XML("edge", edgeParam);
					String uid = UniServiceCall.AddEdge("product_component", xmlParam); // 关联产品与组件
					edgeUIDs.add(uid);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (products != null)
				products.close();
			if (componentPst != null)
				componentPst.close();
			if (components != null)
				components.close();
			if (conn != null)
				conn.close();
		}
		return edgeUIDs;
	}

	public static void main(String[] args) {
		if (_DEBUG_1) {
			startTime = new Date().getTime();
		}
		try {
			// Steps run in this order; an exception from any one is printed and stops the rest,
			// but the elapsed time is still printed.
			migrateCompany();
			String result = addAspectProductCompany();
			result = addAspectProductVersion();
			addEdgeProductCompany();
			addEdgeProductVersion();
			addEdgeProductComponent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (_DEBUG_1) {
			// 测试程序运行时间
			endTime = new Date().getTime();
			// MINUTES.convert truncates, so 119999 ms prints 1 and any run under 60000 ms prints
			// 0.
			System.out.println("Time Spent (min):" + TimeUnit.MINUTES.convert(endTime - startTime, TimeUnit.MILLISECONDS));
		}
	}
}
