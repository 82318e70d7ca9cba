/*
 * Finds errors for an error key through the map-reduce container. ErrorStringSpliter splits the
 * key into prefixed groups, and one ErrorHandleReducer plus one ErrorHandleMapper per split key
 * are registered. The container's list of ErrorDetailSon results is then turned into ErrorCounters
 * of error id and priority. The key, product id and component ids are fixed in the method; smaMsg
 * is only printed and copied into numStrs.
 */
package ai.bizs.sma.handlers;

import ai.bizs.errorquery.entity.ErrorDetailSon;
import ai.bizs.sma.entity.ErrorCounter;
import ai.mr.IRContainer;
import ai.mr.ISpliter;
import ai.mr.container.SearchContainer;
import ai.mr.spliter.ErrorStringSpliter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ErrorHandler implements SmaHandler{

	@Override
	public TreeSet<?> match(String smaMsg) {
		List<ErrorDetailSon> result = new ArrayList<ErrorDetailSon>();
		System.out.println("Extract Params from smaMsg:"+smaMsg);
        String errorKey="BEA-000632";
        String productId="1";
        String[] compId={"1346"};
        Map parameters = new HashMap();
        parameters.put("productid", productId);
        parameters.put("componentid", compId);

        IRContainer container = new SearchContainer();
        ISpliter spliter = new ErrorStringSpliter();
        @SuppressWarnings("unchecked")
		Map<String, List<?>> errorKeys = spliter.mySplitting(errorKey, 0);
        String[] splittedKeys=null;
        String numStrs=null;
        // Groups prefixed num: fill numStrs, and comp: and prod: groups are skipped. Any other
        // group becomes splittedKeys; when there are several such groups, the last one iterated
        // wins.
        for (Iterator iter = errorKeys.keySet().iterator(); iter.hasNext();) {
	          String prefix =  (String)iter.next();
	          List<String> values = (List<String>)errorKeys.get(prefix);
	          if(prefix.startsWith("num:")){
				numStrs="";
				for(int j=0;j<values.size();j++){
					numStrs +=values.get(j)+" ";
				}
				numStrs = smaMsg.trim();
				continue;
	          }
	          if(prefix.startsWith("comp:")||prefix.startsWith("prod:")){
	        	  continue;
	          }else{
		          splittedKeys=new String[values.size()];
		          for(int k=0;k<values.size();k++){
		        	  splittedKeys[k]=values.get(k);
		          }
	          }	
        }
        container.registReducer("ai.mr.reducer.basic.ErrorHandleReducer", 1, parameters);
        // Registers one mapper per split key. parameters holds only productid and componentid, so
        // the compaid, boardcode and path entries copied here are null.
        for(int j=0;j<splittedKeys.length;j++){
            Map myParameters = new HashMap();
            myParameters.put("compaid", parameters.get("compaid"));
            myParameters.put("productid", parameters.get("productid"));
            myParameters.put("boardcode", parameters.get("boardcode"));
            myParameters.put("componentid", parameters.get("componentid"));
            String myKey=splittedKeys[j];
            myParameters.put("key", myKey);
            myParameters.put("path", parameters.get("path"));
          	container.registMapper("ai.mr.mapper.hybrid.ErrorHandleMapper", 1, myParameters);
        }
        
        result = (List<ErrorDetailSon>)container.Init().running();
		ErrorDetailSon errDetails = null;
		TreeSet<ErrorCounter> errCntSet = new TreeSet<ErrorCounter>();
		for(int i=0; i<result.size(); i++){
			errDetails = result.get(i);
			// The TreeSet keeps the first counter for each error id and drops later ones, so the
			// priorities of repeated ids are not summed.
			errCntSet.add(new ErrorCounter(errDetails.getError().getErrorId(),errDetails.getPriority()));
		}
		return errCntSet;
	}
}
