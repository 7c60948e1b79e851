package dravedor.erp.framework.core;

/**
 * 层源码打包器，由FrameworkManager注册
 */
public class LayerSourcePackerImpl implements LayerSourcePacker
{
}
