package dravedor.erp.gotmodel.table;

/**
 * 为尚未保存的记录（新建记录、临时表记录）分配RECID，按账套登记
 **/
public interface RecIdManagerForTmp {

    /**获取下一个可用的record id*/
    long getNextRecId();
}
