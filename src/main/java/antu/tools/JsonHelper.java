/*
 * Parses a json string into an instance of the given class with fastjson.
 */
package antu.tools;

import com.alibaba.fastjson.JSON;

/**
 * json转换
 */
public class JsonHelper {
	public static <T> T JSONToObj(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
