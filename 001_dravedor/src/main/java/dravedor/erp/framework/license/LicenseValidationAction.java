package dravedor.erp.framework.license;

/**
 * 
 * License验证动作，根据不同的License类型，需要做的验证动作也不相同。
 * 因此本模块提供定义。
 * 
 */
public interface LicenseValidationAction {
	/**
	 * <p>
	 * 对指定的License进行验证并执行指定的动作。通常调用此接口，将不返回任何结果，因此
	 * 如果验证失败，则应该在此函数中执行相应的动作。
	 * </p>
	 * 
	 * @param license
	 *            待验证的{@link DravedorLicense}实例。
	 */
	void validate(DravedorLicense license);
}
