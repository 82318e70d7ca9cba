/*
 * Pages through every QA pair in the pool, fills in each pair's category name from a category-id
 * map, and sends the pair as JSON to LearnService.updateQaDetail. The map is built once before
 * paging starts.
 */
package ai.test.service;

import ai.index.subindex.CategoryInfo;
import ai.index.subindex.impl.SubCategory;
import ai.learning.dao.QaPoolDao;
import ai.learning.pojo.QaPair;
import ai.service.LearnService;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestQaAssociator {
	
	private static final int BATCH_SIZE = 20;

	public static void main(String[] args) throws IOException {

		Gson gson = new Gson();
		QaPoolDao qaPoolDao = new QaPoolDao();
		LearnService learnService = new LearnService();
		
		Map<Integer, String> categoryMap = getCategoryMap();
		
		int totalRow = qaPoolDao.getQaPairCount();
		// For example, 45 rows give ceil(2.25) = 3 pages, and 0 rows give 0 pages, so the loop
		// never runs.
		int totalPage = (int) Math.ceil(totalRow / (double)BATCH_SIZE); 
		
		// Page numbers start at 1 and run up to totalPage inclusive.
		for (int i = 1; i <= totalPage; i++) {
			List<QaPair> qaPairList = qaPoolDao.getQaPairList(i, BATCH_SIZE);
			for (QaPair qaPair : qaPairList) {
				// An id missing from the map sets the category to null.
				String category = categoryMap.get(qaPair.getCategoryId());
				qaPair.setCategory(category);
				System.out.println(qaPair);
				String qaJson = gson.toJson(qaPair);
				learnService.updateQaDetail(qaJson);
			}
		}
		
		System.out.println("QaAssociator Done!");
	}
	
	/**
	 * Maps each category id to its name. If an id repeats, the later name replaces the earlier
	 * one.
	 */
	private static Map<Integer, String> getCategoryMap() {
		Map<Integer, String> result = new HashMap<Integer, String>();
		SubCategory subCategory = new SubCategory();
		Collection<CategoryInfo> categoryList = subCategory.getCategories();
		for (CategoryInfo category : categoryList) {
			result.put(category.getCid(), category.getName());
		}
		return result;
	}
}
