/*
 * Loads runtime parameters after the Spring application has started and keeps them in the static
 * parms map, keyed by each record's CATEGORY, for other code to read. run first calls initParms,
 * which gets the parameter list from the SysBiz class when it is on the classpath or else from a
 * remote ParmProvider call. run then starts the Kafka listener containers that were not set to
 * start on their own. setValue lets other classes, such as RedisClient's static initializer,
 * overlay a category's JSON default onto their own settings map, and checkRight is a separate
 * static license check against a server.
 */
package antu.runtime;

import antu.SpringBootSettings;
import antu.SpringUtil;
import antu.log.AtLogManager;
import antu.microservice.ResponseBase;
import antu.microservice.ServiceConsumer;
import antu.tools.EncryptUtil;
import antu.tools.HttpRequestHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The order value is Ordered.HIGHEST_PRECEDENCE + 3, so this runner starts ahead of runners with
 * ordinary or default order.
 */
@Component @Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class ParmsHandler implements ApplicationRunner {
	/**
	 * Defaults to true, which makes a failure to load parameters abort run; any other text only
	 * logs a warning.
	 */
	@Value("${system.forceDependsAtp:true}")
	String forceDependsAtp;
	/**
	 * Used only in messages; empty when system.appKey is unset.
	 */
	@Value("${system.appKey:}")
	String appKey;
	
	/**
	 * Posts appKey, today's date as yyyy-MM-dd and a fresh random UUID to licServer/getRegistInfo.
	 * The reply is accepted only if it parses, reports actived as true, and carries a sign that
	 * validSign accepts for that same UUID under the embedded key text, so each reply is tied to
	 * this call's UUID.
	 */
	public static void checkRight(String appKey,String licServer) throws Exception{
		try {
			AtLogManager.getInstance().consoleInfo("开始验证产品许可...");
			LinkedMultiValueMap<String, Object> postParms = new LinkedMultiValueMap<String, Object>();
			postParms.add("appKey", appKey);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			postParms.add("today", formatter.format(new Date()));
			String uuid = UUID.randomUUID().toString();
			postParms.add("uuid", uuid);
			HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", "application/x-www-form-urlencoded");
			headers.add("accept", "application/json, text/javascript, */*; q=0.01");
			Map registInfo=null;
			// Any network or parsing error is printed and leaves registInfo null, which leads to
			// the single exception below that names the endpoint.
			try {
				String responseBody = HttpRequestHelper.getInstance().sendHttp(
						 licServer+"/getRegistInfo"
					  ,HttpMethod.POST
					  ,postParms
					  ,headers
					  );
				ResponseBase responseBase = (ResponseBase)JSON.parseObject(responseBody, ResponseBase.class);
				// The response is decoded twice: the body into a ResponseBase, then its result
				// text into a Map.
				registInfo = (Map)JSON.parseObject(responseBase.getResult(), Map.class);
			}catch(Exception e1) {
				e1.printStackTrace();
			}
			if(registInfo==null) throw new Exception("产品["+appKey+"]许可验证失败!请检查授权服务"+licServer+"/getRegistInfo是否正常!");
			if(!(Boolean)registInfo.get("actived")) throw new Exception("产品["+appKey+"]许可验证失败!"+registInfo.get("des"));
			if(!EncryptUtil.validSign(
					uuid, 
					registInfo.get("sign").toString(), 
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4KT8Xplvcl-QEGrls-0CCE181VlIwIJrMPdjUVCw2eIltimzfv22Z4MlV3p5pnpKJum-G6yxfKojFmRLxXMozj2qNExjwNywUghK9aGBfye9x9TLvOfR7gEJcx4RuzqQzdtj3G2tKKmdTd0QT2m36hPZOJkkVqvh0sOFMmTwNwfnbOHKdEeBdouRQZHqd0nz4dmcEEYBQWQaTvsnHz7dBq_XaqrWU70d8njvx7eFeRAGZm8HuGPyT-2FnrEoALyHse-pC1A88hp0_lGnPlG9l3q8URIhnt0tl3iCcN5J2_74tDWHp7nSTbIgoccXlpI3vnWd0VtcHxSEO5ajWD7W6QIDAQAB")) {
				throw new Exception("产品["+appKey+"]许可验证失败!授权信息被篡改");
			}
			AtLogManager.getInstance().consoleInfo(registInfo.get("des").toString());
		}catch(Exception ex) {
			throw ex;
		}
	}
	
	private void initParms() throws Exception{
		try {
			ResponseBase responseBase=null;
				Class clazz = null;
				AtLogManager.getInstance().consoleInfo("开始初始化运行参数...");
				// A failure to find the class is ignored and leaves clazz null, which selects the
				// remote provider below.
				try {
					clazz = Class.forName("antu.atp.action.SysBiz");
				}catch(Exception e) {
				}
				if(clazz!=null){
					// Creates a SysBiz through its no-argument constructor and calls
					// getAllParmJson, wrapping the JSON text as a successful ResponseBase so that
					// both paths feed the same parsing.
					String result = (String)clazz.getMethod("getAllParmJson").invoke(clazz.newInstance());
					responseBase = ResponseBase.success(result);
				}else {
					responseBase = ServiceConsumer.getInstance().callProvider("antu.atp.provider.parm.ParmProvider","getParmList","");
				}
			ArrayList arrayList = JSON.parseObject(responseBase.getResult(), ArrayList.class);
			// A null or empty list counts as failure: the provider's message is logged and the
			// exception falls to the catch below, which applies forceDependsAtp.
			if( arrayList==null||arrayList.isEmpty() ) {
				AtLogManager.getInstance().consoleInfo(responseBase.getMessage());
				throw new Exception("请检查atp服务antu.atp.provider.parm.ParmProvider.getParmList是否正常!");
			}else {
				for (int i = 0; i < arrayList.size(); i++) {
					Map map = JSONObject.toJavaObject((JSON) arrayList.get(i), Map.class);
					String category = map.get("CATEGORY").toString();
					// Each record is stored under its CATEGORY text; a later record with the same
					// category replaces the earlier one, and a record without CATEGORY throws.
					parms.put(category,map);
				}
			}
			AtLogManager.getInstance().consoleInfo("初始化运行参数成功!");
		}catch(Exception ex) {
			AtLogManager.getInstance().consoleDebug(forceDependsAtp);
			// In either branch, records stored before the exception stay in parms.
			if(forceDependsAtp.equals("true")) {
				ex.printStackTrace();
				throw new Exception("产品["+appKey+"]初始化运行参数失败:"+ex.getMessage());	
			}else {
				AtLogManager.getInstance().consoleWarn("产品["+appKey+"]初始化运行参数失败!与运行参数有关的功能可能受到影响!");
			}
		}	
	}

	public void run(ApplicationArguments args) throws Exception {		
		initParms();
		
		// Listeners start unless spring.kafka.enable is exactly false, so an unset value also
		// starts them; because this runs after initParms, containers started here begin only after
		// parameters are loaded.
		if( !"false".equals(SpringBootSettings.getValue("spring.kafka.enable")) ) {
			Iterator<MessageListenerContainer> kafkaListeners = SpringUtil.getBean(KafkaListenerEndpointRegistry.class).getAllListenerContainers().iterator();
	    	while(kafkaListeners.hasNext()) {
	    		MessageListenerContainer listenerContainer = kafkaListeners.next();
	    		// Containers that start automatically are left alone; only those with autoStartup
	    		// false are started.
	    		if (!listenerContainer.isAutoStartup()) {
	    			listenerContainer.start();
	    		}
	    	}
    	}
	}
	
	/*运行参数缓存*/
	public static ConcurrentHashMap<String,Map> parms = new ConcurrentHashMap<String,Map>();
	
	/**
	 * Overlays onto map the fields of the JSON object held in DEFAULT_VALUE of the cached
	 * category. Example: {"redis.address":"h1:6379"} puts redis.address into map. Nothing changes
	 * if the category is not cached. A non-text JSON value such as a number is stored as its text.
	 */
	public static void setValue(String key,Map map){
		try{
			if(parms!=null&&parms.get(key)!= null) {
				// The cached record's DEFAULT_VALUE must hold a JSON object; a missing field or
				// bad JSON throws before any put, is printed below, and leaves map unchanged.
				String connectStr = parms.get(key).get("DEFAULT_VALUE").toString();
				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode root = objectMapper.readTree(connectStr);
				Iterator<Map.Entry<String,JsonNode>> elements=root.fields();
				while(elements.hasNext()) {
					Map.Entry<String,JsonNode> node=elements.next();
					map.put( node.getKey(),node.getValue().asText());
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
