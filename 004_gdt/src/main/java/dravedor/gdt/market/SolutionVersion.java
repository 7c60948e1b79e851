/*
 * Lists an app's market versions by solution name, with no filtering.
 */
package dravedor.gdt.market;

/**
 * 应用在应用商店的版本列表
 */
public class SolutionVersion extends MarketVersionDialog {

	public SolutionVersion(String solutionName) {
		super(null, "商店版本：应用 " + solutionName, "app", solutionName);
	}
}
