package dravedor.erp.gotmodel.report;

import dravedor.erp.gotmodel.form.remote.CommandResult;

import java.util.List;
import java.util.Map;

/**
 * Print tasks are keyed by the id that registerPrintTask returns. preparePrint and finishPrint
 * take that id.
 */
public interface ReportManager {
	
	/**
	 * 根据功能画面获取关联报表列表
	 * @param solutionName 解决方案名称
	 * @param formName 功能画面名称
	 * @param entityId 记录id
	 * @return
	 */
	public List<Map<String, String>> getReportsByForm(String solutionName, String formName, String entityId);
	
	/**
	 * 注册打印任务
	 * @param printPreview 是否允许预览
	 * @param printData 打印数据
	 * @return 打印任务id
	 */
	public String registerPrintTask(boolean printPreview, Map<String, Map<String, Map<String, Object>>> printData);
	/**
	 * 准备打印
	 * @param taskId 打印任务id
	 * @param printType 打印类型
	 * @return
	 */
	public CommandResult preparePrint(String taskId, String printType);
	/**
	 * 加载主表、连接表数据
	 * @param datasourceName
	 * @param solutionName
	 * @param formName
	 * @param entityId
	 * @return
	 */
	public List<Map<String, Object>> loadDataSourceData(String datasourceName, String solutionName, String formName, String entityId);
	/**
	 * 结束打印
	 * @param taskId
	 */
	public void finishPrint(String taskId);
	
}
