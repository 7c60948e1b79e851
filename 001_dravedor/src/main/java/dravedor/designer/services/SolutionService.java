package dravedor.designer.services;

/**
 * Each create method has a matching pack method, and packing takes separate source and target
 * names.
 */
public interface SolutionService {
	/**
	 * 创建一个解决方案
	 * 
	 * @param oldSolutionName
	 * @param newSolutionName
	 */
	public void createSolution(String oldSolutionName, String newSolutionName);

	/**
	 * 打包解决方案
	 * 
	 * @param fromSolutionName
	 * @param toSolutionName
	 */
	public void packSolution(String fromSolutionName, String toSolutionName);

	/**
	 * 创建一个解决方案扩展
	 * 
	 * @param oldSolutionName
	 */
	public void createSolutionExtension(String oldSolutionName);

	/**
	 * 打包解决方案扩展
	 * 
	 * @param fromSolutionName
	 * @param toSolutionName
	 */
	public void packSolutionExtension(String fromSolutionName, String toSolutionName);

}
