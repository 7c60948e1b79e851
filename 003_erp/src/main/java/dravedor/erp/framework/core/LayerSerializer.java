package dravedor.erp.framework.core;

/**
 * 层序列化器
 */
public interface LayerSerializer
{
}
