/*
 * Spring component that sends HTTP requests through a RestTemplate with 10 s connect and 60 s read
 * timeouts and returns the response body as a string. getInstance looks the bean up from the
 * Spring context, so static callers get the injected template; the overloads differ in how
 * parameters and headers are supplied.
 */
package antu.tools;

import antu.SpringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class HttpRequestHelper {
    @Resource(name = "restThird")
    public RestTemplate restTemplate;
    public static HttpRequestHelper getInstance(){
        return SpringUtil.getBean(HttpRequestHelper.class);
    }
    /**
     * Registered as the restThird bean that the restTemplate field is injected with by name.
     */
    @Bean
    public RestTemplate restThird(){
        HttpsClientRequestFactory factory = new HttpsClientRequestFactory();
        factory.setReadTimeout(60000);
        factory.setConnectTimeout(10000);
        return new RestTemplate(factory);
    }

    /**
     * 发送http请求
     */
    @Deprecated
    public String sendHttp(String url, HttpMethod requestMethod, LinkedMultiValueMap<String,Object> parm, JSONArray reqHeader){
        // Defaults go in first; each {key, value} object in reqHeader then replaces a default with
        // the same name or adds a new header.
        HttpHeaders headers = new HttpHeaders();
        headers.add("accept","application/json, text/javascript, */*; q=0.01");
        headers.add("connection","Keep-Alive");
        headers.add("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
        headers.add("Content-Type","application/json;charset=UTF-8");

        if(reqHeader!=null){
            for(Object object : reqHeader){
                JSONObject jsonObject = (JSONObject)object;
                String key = jsonObject.getString("key");
                String value = jsonObject.getString("value");
                if(headers.containsKey(key)){
                    headers.set(key,value);
                }
                else {
                    headers.add(key,value);
                }
            }
        }
        // Resolves to the LinkedMultiValueMap overload, since HttpHeaders and the map type pick
        // the more specific signature.
        return sendHttp(url, requestMethod, parm, headers);
    }
    /**
     * 发送http请求
     */
    public String sendHttp(String url, HttpMethod requestMethod, LinkedMultiValueMap<String,Object> paramMap, HttpHeaders reqHeader){
        ResponseEntity<String> exchange = null;
        // POST sends the map as the request body; every other method sends no body and moves each
        // entry onto the URL as a query parameter.
        if(requestMethod.equals(HttpMethod.POST)){
            exchange = restTemplate.exchange(url, requestMethod, new HttpEntity(paramMap,reqHeader),String.class);
        }
        else {
            //传递参数的实现
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            Iterator<Map.Entry<String, List<Object>>> iterator = paramMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, List<Object>> entry = iterator.next();
                builder.queryParam(entry.getKey(),entry.getValue());
            }
            exchange = restTemplate.exchange(builder.build().toString(), requestMethod, new HttpEntity(null,reqHeader),String.class);
        }
        // Only the body is returned; RestTemplate's default error handler throws on 4xx and 5xx
        // responses.
        return exchange.getBody();
    }

    /**
     * 发送http请求
     */
    public String sendHttp(String url, HttpMethod requestMethod, Object paramMap, HttpHeaders reqHeader)  {
        ResponseEntity<String> exchange = null;
        HttpEntity<Object> httpEntity = null;
        // Only a null reqHeader gets the JSON content type; a supplied one is used unchanged.
        if(reqHeader==null){
            reqHeader = new HttpHeaders();
            reqHeader.add("Content-Type","application/json");
        }
        // paramMap becomes the body only for POST and is dropped for all other methods.
        if(requestMethod.equals(HttpMethod.POST)){
            httpEntity = new HttpEntity(paramMap,reqHeader);
        }
        else {
            httpEntity = new HttpEntity(null,reqHeader);
        }
        exchange = restTemplate.exchange(url, requestMethod, httpEntity, String.class);
        return exchange.getBody();
    }
}
