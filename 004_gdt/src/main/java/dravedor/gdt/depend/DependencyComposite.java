/*
 * Shared SWT panel for the pack dialogs: a description box that starts with a template, and a
 * five-column dependency table. Subclasses choose the definition file and call loadDependencies,
 * which parses its dependencies element into typed Dependency objects and keeps each one as its
 * row's data. getDependencies builds new Dependency objects from that data and the current version
 * cells. So, when the panel is editable, edits show up in the result while the loaded objects stay
 * unchanged.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 打包时的版本说明与依赖关系：依赖读自定义文件（Layer.xml、Application.xml、ApplicationPlugin.xml）的dependencies，
 * 可编辑时主版本、次版本、修订号可在表格中修改。依赖为空时由打包程序补上默认依赖。
 */
public abstract class DependencyComposite extends Composite {

	/** 版本说明的模板，未修改时不允许打包 */
	private static final String DESCRIPTION_TEMPLATE = "【新增】\r\n1、新增xxxx；\r\n2、新增xxxx；\r\n\r\n【调整】\r\n1、调整xxx;\r\n2、调整xxx;\r\n\r\n【删除】\r\n1、删除xxx;\r\n2、删除xxx;";

	private final Text descriptionText;
	private final Table dependencyTable;

	protected DependencyComposite(Composite parent, int style, boolean editable) {
		super(parent, style);
		setLayout(new GridLayout(1, false));

		Group descriptionGroup = new Group(this, SWT.NONE);
		descriptionGroup.setText("版本说明");
		descriptionGroup.setLayout(new FillLayout());
		// Both groups take extra vertical space; heights of 110 and 80, scaled by SWTUtils.zoom,
		// give their preferred sizes.
		GridData descriptionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		descriptionData.heightHint = SWTUtils.zoom(110);
		descriptionGroup.setLayoutData(descriptionData);
		descriptionText = new Text(descriptionGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// getDescription returns the text as it stands, so an untouched template comes back word
		// for word.
		descriptionText.setText(DESCRIPTION_TEMPLATE);

		Group dependencyGroup = new Group(this, SWT.NONE);
		dependencyGroup.setText("依赖关系");
		dependencyGroup.setLayout(new FillLayout());
		GridData dependencyData = new GridData(SWT.FILL, SWT.FILL, true, true);
		dependencyData.heightHint = SWTUtils.zoom(80);
		dependencyGroup.setLayoutData(dependencyData);
		dependencyTable = new Table(dependencyGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		dependencyTable.setHeaderVisible(true);
		dependencyTable.setLinesVisible(true);
		String[] columns = { "类型", "名称", "主版本", "次版本", "修订号" };
		// These are base widths that SWTUtils.zoom scales. The column order fixes indexes 2, 3 and
		// 4, which the cell editors and getDependencies rely on.
		int[] widths = { 60, 150, 60, 60, 60 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(dependencyTable, SWT.NONE);
			column.setText(columns[i]);
			column.setWidth(SWTUtils.zoom(widths[i]));
		}
		// Only the three version columns become editable. Type and name stay read-only because
		// getDependencies takes a row's identity from its data, not from its cells.
		if (editable) {
			SWTUtils.editorTableCell(dependencyTable, 2);
			SWTUtils.editorTableCell(dependencyTable, 3);
			SWTUtils.editorTableCell(dependencyTable, 4);
		}
	}

	/**
	 * 版本说明
	 */
	public String getDescription() {
		return descriptionText.getText();
	}

	/**
	 * 读入定义文件中的依赖，替换表格中原有的依赖
	 */
	protected void loadDependencies(File definitionFile) {
		// Rows are cleared first, so a second call replaces the earlier dependencies instead of
		// adding to them.
		dependencyTable.removeAll();
		Element dependenciesEle = FileUtils.readFileToDocument(definitionFile).getRootElement().element("dependencies");
		if (dependenciesEle == null) {
			return;
		}
		List<Element> elements = dependenciesEle.elements();
		for (Element element : elements) {
			// A missing version child gives null, which addDependency shows as an empty cell.
			String major = element.elementText("majorVersion");
			String minor = element.elementText("minorVersion");
			String patch = element.elementText("patchVersion");
			// A child element with any other name is skipped without a row.
			switch (element.getName()) {
			case "frameworkDependency":
				addDependency(new FrameworkDependency(major, minor, patch), "框架", "framework");
				break;
			case "layerDependency":
				String layer = element.elementText("layer");
				addDependency(new LayerDependency(layer, element.elementText("nameSpace"), major, minor, patch), "层", layer);
				break;
			case "solutionDependency":
				String solutionName = element.elementText("solutionName");
				addDependency(new SolutionDependency(solutionName, major, minor, patch), "应用", solutionName);
				break;
			case "solutionPluginDependency":
				String pluginSolutionName = element.elementText("solutionName");
				String solutionPluginName = element.elementText("solutionPluginName");
				addDependency(new SolutionPluginDependency(pluginSolutionName, solutionPluginName, major, minor, patch),
						"插件", pluginSolutionName + "/" + solutionPluginName);
				break;
			}
		}
	}

	private void addDependency(Dependency dependency, String type, String name) {
		TableItem item = new TableItem(dependencyTable, SWT.NONE);
		// The Dependency is kept as row data so that getDependencies can recover its type and
		// identifying names.
		item.setData(dependency);
		item.setText(new String[] { type, name, StringUtils.defaultString(dependency.getMajorVersion()),
				StringUtils.defaultString(dependency.getMinorVersion()),
				StringUtils.defaultString(dependency.getPatchVersion()) });
	}

	/**
	 * 表格中的依赖（含修改后的版本号，空的版本号为null）
	 */
	public List<Dependency> getDependencies() {
		List<Dependency> dependencies = new ArrayList<>();
		for (TableItem item : dependencyTable.getItems()) {
			Dependency dependency = (Dependency) item.getData();
			// A blank or whitespace-only cell becomes null; for example "  " gives null and " 2 "
			// gives "2".
			String major = StringUtils.trimToNull(item.getText(2));
			String minor = StringUtils.trimToNull(item.getText(3));
			String patch = StringUtils.trimToNull(item.getText(4));
			// A row whose data matches none of the four types is left out of the list.
			if (dependency instanceof FrameworkDependency) {
				dependencies.add(new FrameworkDependency(major, minor, patch));
			} else if (dependency instanceof LayerDependency) {
				LayerDependency layerDependency = (LayerDependency) dependency;
				dependencies.add(new LayerDependency(layerDependency.getLayer(), layerDependency.getNameSpace(), major,
						minor, patch));
			} else if (dependency instanceof SolutionDependency) {
				dependencies.add(new SolutionDependency(((SolutionDependency) dependency).getSolutionName(), major,
						minor, patch));
			} else if (dependency instanceof SolutionPluginDependency) {
				SolutionPluginDependency pluginDependency = (SolutionPluginDependency) dependency;
				dependencies.add(new SolutionPluginDependency(pluginDependency.getSolutionName(),
						pluginDependency.getSolutionPluginName(), major, minor, patch));
			}
		}
		return dependencies;
	}
}
