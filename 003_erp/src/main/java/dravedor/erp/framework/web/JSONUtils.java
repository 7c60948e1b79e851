/*
 * Parses with a private ParserConfig rather than the global one, so the Object deserializer
 * override applies only to calls made through parseObject.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

/**
 * 客户端JSON的反序列化：Object类型的值由DravedorObjectDeserializer按其"remoteClass"（或"0"）字段
 * 指明的类型构造。
 */
public final class JSONUtils {

	private static final ParserConfig parserConfig = new ParserConfig();

	static {
		parserConfig.putDeserializer(Object.class, new DravedorObjectDeserializer());
	}

	public static <T> T parseObject(String text, Class<T> clazz) {
		return JSON.parseObject(text, clazz, parserConfig);
	}
}
