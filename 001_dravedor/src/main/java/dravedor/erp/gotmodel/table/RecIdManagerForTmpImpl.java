/*
 * Hands out record ids from an in-memory counter starting at 100000000, synchronized so concurrent
 * callers get distinct values.
 */
package dravedor.erp.gotmodel.table;

/**
 * 基于内存的分配RECID的实现方案
 **/
public class RecIdManagerForTmpImpl implements RecIdManagerForTmp {
    /**下一个待分配的RECID*/
    private Long nextRecId = 100000000L;

    /**获取下一个可用的record id*/
    @Override
    public synchronized long getNextRecId(){
        long result = nextRecId;
        nextRecId++;
        return result;
    }


}
