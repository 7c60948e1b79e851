/*
 * Receives batches of client-side log records as JSON arrays, one method per record kind, and
 * handles each element on its own. For each element, every kind except behavior first writes a
 * pipe-separated line to a logger named for that kind, then saves the same element through
 * PlatformLog. Behavior records skip the text line and go straight to PlatformLog, tagged with
 * ERPServer.getStartId(); the other kinds are tagged with the ServerStat id. Each element runs in
 * its own try block, so a malformed entry is reported at debug level and the loop moves on to the
 * next one.
 */
package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.platformlog.PlatformLog;
import dravedor.erp.framework.logging.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.util.Date;

public class ClientLoggingServiceImpl  implements ClientLoggingService {

    /**
     * Static logger for failures while handling entries. The catch blocks reach this logger
     * because the JSONObject that is also named log is scoped to its try block.
     */
    private static Logger log = Logger.getLogger(ClientLoggingServiceImpl.class);

    /**
     * Maps each element's fields straight onto PlatformLog.logClientBehavior and writes no text
     * line. A null or empty array does nothing.
     */
    @Override
    public void clientBehavior(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    String userId = log.getString("userId");
                    String userName = log.getString("userName");
                    String clientSessionId = log.getString("clientSessionId");
                    // dateTime is read as a string of epoch milliseconds. If it is missing or not
                    // numeric, Long.valueOf throws NumberFormatException, so this element is
                    // skipped through the catch below and the rest still run.
                    Date dateTime = new Date(Long.valueOf(log.getString("dateTime")));
                    String operationId = log.getString("operationId");
                    String menuItemId = log.getString("menuItemId");
                    String formId = log.getString("formId");
                    String formDataSourceName = log.getString("formDataSourceName");
                    // No payload key is read for the field name, so PlatformLog receives null for
                    // it.
                    String formDataSourceFieldName = null;
                    String formItemName = log.getString("formItemName");
                    String remark = log.getString("remark");
                    // Tagged with the server start id, while the other record kinds use the
                    // ServerStat id.
                    PlatformLog.logClientBehavior(ERPServer.getStartId(), userId, userName, clientSessionId,
                            dateTime,  operationId, menuItemId, formId, formDataSourceName, formDataSourceFieldName,
                            formItemName, remark);
                } catch (Exception e) {
                    // Only at debug level, so a skipped element leaves no trace unless debug
                    // output is enabled for this logger.
                    log.debug("ClientBehavior日志记录错误", e);
                }
            }
        }
    }

    /**
     * For each element, first writes a pipe-joined line to the ClientException logger, then saves
     * the element. If saving throws, the text line is already written and only the debug message
     * records the failure.
     */
    @Override
    public void clientException(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    // 普通日志记录
                    StringBuilder logStr = new StringBuilder();
                    String splitChar = "|";
                    // Fields come from log.get, so a missing key is appended as the text null
                    // instead of failing. Only dateTime must parse: for example, "1500" becomes a
                    // Date 1500 ms after the epoch and is formatted to millisecond precision.
                    logStr.append(ServerStat.getStat().getServerStatId()).append(splitChar)
                            .append(log.get("dataArea")).append(splitChar)
                            .append(log.get("userId")).append(splitChar)
                            .append(log.get("userName")).append(splitChar)
                            .append(log.get("clientSessionId")).append(splitChar)
                            .append(DateTimeUtils.formatToMillisecond(new Date(Long.parseLong(log.getString("dateTime")))))
                            .append(splitChar)
                            .append(log.get("stackInfo")).append(log.get("remark"));
                    Logger.getLogger("dravedor.erp.framework.logging.ClientException").info(logStr.toString());
                    // 持久化数据库
                    persistClientException(log);
                } catch (Exception e) {
                    log.debug("ClientException日志记录错误", e);
                }
            }
        }
    }

    /**
     * Reads the fields again from the same JSONObject with getString and passes them to
     * PlatformLog.logClientException. dateTime is parsed again here under the same
     * epoch-millisecond rule as the text line.
     */
    private void persistClientException(JSONObject log) {
        String dataArea = log.getString("dataArea");
        String userId = log.getString("userId");
        String userName = log.getString("userName");
        String clientSessionId = log.getString("clientSessionId");
        Date dateTime = new Date(Long.valueOf(log.getString("dateTime")));
        String stackInfo = log.getString("stackInfo");
        String remark = log.getString("remark");
        PlatformLog.logClientException(ServerStat.getStat().getServerStatId(), dataArea, userId, userName,
                clientSessionId, dateTime, stackInfo, remark);
    }

    /**
     * Builds the text line with an end time that is not in the payload but is derived from
     * startDateTime plus duration, then saves the request. The saved record gets the start and the
     * duration, not the derived end.
     */
    @Override
    public void clientNetworkRequest(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    // 普通日志记录
                    StringBuilder logStr = new StringBuilder();
                    String splitChar = "|";
                    // startDateTime and duration must both be numeric strings. If either is
                    // missing or malformed, the code throws before anything is logged for this
                    // element.
                    Date requestStartDateTime = new Date(Long.parseLong(log.getString("startDateTime")));
                    long duration = Long.valueOf(log.getString("duration"));
                    // 增加结束时间(请求开始时间和耗时的加法)
                    Date requestEndDateTime = new Date(requestStartDateTime.getTime() + duration);
                    // The order of appends is the column order of the line: server stat id,
                    // session, data area, user id and name, request id, start, end, duration, call
                    // details, readyState, httpStatus, statusText, state, remark. The fields from
                    // readyState through state appear only in this line and are not saved.
                    logStr.append(ServerStat.getStat().getServerStatId()).append(splitChar)
                            .append(log.get("clientSessionId")).append(splitChar)
                            .append(log.get("dataArea")).append(splitChar)
                            .append(log.get("userId")).append(splitChar)
                            .append(log.get("userName")).append(splitChar)
                            .append(log.get("requestId")).append(splitChar)
                            .append(DateTimeUtils.formatToMillisecond(requestStartDateTime))
                            .append(splitChar)
                            .append(DateTimeUtils.formatToMillisecond(requestEndDateTime))
                            .append(splitChar)
                            .append(BigDecimal.valueOf(duration)).append(splitChar)
                            .append(log.get("classType")).append(splitChar)
                            .append(log.get("className")).append(splitChar)
                            .append(log.get("methodName")).append(splitChar)
                            .append(log.get("readyState")).append(splitChar)
                            .append(log.get("httpStatus")).append(splitChar)
                            .append(log.get("statusText")).append(splitChar)
                            .append(log.get("state")).append(splitChar)
                            .append(log.get("remark"));
                    Logger.getLogger("dravedor.erp.framework.logging.ClientNetworkRequest").info(logStr.toString());
                    // 持久化数据库
                    persistClientNetworkRequest(log);
                } catch (Exception e) {
                    log.debug("ClientException日志记录错误", e);
                }
            }
        }
    }

    /**
     * Passes requestId to PlatformLog as the request UUID and parses startDateTime and duration
     * again, as the text step did.
     */
    private void persistClientNetworkRequest(JSONObject log) {
        String dataArea = log.getString("dataArea");
        String userId = log.getString("userId");
        String userName = log.getString("userName");
        String clientSessionId = log.getString("clientSessionId");
        String requestUUID = log.getString("requestId");
        Date startDateTime = new Date(Long.valueOf(log.getString("startDateTime")));
        long duration = Long.valueOf(log.getString("duration"));
        String classType = log.getString("classType");
        String className = log.getString("className");
        String methodName = log.getString("methodName");
        String remark = log.getString("remark");
        PlatformLog.logClientNetworkRequest(ServerStat.getStat().getServerStatId(), dataArea, userId, userName,
                clientSessionId, requestUUID, startDateTime, duration, classType, className,
                methodName, remark);
    }

    /**
     * Logs browser navigation timing values as a pipe-joined line, then saves them with each
     * timing converted to BigDecimal.
     */
    @Override
    public void clientPerformanceTiming(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    // 普通日志记录
                    StringBuilder logStr = new StringBuilder();
                    String splitChar = "|";
                    // The timing fields are appended as raw objects, so the text line accepts any
                    // value. Saving below needs each one to be a numeric string.
                    logStr.append(ServerStat.getStat().getServerStatId()).append(splitChar)
                            .append(log.get("formId")).append(splitChar)
                            .append(log.get("startDateTime")).append(splitChar)
                            .append(log.get("clientSessionId")).append(splitChar)
                            .append(log.get("userId")).append(splitChar)
                            .append(log.get("connectStart")).append(splitChar)   // TCP连接到服务器
                            .append(log.get("connectEnd")).append(splitChar)     // TCP连接服务器成功
                            .append(log.get("domComplete")).append(splitChar)    // 页面解析完成(结束)
                            .append(log.get("domInteractive")).append(splitChar) // 页面解析完成(开始)
                            .append(log.get("domContentLoadedEventStart")).append(splitChar)  // 请求完 html DOMContentLoaded 事件 start
                            .append(log.get("domContentLoadedEventEnd")).append(splitChar)    // 请求完 html DOMContentLoaded 事件 end
                            .append(log.get("domainLookupStart")).append(splitChar)  // 查询开始
                            .append(log.get("domainLookupEnd")).append(splitChar)    // 查询完成
                            .append(log.get("navigationStart")).append(splitChar)    // 从服务端请求页面开始
                            .append(log.get("requestStart")).append(splitChar)       // 请求开始
                            .append(log.get("responseStart")).append(splitChar)      // 响应第一个字节
                            .append(log.get("responseEnd")).append(splitChar)    // 响应全部完成
                            .append(log.get("secureConnectionStart")).append(splitChar)    // 安全连接(HTTPS)
                            .append(log.get("staticResources")).append(splitChar);
                    Logger.getLogger("dravedor.erp.framework.logging.PerformanceTiming").info(logStr.toString());
                    // 持久化数据库
                    persistPerformanceTiming(log);
                } catch (Exception e) {
                    log.debug("PerformanceTiming日志记录错误", e);
                }
            }
        }
    }

    /**
     * Every timing field goes through new BigDecimal, so a missing field (a null string) or a
     * non-numeric one throws. By then the element's text line is written, and only the saved row
     * is skipped. startDateTime and staticResources stay strings.
     */
    private void persistPerformanceTiming(JSONObject log) {
        PlatformLog.log_PerformanceTiming(log.getString("formId"), log.getString("startDateTime"),
                log.getString("clientSessionId"), log.getString("userId"),
                new BigDecimal(log.getString("connectStart")),
                new BigDecimal(log.getString("connectEnd")),
                new BigDecimal(log.getString("domComplete")),
                new BigDecimal(log.getString("domInteractive")),
                new BigDecimal(log.getString("domContentLoadedEventStart")),
                new BigDecimal(log.getString("domContentLoadedEventEnd")),
                new BigDecimal(log.getString("domainLookupStart")),
                new BigDecimal(log.getString("domainLookupEnd")),
                new BigDecimal(log.getString("navigationStart")),
                new BigDecimal(log.getString("requestStart")),
                new BigDecimal(log.getString("responseStart")),
                new BigDecimal(log.getString("responseEnd")),
                new BigDecimal(log.getString("secureConnectionStart")),
                log.getString("staticResources")
        );
    }

    /**
     * Logs the three JS heap figures for a form, then saves them as BigDecimal values. The save
     * call puts formId first, while the text line puts clientSessionId first.
     */
    @Override
    public void clientPerformanceMemory(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    // 普通日志记录
                    StringBuilder logStr = new StringBuilder();
                    String splitChar = "|";
                    // A missing key appears as the text null in this line, but the same missing
                    // key makes persistPerformanceMemory throw.
                    logStr.append(ServerStat.getStat().getServerStatId()).append(splitChar)
                            .append(log.get("clientSessionId")).append(splitChar)
                            .append(log.get("userId")).append(splitChar)
                            .append(log.get("formId")).append(splitChar)
                            .append(log.get("startDateTime")).append(splitChar)
                            .append(log.get("jsHeapSizeLimit")).append(splitChar)   // JS内存上限
                            .append(log.get("totalJSHeapSize")).append(splitChar)     // JS实际内存占用
                            .append(log.get("usedJSHeapSize")); // JS内存使用情况
                    Logger.getLogger("dravedor.erp.framework.logging.PerformanceMemory").info(logStr.toString());
                    // 持久化数据库
                    persistPerformanceMemory(log);
                } catch (Exception e) {
                    log.debug("PerformanceMemory日志记录错误", e);
                }
            }
        }
    }

    /**
     * The three heap sizes must be numeric strings. For example, "2048" becomes BigDecimal 2048,
     * while an absent value throws, so nothing is saved for this element.
     */
    private void persistPerformanceMemory(JSONObject log) {
        PlatformLog.log_PerformanceMemory(log.getString("formId"), log.getString("clientSessionId"),
                log.getString("userId"), log.getString("startDateTime"),
                new BigDecimal(log.getString("jsHeapSizeLimit")),
                new BigDecimal(log.getString("totalJSHeapSize")),
                new BigDecimal(log.getString("usedJSHeapSize"))
        );
    }

    /**
     * Same log-then-save flow for per-request resource timings, with url and requestName kept as
     * strings.
     */
    @Override
    public void clientPerformanceXmlHttpRequest(JSONArray array){
        if (array != null && !array.isEmpty()){
            for (int index = 0; index < array.size(); index++) {
                try {
                    JSONObject log = (JSONObject)array.getJSONObject(index);
                    // 普通日志记录
                    StringBuilder logStr = new StringBuilder();
                    String splitChar = "|";
                    // decodedBodySize sits among the timing fields, both in this line and in the
                    // save call.
                    logStr.append(ServerStat.getStat().getServerStatId()).append(splitChar)
                            .append(log.get("formId")).append(splitChar)
                            .append(log.get("clientSessionId")).append(splitChar)
                            .append(log.get("userId")).append(splitChar)
                            .append(log.get("startDateTime")).append(splitChar)
                            .append(log.get("url")).append(splitChar)   // 请求地址
                            .append(log.get("requestName")).append(splitChar)
                            .append(log.get("connectStart")).append(splitChar)   // TCP连接到服务器
                            .append(log.get("connectEnd")).append(splitChar)     // TCP连接服务器成功
                            .append(log.get("domainLookupStart")).append(splitChar)  // 查询开始
                            .append(log.get("domainLookupEnd")).append(splitChar)    // 查询完成
                            .append(log.get("requestStart")).append(splitChar)       // 请求开始
                            .append(log.get("responseStart")).append(splitChar)      // 响应第一个字节
                            .append(log.get("responseEnd")).append(splitChar)    // 响应全部完成
                            .append(log.get("decodedBodySize")).append(splitChar) // 解码后的响应体大小
                            .append(log.get("secureConnectionStart")); // 安全连接(HTTPS)
                    Logger.getLogger("dravedor.erp.framework.logging.PerformanceXmlHttpRequest").info(logStr.toString());
                    // 持久化数据库
                    persistPerformanceXmlHttpRequest(log);
                } catch (Exception e) {
                    log.debug("PerformanceXmlHttpRequest日志记录错误", e);
                }
            }
        }
    }

    /**
     * Nine numeric fields, including decodedBodySize and secureConnectionStart, are parsed with
     * new BigDecimal. Any missing one stops the save for this element after its text line was
     * written.
     */
    private void persistPerformanceXmlHttpRequest(JSONObject log) {
        PlatformLog.log_PerformanceXmlHttpRequest(log.getString("formId"), log.getString("clientSessionId"),
                log.getString("userId"), log.getString("startDateTime"), log.getString("url"),
                log.getString("requestName"),
                new BigDecimal(log.getString("connectStart")),
                new BigDecimal(log.getString("connectEnd")),
                new BigDecimal(log.getString("domainLookupStart")),
                new BigDecimal(log.getString("domainLookupEnd")),
                new BigDecimal(log.getString("requestStart")),
                new BigDecimal(log.getString("responseStart")),
                new BigDecimal(log.getString("responseEnd")),
                new BigDecimal(log.getString("decodedBodySize")),
                new BigDecimal(log.getString("secureConnectionStart"))
        );
    }
}
