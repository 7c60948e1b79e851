package dravedor.erp.framework.core;

/**
 * 层校验器，由FrameworkManager注册
 */
public class LayerValidatorImpl implements LayerValidator
{
}
