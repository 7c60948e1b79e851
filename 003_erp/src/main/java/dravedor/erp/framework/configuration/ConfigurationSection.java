/*
 * Holds one named node of a configuration tree: string properties plus child sections grouped by
 * name, where several children may share a name. The mode decides whether the public setters work;
 * in ReadOnly they throw, while the package-private Internal methods and constructor skip that
 * check so code in this package can fill a section. Single reads and writes are synchronized, but
 * the whole-map getters hand out the live maps.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置信息模块。
 */
public class ConfigurationSection implements ConfigurationContainer {
    
    /** 模块名 */
    private String sectionName;
    
    /** 配置模式 */
    private ConfigurationMode configurationMode;
    
    /** 配置信息项 */
    private Map<String, String> configurationItems;
    
    /** 配置信息子模块 */
    private Map<String, List<ConfigurationSection>> configurationSections;
    
    /**
     * Defaults to ReadOnly, so setProperty and addConfigurationSection on such a section always
     * throw.
     */
    public ConfigurationSection(String sectionName) {
        this(sectionName, ConfigurationMode.ReadOnly);
    }
    
    /**
     * 构造函数。
     * @param sectionName 配置模块名
     * @param configurationMode 配置模式
     */
    public ConfigurationSection(String sectionName,  ConfigurationMode configurationMode) {
        this.sectionName = sectionName;
        this.configurationMode = configurationMode;
        this.configurationItems = new HashMap<String, String>();
        this.configurationSections = new HashMap<String, List<ConfigurationSection>>();
    }
    
    /**
     * Uses the given maps as they are, without copying, and is always ReadOnly; later changes made
     * through those maps show in the section.
     */
    ConfigurationSection(String sectionName, Map<String, String> configurationItems,
            Map<String, List<ConfigurationSection>> configurationSections) {
        
        this.sectionName = sectionName;
        this.configurationMode = ConfigurationMode.ReadOnly;
        this.configurationItems = configurationItems;
        this.configurationSections = configurationSections;
    }

    public String getName() {
        return sectionName;
    }

    /**
     * Returns the internal map itself, so callers can read and change it without the section's
     * lock or mode check.
     */
    public Map<String, String> getProperties() {
        return configurationItems;
    }
    
    public Map<String, List<ConfigurationSection>> getSections() {
        return configurationSections;
    }

    @Override
    public synchronized String getProperty(String propertyName) {
        return configurationItems.get(propertyName);
    }
    
    synchronized void setPropertyInternal(String propertyName, String propertyValue) {
        configurationItems.put(propertyName, propertyValue);
    }
    
    public synchronized void setProperty(String propertyName, String propertyValue) {
        // Only ReadOnly blocks writes; any other mode lets the put through.
        if (configurationMode == ConfigurationMode.ReadOnly) {
            throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许设置属性值！");
        }
        configurationItems.put(propertyName, propertyValue);
    }
    
    public synchronized ConfigurationSection getSection(String sectionName) {
        List<ConfigurationSection> sections = configurationSections.get(sectionName);
        // For a repeated child name the first one added is returned; an absent name or empty list
        // gives null.
        if (sections == null || sections.size() == 0) {
            return null;
        } else {
            return sections.get(0);
        }
    }
    
    public synchronized List<ConfigurationSection> getSections(String sectionName) {
        List<ConfigurationSection> sections = configurationSections.get(sectionName);
        // Never null: an absent name gives an immutable empty list, a present one the live
        // internal list.
        return (sections == null ? Collections.<ConfigurationSection> emptyList() : sections);
    }

    public synchronized void addConfigurationSection(ConfigurationSection configurationSection) {
        if (configurationMode == ConfigurationMode.ReadOnly) {
            throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许添加嵌套的配置节！");
        }
        
        this.addConfigurationSectionInternal(configurationSection);
    }
    
    synchronized void addConfigurationSectionInternal(ConfigurationSection configurationSection) {
        // Children are keyed by their own name; the first child with a name creates its list and
        // later ones with that name are appended in order, duplicates included.
        List<ConfigurationSection> sections = configurationSections.get(configurationSection.getName());
        if (sections == null) {
            sections = new ArrayList<ConfigurationSection>();
            configurationSections.put(configurationSection.getName(), sections);
        }
        
        sections.add(configurationSection);
    }

}
