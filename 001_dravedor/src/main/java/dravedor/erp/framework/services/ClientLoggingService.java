package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;

/**
 * Each method takes a batch of client log records as a JSON array, one record per element, and
 * returns nothing to the caller.
 */
public interface ClientLoggingService {

    /**
     * 客户端Behavior日志记录
     * @param log ClientBehaviorLogs
     */
    public void clientBehavior(JSONArray log);

    /**
     * 客户端ClientException日志记录
     * @param log ClientExceptionLogs
     */
    public void clientException(JSONArray log);

    /**
     * 客户端NetworkRequest日志记录
     * @param log ClientNetworkRequestLogs
     */
    public void clientNetworkRequest(JSONArray log);

    /**
     * 性能PerformanceTiming日志记录
     * @param log PerformanceTimingLogs
     */
    public void clientPerformanceTiming(JSONArray log);

    /**
     * 性能ClientPerformanceMemory日志记录
     * @param log PerformanceMemoryLogs
     */
    public void clientPerformanceMemory(JSONArray log);

    /**
     * 性能XmlHttpRequest日志记录
     * @param log PerformanceXmlHttpRequest
     */
    public void clientPerformanceXmlHttpRequest(JSONArray log);


}
