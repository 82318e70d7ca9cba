/*
 * Stores two tagged keywords that share a line through SandboxService's storeThyroidTree. It then
 * checks through UniService that each one became a vertex with exactly one edge, the one between
 * them, and that a name with an ampersand is found under that name.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.client.AiServiceCall;
import ai.dao.store.EdgeRepository;
import ai.utils.AiServiceXMLUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

class SandboxServiceTest {

	@Test
	void keywordsOfALineAreStoredAsALinkedGraph() throws Exception {
		// The nanoTime prefix makes every name unique per run, so vertices left from earlier runs
		// can't add to the edge counts.
		String tag = "s" + System.nanoTime();
		String url = Services.publish(new SandboxService());
		// Names ending in _element are looked up below as thyroid vertices, and those ending in
		// _module as malady vertices. The second line of the text names neither.
		assertEquals("hello", new AiServiceCall().callWS(url, "storeThyroidTree",
				new String[] { tag + "甲_element", tag + "乙_module" }, tag + "甲 与 " + tag + "乙\n无关")[0]);
		UniService uni = new UniService();
		int a = Integer.parseInt(AiServiceXMLUtils.xml2Map(uni.getVertexByName("thyroid", tag + "甲")).get("UID").toString());
		int b = Integer.parseInt(AiServiceXMLUtils.xml2Map(uni.getVertexByName("malady", tag + "乙")).get("UID").toString());
		assertEquals(1, new EdgeRepository().edgesRelating(a).size());
		assertEquals(1, new EdgeRepository().edgesRelating(b).size());
		// a keyword with a markup character is stored under its name
		new AiServiceCall().callWS(url, "storeThyroidTree", new String[] { tag + "R&D_element", tag + "乙_module" },
				tag + "R&D " + tag + "乙");
		int c = Integer.parseInt(AiServiceXMLUtils.xml2Map(uni.getVertexByName("thyroid", tag + "R&D")).get("UID").toString());
		uni.deleteVertices(List.of(a, b, c));
	}
}
