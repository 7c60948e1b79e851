/*
 * Turns one JSON request string into one JSON response string. call parses a Command, runs it
 * through ServiceDispatcher and serializes the result with a shared SerializeConfig. It compresses
 * that text with ZipUtil when it is longer than the configured limit. The response object has
 * status (0 success, 1 error, 2 not logged in), msg, result and compress. Uncompressed results are
 * spliced in as raw JSON text, while compressed results and errors go through JSONObject
 * serialization. Exceptions from parsing, dispatch or compression become error responses instead
 * of propagating.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ServiceControllerImpl implements ServiceController {

	private static final String RESPONSE_STATUS_KEY = "status";
	private static final String RESPONSE_MSG_KEY = "msg";
	private static final String RESPONSE_COMPRESS = "compress";
	private static final String RESPONSE_RESULT_KEY = "result";

	private static final int RESPONSE_STATUS_SUCCESS = 0;
	private static final int RESPONSE_STATUS_ERROR = 1;
	/**
	 * Chosen when an exception message contains the session-expired text, so the client can tell a
	 * needed re-login apart from other failures.
	 */
	private static final int RESPONSE_STATUS_NOLOGIN = 2;

	private static Logger log = Logger.getLogger(ServiceControllerImpl.class);

	@Override
	public String call(String request) {
		log.debug(String.format("客户端请求的request参数为：%s", request));
		JSONObject response = null;
		boolean compress = false;
		boolean errResponse = false;
		Command cmd = null;
		SerializeConfig serializeConfig = getSerializeConfig();
		Object result = null;
		try {
			try {
				cmd = JSONUtils.parseObject(request, Command.class);
			} catch (Exception e) {
				// Rethrown to the outer catch, which turns it into an error response.
				throw e;
			}

			if (cmd == null) // 传入cmd JSON反序列化失败
			{
				response = buildErrorResponse("客户端传入的request数据结构不符合通信规范！");
				errResponse = true;
			} else {
				result = ServiceDispatcher.callWithCommand(cmd);
				log.debug(String.format("ServiceDispatcher返回的result为：%s", result));
				// WriteMapNullValue keeps null map entries. DisableCircularReferenceDetect writes
				// repeated objects in full instead of as $ref references, so a cycle can overflow
				// the stack.
				String resultstr = JSON.toJSONString(result, serializeConfig, SerializerFeature.DisableCircularReferenceDetect,
						SerializerFeature.WriteMapNullValue);
				// 检查是否需要压缩
				int jsoncompressLength = FrameworkEnvironment
						.getJsoncompressLength();
				// A limit of zero or less disables compression; with a limit of 1024, a
				// 1500-character result is compressed and a 1000-character one is not.
				if (jsoncompressLength > 0 && resultstr.length() > jsoncompressLength) {
					result = ZipUtil.compress(resultstr);
					compress = true;
				} else {
					result = resultstr;
				}
			}
		} catch (Exception e) {
			// errResponse marks that response holds the error object to serialize below.
			response = buildErrorResponse(e);
			errResponse = true;
		}
		String finalResult = null;
		try {
			// compress is tested first so compressed output, whatever its type, is wrapped as a
			// serialized value and never spliced in as raw JSON.
			if (compress) {
				response = buildSuccessResponse(result, compress);
				finalResult = JSON.toJSONString(response, serializeConfig, SerializerFeature.DisableCircularReferenceDetect);
			} else if (result instanceof String) { // 已序列化的JSON文本直接拼入响应
				// Splicing avoids parsing the already-serialized text and serializing it again.
				finalResult = buildSuccessResponseString((String) result);
			} else {
				if (errResponse) // 错误信息的JSON序列化
					finalResult = JSON.toJSONString(response, serializeConfig, SerializerFeature.DisableCircularReferenceDetect);
				else
					throw new ERPException(ERPExceptionType.WARN, "数据结果未能压缩 但是JSON转移结果不是String");
			}
		} catch (StackOverflowError soe) {
			// Only this second serialization step is covered; the overflow is rethrown to the
			// caller as an ERPException carrying the circular-reference hint.
			throw new ERPException(ERPExceptionType.WARN,
					new StringBuilder("StackOverflowError, 有可能在JSON转译时出现循环引用：\n").append(soe.getMessage())
							.toString());
		}
		log.debug(new StringBuilder("finalResult为:").append(finalResult)
				.toString());
		return finalResult;
	}

	/**
	 * value must already be valid JSON; for value [1,2] the output is {"status":0,"msg":"Invoke
	 * successfully","result":[1,2],"compress":false}.
	 */
	private String buildSuccessResponseString(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"").append(RESPONSE_STATUS_KEY).append("\":")
				.append(RESPONSE_STATUS_SUCCESS).append(",\"")
				.append(RESPONSE_MSG_KEY).append("\":\"")
				.append("Invoke successfully").append("\",\"")
				.append(RESPONSE_RESULT_KEY).append("\":").append(value)
				.append(",\"").append(RESPONSE_COMPRESS).append("\":")
				.append("false}");
		return sb.toString();
	}

	private JSONObject buildSuccessResponse(Object result, boolean compress) {
		JSONObject response = new JSONObject();
		response.put(RESPONSE_STATUS_KEY, RESPONSE_STATUS_SUCCESS);
		response.put(RESPONSE_MSG_KEY, "Invoke successfully");
		response.put(RESPONSE_RESULT_KEY, result);
		response.put(RESPONSE_COMPRESS, compress);
		return response;
	}

	/**
	 * A NullPointerException gets a fixed message in place of its own. The message picks status 2
	 * if it holds the session-expired text, else 1. Error responses carry no result or compress
	 * key.
	 */
	private JSONObject buildErrorResponse(Exception e) {
		JSONObject response = new JSONObject();
		String message;
		if (e instanceof NullPointerException) {
			message = "空指针异常";
		} else {
			message = e.getMessage();
		}
		boolean isNoLogin = message != null && message.contains("用户尚未登录或Session已过期");
		response.put(RESPONSE_STATUS_KEY,
				isNoLogin ? RESPONSE_STATUS_NOLOGIN : RESPONSE_STATUS_ERROR);
		response.put(RESPONSE_MSG_KEY, new StringBuilder("Invoke failed: ")
				.append(message).toString());
		return response;
	}

	/**
	 * Used when parsing yields null; unlike the exception variant, the message gets no "Invoke
	 * failed: " prefix.
	 */
	private JSONObject buildErrorResponse(String errorMsg) {
		JSONObject response = new JSONObject();
		response.put(RESPONSE_STATUS_KEY, RESPONSE_STATUS_ERROR);
		response.put(RESPONSE_MSG_KEY, errorMsg);
		return response;
	}
	
	/**
	 * Static, so it is built once on first use and shared by every instance and thread; creation
	 * runs under the class lock.
	 */
	private static SerializeConfig serializeConfig = null;
	private SerializeConfig getSerializeConfig(){
		synchronized (ServiceControllerImpl.class) {
			if(null == serializeConfig){
				serializeConfig = new SerializeConfig();
				// 默认fastjson格式化日期类型对象带有毫秒信息，目前不需要传递毫秒信息，所以不需要保留。
				// 调整为以下格式： yyyy-MM-dd。
				serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
				serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
				serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
				serializeConfig.put(BigDecimal.class, new DecimalSerializer()); // 使用自定义小数序列化 不执行多余的导致传到前台产生多位小数的0
				// 指定默认数据日期类型，避免传入前台的值为JSONObject
				serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
				serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
				serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
			}
			return serializeConfig;
		}
	}
}
