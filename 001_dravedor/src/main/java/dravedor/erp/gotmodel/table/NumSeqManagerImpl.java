/*
 * Hands out sequence numbers from memory, per numSeqCode, and puts released numbers back into use.
 * Each public overload ignores its record or context and delegates to two synchronized private
 * methods that share both maps.
 */
package dravedor.erp.gotmodel.table;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * 基于内存的流水号实现方案，按账套登记：每个流水号规则从1开始递增，
 * 释放的流水号由该规则下一次取号时优先（从小到大）重用。
 */
public class NumSeqManagerImpl implements NumSeqManager {
    /**各流水号规则下一个待分配的流水号*/
    private Map<String, Long> nextNumSeqs = new HashMap<String, Long>();
    /**各流水号规则已释放、待重用的流水号*/
    private Map<String, TreeSet<Long>> releasedNumSeqs = new HashMap<String, TreeSet<Long>>();

    @Override
    public String fetchNextNumSeq(String numSeqCode, DravedorRecord record) {
        return fetchNextNumSeq(numSeqCode);
    }

    @Override
    public String fetchNextNumSeq(String numSeqCode, Map<String, Object> context) {
        return fetchNextNumSeq(numSeqCode);
    }

    @Override
    public void releaseNumSeq(String numSeqCode, DravedorRecord record, String numSeq) {
        releaseNumSeq(numSeqCode, numSeq);
    }

    @Override
    public void releaseNumSeq(String numSeqCode, Map<String, Object> context, String numSeq) {
        releaseNumSeq(numSeqCode, numSeq);
    }

    private synchronized String fetchNextNumSeq(String numSeqCode) {
        TreeSet<Long> released = releasedNumSeqs.get(numSeqCode);
        // The smallest released number is reused first. For example, after issuing 1, 2 and 3 and
        // releasing 2, the next fetch returns "2" and the one after it returns "4".
        if (released != null && !released.isEmpty()) {
            return String.valueOf(released.pollFirst());
        }
        Long next = nextNumSeqs.get(numSeqCode);
        if (next == null) {
            next = 1L;
        }
        // The counter advances only when no released number is waiting.
        nextNumSeqs.put(numSeqCode, next + 1);
        return String.valueOf(next);
    }

    private synchronized void releaseNumSeq(String numSeqCode, String numSeq) {
        TreeSet<Long> released = releasedNumSeqs.get(numSeqCode);
        if (released == null) {
            released = new TreeSet<Long>();
            releasedNumSeqs.put(numSeqCode, released);
        }
        // numSeq must parse as a long or Long.valueOf throws NumberFormatException. Releasing the
        // same number twice stores it once.
        released.add(Long.valueOf(numSeq));
    }
}
