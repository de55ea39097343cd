package antu.elasticsearch;

import antu.SpringUtil;
import antu.log.AtLogManager;
import antu.runtime.ParmsHandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticSearchClient {

    private static boolean esEnabled = false;

    private static RestHighLevelClient restHighConnect;

    private static ElasticSearchClient instance;

    static {
        try {
            Map<String, String> map = SpringUtil.getSpringBootSettings().getAll();
            ParmsHandler.setValue("Elasticsearch", map);
            Properties props = new Properties();
            for (Map.Entry entry : map.entrySet()) {
                if (entry.getKey().toString().startsWith("elasticsearch.")) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
            String hostList = props.getProperty("elasticsearch.cluster-nodes");
            String scheme = props.getProperty("elasticsearch.scheme");
            if (scheme == null || "".equals(scheme)) {
                scheme = "http";
            }
            if (hostList != null && !"".equals(hostList)) {

                String[] split = hostList.split(",");
                HttpHost[] httpHostArray = new HttpHost[split.length];
                for (int i = 0; i < split.length; i++) {
                    String item = split[i];
                    httpHostArray[i] = new HttpHost(item.split(":")[0], Integer.parseInt(item.split(":")[1]), scheme);
                }

                RestClientBuilder restClientBuilder = RestClient.builder(httpHostArray);

                if (props.getProperty("elasticsearch.username") != null) {
                    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(props.getProperty("elasticsearch.username"), props.getProperty("elasticsearch.password")));
                    String finalScheme = scheme;
                    restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                        public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                            httpClientBuilder.setKeepAliveStrategy((response, context) -> Duration.ofMinutes(5).toMillis());
                            httpClientBuilder.disableAuthCaching().setDefaultCredentialsProvider(credentialsProvider);

                            if (finalScheme.equals("https")) {
                                SSLContext sslContext = null;
                                try {
                                    // the JVM's trust store (javax.net.ssl.trustStore) decides which certificates are trusted
                                    sslContext = new SSLContextBuilder()
                                            .loadTrustMaterial((KeyStore) null, null).build();
                                } catch (NoSuchAlgorithmException e) {
                                    throw new RuntimeException(e);
                                } catch (KeyManagementException e) {
                                    throw new RuntimeException(e);
                                } catch (KeyStoreException e) {
                                    throw new RuntimeException(e);
                                }
                                SSLIOSessionStrategy sessionStrategy = new SSLIOSessionStrategy(sslContext, SSLIOSessionStrategy.getDefaultHostnameVerifier());
                                httpClientBuilder.setSSLStrategy(sessionStrategy);
                            }

                            return httpClientBuilder;
                        }
                    });
                }

                RestHighLevelClientBuilder clientBuilder = new RestHighLevelClientBuilder(restClientBuilder.build());

                String version = props.getProperty("elasticsearch.version");
                if ("8".equals(version)) {
                    clientBuilder.setApiCompatibilityMode(true);
                }


                restHighConnect = clientBuilder.build();

                esEnabled = restHighConnect.ping(RequestOptions.DEFAULT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        instance = new ElasticSearchClient();
    }

    private ElasticSearchClient() {
    }

    private static RestHighLevelClient getConnect() {
        return restHighConnect;
    }

    public static boolean isEnabled() {
        return esEnabled;
    }

    public static ElasticSearchClient getInstance() {
        return instance;
    }

    /**
     * 增加索引
     *
     * @param index  索引
     * @param type   type
     * @param entity 实体对象
     * @return 操作结果
     */
    public <T> String insert(String index, String type, T entity) {
        return insert(index, type, null, entity);
    }

    /**
     * 增加索引
     *
     * @param index  索引
     * @param type   type
     * @param id     id
     * @param entity 实体对象
     * @return 操作结果
     */
    public <T> String insert(String index, String type, String id, T entity) {
        return insert(index, type, id, JSON.parseObject(JSON.toJSONString(entity), Map.class));
    }

    /**
     * 增加索引
     *
     * @param index   索引
     * @param type    type
     * @param jsonMap Map
     * @return 操作结果
     */
    public String insert(String index, String type, Map<String, Object> jsonMap) {
        return insert(index, type, null, jsonMap);
    }

    /**
     * 增加索引
     *
     * @param index   索引
     * @param type    type
     * @param jsonMap Map
     * @param id      id
     * @return 操作结果，出错时为异常信息
     */
    public String insert(String index, String type, String id, Map<String, Object> jsonMap) {
        try {
            IndexRequest indexRequest = null;
            if (id != null) {
                indexRequest = new IndexRequest(index, type, id);
            } else {
                indexRequest = new IndexRequest(index, type);
            }
            indexRequest.source(jsonMap);
            IndexResponse indexResponse = getConnect().index(indexRequest, RequestOptions.DEFAULT);
            DocWriteResponse.Result result = indexResponse.getResult();
            return result.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * 查询json
     *
     * @param index 索引
     * @param type  type
     * @return json数组字符串
     */
    public String queryJson(String index, String type) {
        return queryJson(index, type, null);
    }

    /**
     * 查询json
     *
     * @param index         索引
     * @param type          type
     * @param queryBuilders 查询queryBuilders
     * @return json数组字符串
     */
    public String queryJson(String index, String type, List<QueryBuilder> queryBuilders) {
        return queryJson(index, type, queryBuilders, null);
    }

    /**
     * 查询json
     *
     * @param index         索引
     * @param type          type
     * @param queryBuilders 查询queryBuilders
     * @param sortBuilders  排序sortBuilders
     * @return json数组字符串
     */
    public String queryJson(String index, String type, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders) {
        return queryJson(index, type, queryBuilders, sortBuilders, null);
    }

    /**
     * 查询json
     *
     * @param index            索引
     * @param type             type
     * @param queryBuilders    查询queryBuilders
     * @param sortBuilders     排序sortBuilders
     * @param highlightBuilder 高亮highlightBuilder
     * @return json数组字符串
     */
    public String queryJson(String index, String type, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, HighlightBuilder highlightBuilder) {

        SearchResponse searchResponse = getSearchResponse(index, type, -1, -1, queryBuilders, sortBuilders, highlightBuilder, null);
        if (searchResponse != null)
            return hitsToJson(searchResponse.getHits());
        else
            return "";
    }

    private String hitsToJson(SearchHits searchHits) {
        try {
            if (searchHits == null) return "";
            ArrayList list = new ArrayList();
            for (SearchHit searchHit : searchHits.getHits()) {
                list.add(searchHit.getSourceAsMap());
            }
            return JSONArray.toJSON(list).toString();
        } catch (Exception ex) {
            AtLogManager.getInstance().consoleError("hitsToJson转换失败");
            return "";
        }
    }

    /**
     * 查询列表
     *
     * @param index 索引
     * @param type  type
     * @param clazz 类对象
     * @return 列表
     */
    public <T> List<T> queryList(String index, String type, Class<T> clazz) {
        return queryList(index, type, null, clazz);
    }

    /**
     * 查询列表
     *
     * @param index         索引
     * @param type          type
     * @param queryBuilders 查询queryBuilders
     * @param clazz         类对象
     * @return 列表
     */
    public <T> List<T> queryList(String index, String type, List<QueryBuilder> queryBuilders, Class<T> clazz) {
        return queryList(index, type, queryBuilders, null, clazz);
    }

    /**
     * 查询列表
     *
     * @param index         索引
     * @param type          type
     * @param queryBuilders 查询queryBuilders
     * @param sortBuilders  排序sortBuilders
     * @param clazz         类对象
     * @return 列表
     */
    public <T> List<T> queryList(String index, String type, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, Class<T> clazz) {
        return queryList(index, type, queryBuilders, sortBuilders, null, clazz);
    }

    /**
     * 查询列表
     *
     * @param index            索引
     * @param type             type
     * @param queryBuilders    查询queryBuilders
     * @param sortBuilders     排序sortBuilders
     * @param highlightBuilder 高亮highlightBuilder
     * @param clazz            类对象
     * @return 列表
     */
    public <T> List<T> queryList(String index, String type, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, HighlightBuilder highlightBuilder, Class<T> clazz) {
        String json = queryJson(index, type, queryBuilders, sortBuilders, highlightBuilder);
        return JSONArray.parseArray(json, clazz);
    }

    /**
     * 分页查询
     *
     * @param index     index
     * @param type      type
     * @param pageIndex 页码
     * @param pageSize  每页数量
     * @return 分页数据
     */
    public EsPageInfo<String> pageJson(String index, String type, int pageIndex, int pageSize) {
        return pageJson(index, type, pageIndex, pageSize, null);
    }

    /**
     * 分页查询
     *
     * @param index         索引
     * @param type          type
     * @param pageIndex     页码
     * @param pageSize      每页数量
     * @param queryBuilders 查询queryBuilders
     * @return 分页数据
     */
    public EsPageInfo<String> pageJson(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders) {
        return pageJson(index, type, pageIndex, pageSize, queryBuilders, null);
    }

    /**
     * 分页查询
     *
     * @param index         索引
     * @param type          type
     * @param pageIndex     页码
     * @param pageSize      每页数量
     * @param queryBuilders 查询queryBuilders
     * @param sortBuilders  排序sortBuilders
     * @return 分页数据
     */
    public EsPageInfo<String> pageJson(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders) {
        return pageJson(index, type, pageIndex, pageSize, queryBuilders, sortBuilders, null);
    }

    /**
     * 分页查询
     *
     * @param index            索引
     * @param type             type
     * @param pageIndex        页码
     * @param pageSize         每页数量
     * @param queryBuilders    查询queryBuilders
     * @param sortBuilders     排序sortBuilders
     * @param highlightBuilder 高亮highlightBuilder
     * @return 分页数据
     */
    public EsPageInfo<String> pageJson(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, HighlightBuilder highlightBuilder) {
        EsPageInfo esPageInfo = new EsPageInfo<>();
        SearchResponse searchResponse = getSearchResponse(index, type, pageIndex, pageSize, queryBuilders, sortBuilders, highlightBuilder, null);
        if (searchResponse != null && searchResponse.getHits() != null) {
            String json = hitsToJson(searchResponse.getHits());
            long count = searchResponse.getHits().getTotalHits().value;
            esPageInfo.setCurrentPage(pageIndex);
            esPageInfo.setTotalItems(count);
            esPageInfo.setItemsPrePage(pageSize);
            esPageInfo.setTotalPages(count / pageSize + (count % pageSize != 0 ? 1 : 0));
            esPageInfo.setItems(json);
        }
        return esPageInfo;
    }

    /**
     * 分页查询
     *
     * @param index     index
     * @param type      type
     * @param pageIndex 页码
     * @param pageSize  每页数量
     * @param clazz     类对象
     * @param <T>       泛型
     * @return 分页数据
     */
    public <T> EsPageInfo<T> pageList(String index, String type, int pageIndex, int pageSize, Class<T> clazz) {
        return pageList(index, type, pageIndex, pageSize, null, clazz);
    }

    /**
     * 分页查询
     *
     * @param index         索引
     * @param type          type
     * @param pageIndex     页码
     * @param pageSize      每页数量
     * @param queryBuilders 查询queryBuilders
     * @param clazz         类对象
     * @param <T>           泛型
     * @return 分页数据
     */
    public <T> EsPageInfo<T> pageList(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders, Class<T> clazz) {
        return pageList(index, type, pageIndex, pageSize, queryBuilders, null, clazz);
    }

    /**
     * 分页查询
     *
     * @param index         索引
     * @param type          type
     * @param pageIndex     页码
     * @param pageSize      每页数量
     * @param queryBuilders 查询queryBuilders
     * @param sortBuilders  排序sortBuilders
     * @param clazz         类对象
     * @param <T>           泛型
     * @return 分页数据
     */
    public <T> EsPageInfo<T> pageList(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, Class<T> clazz) {
        return pageList(index, type, pageIndex, pageSize, queryBuilders, sortBuilders, null, clazz);
    }

    /**
     * 分页查询
     *
     * @param index            索引
     * @param type             type
     * @param pageIndex        页码
     * @param pageSize         每页数量
     * @param queryBuilders    查询queryBuilders
     * @param sortBuilders     排序sortBuilders
     * @param highlightBuilder 高亮highlightBuilder
     * @param clazz            类对象
     * @param <T>              泛型
     * @return 分页数据
     */
    public <T> EsPageInfo<T> pageList(String index, String type, int pageIndex, int pageSize, List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, HighlightBuilder highlightBuilder, Class<T> clazz) {
        EsPageInfo pageInfo = pageJson(index, type, pageIndex, pageSize, queryBuilders, sortBuilders, highlightBuilder);
        try {
            pageInfo.setItems(JSONArray.parseArray(pageInfo.getItems().toString(), clazz));
        } catch (Exception ex) {
            pageInfo.setItems(null);
        }
        return pageInfo;
    }

    /**
     * 根据id删除
     *
     * @param index index
     * @param type  type
     * @param id    主键id
     * @return true 删除成功
     */
    public boolean deleteById(String index, String type, String id) {
        DeleteRequest deleteRequest = new DeleteRequest(index, type, id);
        DeleteResponse response = null;
        try {
            response = getConnect().delete(deleteRequest, RequestOptions.DEFAULT);
            if (!response.getResult().getLowercase().equals("deleted")) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 根据id更新
     *
     * @param index  index
     * @param type   type
     * @param id     id
     * @param params 参数
     * @return true 更新成功
     */
    public boolean updateById(String index, String type, String id, Map<String, Object> params) {
        UpdateRequest updateRequest = new UpdateRequest(index, type, id);
        updateRequest.doc(params);
        UpdateResponse response = null;
        try {
            response = getConnect().update(updateRequest, RequestOptions.DEFAULT);
            if (!response.getResult().getLowercase().equals("updated")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 多条件分页查询
     *
     * @param index             index
     * @param type              type
     * @param pageIndex         页码
     * @param pageSize          每页数量
     * @param queryBuilders     查询queryBuilders
     * @param sortBuilders      排序sortBuilders
     * @param highlightBuilder  高亮highlightBuilder
     * @param aggregationBuilders 分组aggregationBuilders
     * @return response
     */
    public SearchResponse getSearchResponse(String index, String type, int pageIndex, int pageSize,
                                            List<QueryBuilder> queryBuilders, List<SortBuilder> sortBuilders, HighlightBuilder highlightBuilder, List<AggregationBuilder> aggregationBuilders) {
        try {
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // 设置查询条件和分页 ----------
            if (queryBuilders != null && queryBuilders.size() > 0) {
                BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
                for (QueryBuilder queryBuilder : queryBuilders) {
                    boolQueryBuilder.must(queryBuilder);
                }
                sourceBuilder.query(boolQueryBuilder);
            }
            if (pageIndex > 0 && pageSize > 0) {
                sourceBuilder.from((pageIndex - 1) * pageSize);
                sourceBuilder.size(pageSize);
            }
            // 设置排序 ----------
            if (sortBuilders != null && sortBuilders.size() > 0) {
                for (SortBuilder sortBuilder : sortBuilders) {
                    sourceBuilder.sort(sortBuilder);
                }
            } else {
                sourceBuilder.sort(new ScoreSortBuilder().order(SortOrder.DESC));
            }
            // 设置聚合 ----------
            if (aggregationBuilders != null && aggregationBuilders.size() > 0) {
                for (AggregationBuilder aggregationBuilder : aggregationBuilders) {
                    sourceBuilder.aggregation(aggregationBuilder);
                }
            }
            // 设置高亮 ----------
            if (highlightBuilder != null)
                sourceBuilder.highlighter(highlightBuilder);

            SearchRequest rq = new SearchRequest().indices(index).types(type).source(sourceBuilder);
            SearchResponse search = getConnect().search(rq, RequestOptions.DEFAULT);
            SearchHits searchHits = search.getHits();
            if (highlightBuilder != null) {
                for (SearchHit hit : searchHits) {
                    // 获取对应的高亮域
                    Map<String, HighlightField> highlightFields = hit.getHighlightFields();
                    List<HighlightBuilder.Field> fields = highlightBuilder.fields();
                    Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                    for (HighlightBuilder.Field field : fields) {
                        HighlightField titleField = highlightFields.get(field.name());
                        if (titleField != null) {
                            Text[] fragments = titleField.fragments();
                            String name = "";
                            for (Text text : fragments) {
                                name += text;
                            }
                            sourceAsMap.put(field.name(), name);
                        }
                    }
                }
            }
            return search;
        } catch (Exception ex) {
            AtLogManager.getInstance().consoleError("es查询异常:" + ex);
            return null;
        }
    }

    /**
     * 多条件分页查询
     *
     * @param rq 查询条件
     * @return response
     */
    public SearchResponse getSearchResponse(SearchRequest rq) {
        try {
            return getConnect().search(rq, RequestOptions.DEFAULT);
        } catch (Exception ex) {
            AtLogManager.getInstance().consoleError("es查询异常:" + ex);
            return null;
        }
    }

}
