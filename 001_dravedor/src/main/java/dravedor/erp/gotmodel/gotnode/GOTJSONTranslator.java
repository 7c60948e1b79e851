/*
 * Contract for rendering the GOT model as JSON strings for the client: the whole model at once,
 * one entity per overload, or one solution's main menu.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 将GOT模型实体转换为客户端使用的JSON
 */
public interface GOTJSONTranslator {

	/**
	 * 整个模型：DataDictionary(Enums、DataTypes、Tables)、MenuItems、Menus、MainMenu
	 */
	public String translator();

	public String translator(GOT_Enum entity);

	public String translator(GOT_DataType entity);

	public String translator(GOT_Table entity);

	public String translator(GOT_Form entity);

	public String translator(GOT_MenuItem entity);

	public String translator(GOT_Menu entity);

	/**
	 * 某个解决方案的主菜单
	 */
	public String translatorSolutionMainMenu(String solutionName);

}
