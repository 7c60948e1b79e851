package dravedor.erp.framework.core;

/**
 * 层校验器
 */
public interface LayerValidator
{
}
