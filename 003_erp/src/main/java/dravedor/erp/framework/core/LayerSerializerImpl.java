package dravedor.erp.framework.core;

/**
 * 层序列化器，由FrameworkManager注册
 */
public class LayerSerializerImpl implements LayerSerializer
{
}
