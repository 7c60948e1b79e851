/*
 * Builds and holds the runtime data sources of one form, sorted into groups keyed by group alias.
 * create loads each data source node of the form definition and links each instance to its join or
 * relation source. It opens one group per root node, then repeatedly pulls every other source into
 * the group of the source it joins until all are placed. Finally it links the groups to each
 * other, has each group build its query table and alias list, and then fix its relation parent.
 * The two lookups scan every group's sources and return the first match or null.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDataSources {
    public DravedorForm form;
    public Map<String, FormDataSourceGroup> groups = new HashMap<>();

    /**
     * Group order comes from a HashMap, so if two sources share an id, which one is returned is
     * not fixed.
     */
    public FormDataSource getDataSourceById(String id) {
        for (FormDataSourceGroup fdsg : groups.values()) {
            for (FormDataSource fds : fdsg.sources) {
                if (fds.id.equals(id)) {
                    return fds;
                }
            }
        }
        return null;
    }

    public FormDataSource getDataSourceByAlias(String alias) {
        for (FormDataSourceGroup fdsg : groups.values()) {
            for (FormDataSource fds : fdsg.sources) {
                if (fds.alias.equals(alias)) {
                    return fds;
                }
            }
        }
        return null;
    }

    /***
     * 创建FormDataSources 支持多根结构
     */
    public static FormDataSources create(String formId) {
        // Returns null, not an empty instance, when the form defines no data sources.
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
        List formDataSourceNodes = form.getFormDataSources();
        if (formDataSourceNodes.isEmpty()) {
            return null;
        }
        Map<String, FormDataSource> formDataSourceInstanceMap = new HashMap<>();
        for (GOT_Form.FormDataSource formDataSourceNode : (List<GOT_Form.FormDataSource>) formDataSourceNodes) {
            String dataSourceName = formDataSourceNode.getName();
            // Each node gets its instance from LayeredGOTEntityManager, is initialised from the
            // node, and is keyed by node name for the linking steps below.
            FormDataSource formDataSourceInstance = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormDataSource(form.getName(), dataSourceName);
            formDataSourceInstance.init(formDataSourceNode);
            formDataSourceInstanceMap.put(dataSourceName, formDataSourceInstance);
        }

        /***
         * 建立数据源父子关系
         */
        for (FormDataSource formDataSource : formDataSourceInstanceMap.values()) {
            // Roots link to their relation source and join nodes to their join source; a name
            // missing from the map leaves joinSource null.
            GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
            if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
                GOT_Form.FormDataSource relationSource = ((GOT_Form.FormDataSourceRoot) formDataSourceNode).getRelationSource();
                if (relationSource != null) {
                    formDataSource.joinSource = formDataSourceInstanceMap.get(relationSource.getName());
                }
            } else if (formDataSourceNode instanceof GOT_Form.FormDataSourceJoin) {
                GOT_Form.FormDataSource joinSource = ((GOT_Form.FormDataSourceJoin) formDataSourceNode).getJoinSource();
                if (joinSource != null) {
                    formDataSource.joinSource = formDataSourceInstanceMap.get(joinSource.getName());
                }
            }
        }

        FormDataSources formDataSources = new FormDataSources();

        /**
         * 找到根
         */
        for (FormDataSource formDataSource : formDataSourceInstanceMap.values()) {
            GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
            // Only root nodes open groups, and the group alias is the root's alias, so two roots
            // with the same alias leave only the later one in groups.
            if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
                FormDataSourceGroup group = new FormDataSourceGroup();
                group.sources.add(formDataSource);
                group.groupAlias = formDataSource.alias;
                group.mainSource = formDataSource;
                group.linkType = formDataSource.joinType;
                group.formDataSources = formDataSources;
                formDataSource.group = group;
                formDataSources.groups.put(group.groupAlias, group);
            }
        }
        //处理成员传递
        boolean flag = true;
        boolean outFlag = true;
        // Repeats full passes, and each pass puts an ungrouped source into its join source's group
        // if that source already has one. For a chain A (root) <- B <- C where C is visited before
        // B, C is placed only in the second pass. The loop ends once a pass finds no source left
        // without a group.
        while (outFlag) {
            flag = true;
            for (FormDataSource formDataSource : formDataSourceInstanceMap.values()) {
                //判断是否找到分组
                if (formDataSource.group == null) {
                    //查看Join的上级是否有组
                    if (formDataSource.joinSource.group != null) {
                        formDataSource.group = formDataSource.joinSource.group;
                        formDataSource.group.sources.add(formDataSource);
                    } else {
                        flag = false;
                    }
                }
            }
            if (flag) {
                outFlag = false;
            }
        }
        for (FormDataSourceGroup group : formDataSources.groups.values()) {
            // A group links to the group of the source its root relates to, or to none.
            if (group.mainSource.joinSource != null) {
                group.linkGroup = group.mainSource.joinSource.group;
            } else {
                group.linkGroup = null;
            }
        }
        //初始化查询表和别名列表
        for (FormDataSourceGroup group : formDataSources.groups.values()) {
            group.initQueryTable();
            group.initAliasList();
        }
        //修复关联父级
        for (FormDataSourceGroup group : formDataSources.groups.values()) {
            group.fixRelationParent();
        }
        return formDataSources;
    }
}
