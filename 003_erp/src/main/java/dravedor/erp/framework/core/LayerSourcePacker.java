package dravedor.erp.framework.core;

/**
 * 层源码打包器
 */
public interface LayerSourcePacker
{
}
