package dravedor.designer.compare.result;

/**
 * 两个GOT实体的比较结果
 */
public class EntityResult {
}
