/*
 * Describes one data area: its name, a label read once from its configuration file at
 * construction, a management status that starts Active and a running status that starts
 * Uninitialized. The three URL fields are set by DataAreaListenerForBasicConfigImpl with
 * "{baseURL}" templates.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 账套：名称、配置文件（config/dataArea/dataArea.<name>.xml）中的标签，以及管理和运行状态。
 */
public class DataArea {

	private String name;

	private String label;

	private DataAreaMgtStatus mgtStatus = DataAreaMgtStatus.Active;

	private DataAreaRunningStatus runningStatus = DataAreaRunningStatus.Uninitialized;

	private String serviceURL;

	private String messageURL;

	private String resourceURL;

	public DataArea(String name, File configFile) {
		this.name = name;
		// The label comes from property dravedor.framework.data.data_area_label in section
		// general-configuration. It is read only here, so later edits to the file don't change it
		// on this object.
		this.label = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile)
				.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_label");
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public DataAreaMgtStatus getMgtStatus() {
		return mgtStatus;
	}

	public void setMgtStatus(DataAreaMgtStatus mgtStatus) {
		this.mgtStatus = mgtStatus;
	}

	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(DataAreaRunningStatus runningStatus) {
		this.runningStatus = runningStatus;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}

	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}
}
