/*
 * A fastjson object deserializer that lets the JSON choose the target class. Before reading fields
 * it probes for a leading "0" key, then a "remoteClass" key, whose string value names a class. Map
 * or HashMap is handed to MapDeserializer as Map<String,Object>; any other name is loaded through
 * the context class loader, and that class's deserializer reads the rest. Reflection on
 * JSONLexerBase's private bp and ch fields saves the lexer position, so a "0" value outside
 * java.util can be rewound. Without a class name it falls back to JavaObjectDeserializer.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexerBase;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DravedorObjectDeserializer extends JavaObjectDeserializer {
	
	/**
	 * Map<String,Object> target handed to MapDeserializer, so values keep their plain JSON types.
	 */
	private static final ParameterizedType TYPE_MAP_PARAMETER = new ParameterizedTypeImpl(new Type[] { String.class, Object.class }, null, Map.class);

	@Override
	@SuppressWarnings("unchecked")
	public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
		final JSONLexerBase lexer = (JSONLexerBase) parser.lexer;
		lexer.skipWhitespace();// skip ws
		String field = "\"remoteClass\":";
		// -1 marks that the lexer position could not be captured; then no rewind is attempted.
		int bp = -1;
		char ch = ' ';
		// 为了使当匹配失败后还为回原来状态所以才有下面代码.
		if (lexer instanceof JSONLexerBase) {
			try {
				// Any reflection failure is ignored and leaves bp at -1.
				bp = (int) getFieldValue("bp", lexer);
				ch = (char) getFieldValue("ch", lexer);
			} catch (Exception e) {
			}
		}
		// 获取远程实体类型
		if (lexer.matchField("\"0\":".toCharArray())) {
			try {
				String remoteClass = lexer.stringVal();
				// Under the "0" key only java.util class names are acted on; other values rewind
				// the lexer.
				if (StringUtils.isNotBlank(remoteClass) && remoteClass.startsWith("java.util.")) {
					if ("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass)) {
						// Setting the token to LBRACE makes MapDeserializer read the remaining
						// fields as the body of an object.
						lexer.setToken(JSONToken.LBRACE);
						return (T) MapDeserializer.instance.deserialze(parser, TYPE_MAP_PARAMETER, fieldName);
					} else {
						type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
						lexer.nextToken();
					}
				} else {
					// Writes back the saved bp and ch so the remoteClass probe starts from the
					// same place as the "0" probe.
					if (bp != -1) {
						setFieldValue("bp", bp, lexer);
						setFieldValue("ch", ch, lexer);
					}
				}
			} catch (Exception e) {
			}
		}
		if (lexer.matchField(field.toCharArray())) {
			try {
				String remoteClass = lexer.stringVal();
				if (StringUtils.isNotBlank(remoteClass)) {
					if ("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass)) {
						lexer.setToken(JSONToken.LBRACE);
						return (T) MapDeserializer.instance.deserialze(parser, TYPE_MAP_PARAMETER, fieldName);
					} else {
						type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
						lexer.nextToken();
					}
				} 
			} catch (Exception e) {
				// Unlike the "0" probe, a failure here, such as a class the loader cannot find,
				// aborts parsing.
				throw new JSONException("remoteClass error", e);
			}
		}
		// 已读过remoteClass时，其余字段由该类的反序列化器接着读（DefaultJSONParser.parseObject不接受从逗号接着读非ASM的类）
		if (type instanceof Class && type != Object.class)
			return parser.getConfig().getDeserializer(type).deserialze(parser, type, fieldName);
		// Reached when no class name was read and type is still Object, or when type is not a
		// plain Class.
		return super.deserialze(parser, type, fieldName);
	}
	
	/**
	 * Both helpers look the field up on JSONLexerBase rather than on obj's runtime class, because
	 * getDeclaredField does not return inherited private fields.
	 */
	private Object getFieldValue(String fieldName, Object obj) throws Exception {  
        Class<?> clazz = JSONLexerBase.class;  
        Field field = clazz.getDeclaredField(fieldName);  
        field.setAccessible(true);  
        return field.get(obj);  
    }
	
	private void setFieldValue(String fieldName, Object value, Object obj) throws Exception {  
        Class<?> clazz = JSONLexerBase.class;  
        Field field = clazz.getDeclaredField(fieldName);  
        field.setAccessible(true);  
        field.set(obj, value);  
    }
}
