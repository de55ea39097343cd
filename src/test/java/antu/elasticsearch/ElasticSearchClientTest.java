package antu.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.elasticsearch.index.query.QueryBuilders.idsQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchQuery;

import antu.Application;
import antu.Stubs;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class ElasticSearchClientTest {
	public static class Doc {
		public String name;
		public int n;

		/**
		 * The public no-argument constructor and public fields let the json mapping build Doc
		 * objects from search hits.
		 */
		public Doc() {
		}

		Doc(String name, int n) {
			this.name = name;
			this.n = n;
		}
	}

	@Test
	void callsReturnWhatTheNodeHolds() throws Exception {
		// The node starts before the client is used, so the cluster address property is already
		// set when the client reads it.
		Client node = EsNode.start();
		Stubs.atp();
		try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, "--server.port=0")) {
			ElasticSearchClient es = ElasticSearchClient.getInstance();
			assertTrue(ElasticSearchClient.isEnabled());
			assertEquals("CREATED", es.insert("docs", "_doc", "1", new Doc("apple pie", 3)));
			// Without an id, the document gets a generated one and is still counted below.
			assertEquals("CREATED", es.insert("docs", "_doc", new Doc("banana split", 1)));
			Map<String, Object> map = new HashMap<>(Map.of("name", "apple tart", "n", 2));
			// A plain map is indexed the same way as a bean.
			assertEquals("CREATED", es.insert("docs", "_doc", "3", map));
			// The refresh makes the new documents visible to search; without it the counts below
			// could come out short.
			node.admin().indices().prepareRefresh("docs").get();

			assertEquals(3, JSON.parseArray(es.queryJson("docs", "_doc")).size());
			List<Doc> apples = es.queryList("docs", "_doc", List.of(matchQuery("name", "apple")), List.of(SortBuilders.fieldSort("n").order(SortOrder.ASC)), Doc.class);
			// Both apple documents match "apple" and banana does not. Sorting n ascending puts
			// tart (2) before pie (3).
			assertEquals(List.of("apple tart", "apple pie"), apples.stream().map(d -> d.name).collect(Collectors.toList()));
			String lit = es.queryJson("docs", "_doc", List.of(matchQuery("name", "banana")), null, new HighlightBuilder().field("name"));
			// With highlighting, the returned name is the fragment with the matched word wrapped
			// in em tags.
			assertEquals("<em>banana</em> split", JSON.parseArray(lit).getJSONObject(0).getString("name"));

			EsPageInfo<String> page = es.pageJson("docs", "_doc", 2, 2);
			// Page 2 at 2 per page over 3 hits gives totalItems 3, totalPages 2 (3/2 rounded up)
			// and one item on the page.
			assertEquals(List.of(2, 2, 3L, 2L, 1), List.of(page.getCurrentPage(), page.getItemsPrePage(), page.getTotalItems(), page.getTotalPages(), JSON.parseArray((String) page.getItems()).size()));
			EsPageInfo<Doc> docs = es.pageList("docs", "_doc", 1, 2, null, List.of(SortBuilders.fieldSort("n").order(SortOrder.DESC)), Doc.class);
			// With no query, all three documents sort by n descending as pie 3, tart 2, banana 1,
			// and page 1 of size 2 keeps the first two.
			assertEquals(List.of("apple pie", "apple tart"), ((List<Doc>) docs.getItems()).stream().map(d -> d.name).collect(Collectors.toList()));

			assertTrue(es.updateById("docs", "_doc", "1", Map.of("n", 5)));
			// A missing id reports false, which is also why deleting id 3 a second time gives
			// false.
			assertFalse(es.updateById("docs", "_doc", "9", Map.of("n", 5)));
			assertTrue(es.deleteById("docs", "_doc", "3"));
			assertFalse(es.deleteById("docs", "_doc", "3"));
			node.admin().indices().prepareRefresh("docs").get();
			Sum sum = es.getSearchResponse("docs", "_doc", -1, -1, null, null, null, List.of(AggregationBuilders.sum("total").field("n"))).getAggregations().get("total");
			// After doc 1's n is set to 5 and doc 3 (n 2) is deleted, the remaining sum is 5 + 1 =
			// 6.
			assertEquals(6.0, sum.getValue());
			SearchRequest byId = new SearchRequest("docs").source(new SearchSourceBuilder().query(idsQuery().addIds("1")));
			// The raw SearchRequest overload shows that the update reached the stored source.
			assertEquals(5, es.getSearchResponse(byId).getHits().getAt(0).getSourceAsMap().get("n"));
		}
	}
}
