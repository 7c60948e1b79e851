package dravedor.erp.gotmodel.table;

import java.util.Map;

/**
 * 流水号生成器接口
 */
public interface NumSeqManager {

    /**
     * 获取流水号
     * @param numSeqCode 流水号规则标识
     * @param record 上下文记录
     * @return 新生成的流水号
     */
    String fetchNextNumSeq(String numSeqCode, DravedorRecord record);

    /**
     * 获取流水号
     * @param numSeqCode 流水号规则标识
     * @param context 上下文环境参数
     * @return 新生成的流水号
     */
    String fetchNextNumSeq(String numSeqCode, Map<String, Object> context);

    /**
     * 释放流水号
     * @param numSeqCode 流水号规则标识
     * @param record 上下文记录
     * @param numSeq 要释放的流水号
     */
    void releaseNumSeq(String numSeqCode, DravedorRecord record, String numSeq);

    /**
     * 释放流水号
     * @param numSeqCode 流水号规则标识
     * @param context 上下文环境参数
     * @param numSeq 要释放的流水号
     */
    void releaseNumSeq(String numSeqCode, Map<String, Object> context, String numSeq);

}
