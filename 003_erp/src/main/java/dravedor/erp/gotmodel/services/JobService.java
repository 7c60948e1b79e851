package dravedor.erp.gotmodel.services;

import java.util.List;
import java.util.Map;

/**
 * Job服务：列出各图层的Job、取Job的说明、执行Job
 */
public interface JobService
{
	/**
	 * Job的说明(Description、paramType、returnType)
	 */
	public Map<String, Object> jobDeclaration(String jobName);

	/**
	 * 当前图层及其下各图层中可见的Job
	 */
	public List<Map<String, String>> jobs();

	/**
	 * 执行Job
	 * 
	 * @param jobName
	 *            Job名称，如"sys.HelloWorld"
	 * @param argType
	 *            参数类型：String、Map、List，null为无参数
	 * @param argValue
	 *            参数值
	 */
	public Object execute(String jobName, String argType, Object argValue);
}
