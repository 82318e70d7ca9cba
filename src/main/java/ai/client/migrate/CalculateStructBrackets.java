/*
 * Command-line batch job with two modes. calcBrackets generates structures up to dimension 13 and
 * saves their encodings, grouped by dimension key, through StructBracketDao. calcFactors generates
 * factors for each dimension from 1 to 13, passing a StructBracketDao to the generator, and saves
 * each factor's pattern, value and dimension through StructFactorsDao. Only the _DEBUG_3 and
 * _DEBUG_5 flags are read, and both stay false, so neither mode prints its debug output.
 */
package ai.client.migrate;

import ai.bean.joins.FactorBean;
import ai.dao.joins.BracketDao;
import ai.dao.joins.StructBracketDao;
import ai.dao.joins.StructFactorsDao;
import ai.learn.struct.StructEncodingTree;
import ai.utils.joins.StructureUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CalculateStructBrackets {

	private static boolean _DEBUG_1 = false;

	private static boolean _DEBUG_2 = false;

	private static boolean _DEBUG_3 = false;

	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	static {
		_DEBUG_1 = true;
	}
	
	/**
	 * @param argv
	 * 	  	calcBrackets  : generate struct data and save them to DataBase
	 * 		calcFactors   : generate static information of known struct
	 */
	public static void main(String []argv){
		if(argv.length != 1) {
			System.out.println("CalculateStructBrackets calcBrackets|calcFactors");
			return;
		}
		String param = argv[0];
		// Any other single argument matches neither branch and exits without doing anything or
		// printing a message.
		if(param.equals("calcBrackets")){
			calcBrackets();
		} else if(param.equals("calcFactors")){
			calcFactors();
		}
	}
	
	private static void calcBrackets() {
		int MAX_DIMENSION = 13;
		Map<Integer, Collection<StructEncodingTree>> structs = StructureUtil.generateStructures(MAX_DIMENSION);
		if(_DEBUG_5 == true) {
			System.out.println("[DEBUG-5] structs size: " + structs.size());
		}
		
		BracketDao structDao = new StructBracketDao();
		// Sorting makes the keys save in ascending order, whatever order the map iterates in.
		List<Integer> keys = new ArrayList<Integer>(structs.keySet());
		Collections.sort(keys);
		if(_DEBUG_5 == true) {
			System.out.println("[DEBUG-5] keys: " + keys);
		}
		for(int key: keys) {
			Collection<StructEncodingTree> trees = structs.get(key);
			List<String> strs = new ArrayList<String>();
			for(StructEncodingTree t:trees){
				strs.add(t.getEncoding());
			}
		
			// A failed save for one key is printed and the loop moves on to the next key, so one
			// run can leave only some dimensions stored.
			try {
				structDao.setBrackets(key, strs);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	} 
	
	private static void calcFactors() {
		BracketDao bracketDao = new StructBracketDao();		
		StructFactorsDao structDao = new StructFactorsDao();
		
		// The upper bound 13 matches MAX_DIMENSION in calcBrackets.
		for(int i = 1; i <= 13; i++){
			List<FactorBean>factors = StructureUtil.generateFactorsFor(i, bracketDao);
			
			if(_DEBUG_3 == true ) {
				for (FactorBean f : factors) {
					System.out.println("[DEBUG-3] factors@calcFactors() : " + f.getDimension() + "--" + f.getPattern());
				}
			}
			
			for(FactorBean b : factors) {
				// As in calcBrackets, a failing save only prints its exception, and the remaining
				// factors and dimensions are still saved.
				try {
					structDao.saveObject(b.getPattern(), b.getFactor(), b.getDimension());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		structDao.closeConnection();
	}
	
}
