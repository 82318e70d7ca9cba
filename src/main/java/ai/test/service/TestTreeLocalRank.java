/*
 * Opens a cluster-rank reader on the configured directory and turns a sample sentence into node
 * ids. It ranks those ids with a constraint Monte Carlo tree search and prints the ranking with
 * its time in milliseconds. Last, it prints the tree-weighted sub-matrix for the same ids.
 */
package ai.test.service;

import ai.index.rank.ClusterRankUtils;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.search.ConstraintMonteCarloTreeSearch;
import ai.simulate.search.TreeRanker;
import ai.utils.AiGlobal;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;

public class TestTreeLocalRank {
	
	private static String _MAPDIR;
	
	static{
		_MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;
	}

	public static void main  (String[] argv){
		// Try-with-resources closes the DAO after both prints, and also when an IOException ends
		// the block.
		try (ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(_MAPDIR), AiGlobal.CATEGORY_DEFAULT)){

			SubstitutionString substituted = SubstitutionUtil.substituteNodeUID("年龄性别学历收入职业. 收入职业家庭频率金额. 学历收入职业家庭频率. 的新型肺炎疫情期间");
			TreeRanker<Integer,Double> ranker = new ConstraintMonteCarloTreeSearch(dao,100,100);

			Date startTime = new Date();
			System.out.println(ranker.rankNodes(SubstitutionUtil.substitutedStringtoUidList(substituted)));
			Date endTime = new Date();
			// The elapsed time covers only the rankNodes call.
			System.out.println(endTime.getTime() - startTime.getTime());
			
			// Turning the id list into a HashSet drops duplicate ids before the sub-matrix is
			// built.
			System.out.println(ClusterRankUtils.subMatrixWeightedByTree(new HashSet<>(SubstitutionUtil.substitutedStringtoUidList(substituted)),AiGlobal.CATEGORY_DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
