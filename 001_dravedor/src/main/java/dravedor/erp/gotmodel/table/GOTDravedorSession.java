/*
 * Tracks which classes and records are in update mode, keyed to the transaction nesting (TTS)
 * level at which that mode was entered. The enable and mark methods need an open transaction and
 * store the current level; the is- methods return true when the stored level is at or below the
 * current one. Committing a nested level parks its entries at Integer.MAX_VALUE so they read as
 * inactive. Both maps are cleared when the outermost transaction starts or ends.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Transaction;

public class GOTDravedorSession extends DravedorSession{

    /**被设置updateMode的类及其事务层次*/
    private Map<Class<?>,Integer> classUpdateLevels;
    /**被设置updateMode的记录及其事务层次*/
    private Map<DravedorRecord,Integer> recordUpdateLevels = Collections.synchronizedMap(new HashMap<DravedorRecord,Integer>());

    public GOTDravedorSession(){
        super();
        classUpdateLevels = Collections.synchronizedMap(new HashMap<Class<?>,Integer>());
    }

    /*
     * 将该类在当前事务层次标记为更新模式
     * */
    void enableUpdateMode(Class<?> cls){
        // Entries are keyed by the resolved layer class, so every class resolving to the same
        // layer class shares one entry.
        Class layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(cls.getName());
        if(!existsTransaction()){
            throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能为对象开启更新模式，即xx.selectForUpdate(true)!");
        }
        // A MAX_VALUE entry was released by an inner commit and is overwritten with the current
        // level, just like a missing entry. A live entry from an outer level is kept, since it
        // already covers this level.
        if(classUpdateLevels.containsKey(layeredClass) && classUpdateLevels.get(layeredClass) != Integer.MAX_VALUE){
            if( classUpdateLevels.get(layeredClass) > getTTSLevel()){
                throw new ERPException(ERPExceptionType.WARN, "之前注册该类型的事务层次比当前层次更深，这种场景应不存在");
            }
        }
        else{	// 没有记录或者要把当前层的无限改为当前层
            classUpdateLevels.put(layeredClass, new Integer(getTTSLevel()));
        }

    }

    /*
     * 若该类在当前事务层次被标记为更新模式，则取消该标记
     * */
    void enableReadOnlyMode(Class<?> cls){
        Class layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(cls.getName());
        if(!existsTransaction()){
            throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能为对象手动开启只读模式，即xx.selectForUpdate(false)!");
        }
        // Only an entry stored at exactly this level is removed; one inherited from an outer level
        // stays in force.
        if(classUpdateLevels.containsKey(layeredClass) && classUpdateLevels.get(layeredClass) == getTTSLevel()){
            // level一致才是本层进入更新模式的标记，予以清除
            classUpdateLevels.remove(layeredClass);
        }
    }

    // 该类在当前或更外层事务层次是否处于更新模式
    boolean isUpdateMode(Class<?> cls){
        // 不在classUpdateLevels里判定为readOnly
        // 在Map中并且其等级小于等于当前层次认定为writing
        Class layeredClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(cls.getName());
        if(classUpdateLevels.containsKey(layeredClass)){
            int startLevel = classUpdateLevels.get(layeredClass).intValue();
            // Example: marked at level 1 and queried at level 2 gives 1 <= 2, so true. A released
            // MAX_VALUE entry never passes this test.
            if( startLevel <= getTTSLevel() ){
                return true;
            }
        }
        return false;
    }

    /*
     * 将记录标记为在当前事务层次以更新模式读取
     * */
    void markRecordForUpdate(DravedorRecord record){
        if(!existsTransaction()){
            throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能以更新模式读取记录!");
        }
        // A live entry from a deeper level than the current one is lowered to the current level.
        if(recordUpdateLevels.containsKey(record) && recordUpdateLevels.get(record) != Integer.MAX_VALUE){
            if(recordUpdateLevels.get(record) > getTTSLevel()){
                recordUpdateLevels.put(record, new Integer(getTTSLevel()));
            }
        }
        else{
            recordUpdateLevels.put(record, new Integer(getTTSLevel()));
        }
    }

    // 记录在当前或更外层事务层次是否以更新模式读取
    boolean isRecordForUpdate(DravedorRecord record){

        if(recordUpdateLevels.containsKey(record)){
            int startLevel = recordUpdateLevels.get(record).intValue();
            if( startLevel <= getTTSLevel() ){
                return true;
            }
        }

        return false;
    }

    @Override
    protected synchronized Transaction beginTransaction(){
        Transaction t = super.beginTransaction();
        // Level 1 with a transaction means the session has just entered its first transaction, so
        // leftovers from earlier ones are dropped.
        if( getTTSLevel() == 1 && getTransaction() != null){	// 即刚从事务外进入事务内，刚刚从无事务变为有事务
            recordUpdateLevels.clear();
            classUpdateLevels.clear();
        }
        return t;
    }

    @Override
    protected synchronized Transaction commitTransaction(){
        Transaction t = super.commitTransaction();
        // After the super commit the level has dropped by one, so the committed level is the
        // current level plus one. For example, committing from 3 leaves level 2 and releases the
        // entries stored at 3.
        int level = getTTSLevel()+1;
        releaseRecordLevel(level);
        releaseClassLevel(level);
        if( getTTSLevel() == 0 && getTransaction() == null){	// 事务结束，给记录加的写锁也就没用了
            recordUpdateLevels.clear();
            classUpdateLevels.clear();
        }
        return t;
    }

    @Override
    protected synchronized void rollbackTransaction(){
        super.rollbackTransaction();
        // A nested rollback keeps the entries; they are cleared only once no transaction remains.
        if(!existsTransaction()){
            recordUpdateLevels.clear();
            classUpdateLevels.clear();
        }
    }

    private void releaseClassLevel(int ttsLevel){
        for(Class cls :classUpdateLevels.keySet()){
            if(classUpdateLevels.get(cls) == ttsLevel){
                classUpdateLevels.put(cls, new Integer(Integer.MAX_VALUE));
            }
        }
    }

    private void releaseRecordLevel(int ttsLevel){
        for(DravedorRecord record:recordUpdateLevels.keySet()){
            if(recordUpdateLevels.get(record) == ttsLevel){
                recordUpdateLevels.put(record, new Integer(Integer.MAX_VALUE));
            }
        }
    }


}
