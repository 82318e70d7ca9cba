/*
 * Collects the configuration elements related to a key, with how often each is reached. The key
 * resolves to one element's uni nid, or else to the uni nids of attributes named by it. Ancestor
 * links are then followed, and every uid visited is counted and wrapped with its Element in an
 * ElementCounter.
 */
package ai.bizs.sma.handlers;

import ai.bizs.sma.dao.SettingsDao;
import ai.bizs.sma.entity.ElementCounter;
import ai.vertex.node.impl.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class SettingHandler implements SmaHandler{

	@Override
	public TreeSet<?> match(String smaMsg) {
		String keyStr=smaMsg;
		SettingsDao settingsDao = new SettingsDao();
		Element element;
		ArrayList<Integer> uniNidList=null;
		TreeSet<ElementCounter> eleCntTreeSet = new TreeSet<ElementCounter>();
		// keyStr is reset to Type, so the lookups below use that name and not smaMsg.
		keyStr="Type";
		element=settingsDao.getElementByName(keyStr);
		if(element==null){
			uniNidList=settingsDao.getUniNidsByAttrName(keyStr);
			System.out.println("F1 got Attrs:"+uniNidList.size());
		}else{
			uniNidList = new ArrayList<Integer>();
			uniNidList.add(settingsDao.getUniNidOfNode(element.getNode_id()));
			System.out.println("F1 got Element:"+element.getName());
		}
		int nCnt=0;
		HashMap<Integer,Integer> uniNidCntMap = new HashMap<Integer,Integer>();
		// The list grows while it is iterated, so ancestors are visited too. A uid reached twice
		// counts 2; for example, 7 and 8 sharing parent 9 give 9 a count of 2.
		for (int i=0;i<uniNidList.size();i++){
			uniNidList.addAll(settingsDao.getAncestorsByUniNid(uniNidList.get(i)));
			if(uniNidCntMap.containsKey(uniNidList.get(i))){
				nCnt = uniNidCntMap.get(uniNidList.get(i));
				uniNidCntMap.put(uniNidList.get(i), nCnt+1);
			}else{
				uniNidCntMap.put(uniNidList.get(i),1);
			}
		}
		
		int nUid=0;
		Iterator<Integer> sets=uniNidCntMap.keySet().iterator();
		while(sets.hasNext()){
			nUid = sets.next();
			System.out.println(nUid+" - "+uniNidCntMap.get(nUid));
			element = settingsDao.getElementByUniNid(nUid);
			ElementCounter eleCnt = new ElementCounter(uniNidCntMap.get(nUid),element);
			eleCntTreeSet.add(eleCnt);
		}
		System.out.println("Total Element Cnts:"+eleCntTreeSet.size());
		return eleCntTreeSet;
	}
}
