/*
 * Menu item entity that opens a source, such as a form, named by source_refid. Its label falls
 * back to the form title or the item name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

public class GOT_MenuItem extends GOT_Entity {
	/**标题*/
	protected String label;
	
	/**帮助信息*/
	protected String helpText;
	
	/**范围类型*/
	protected GOT_Property_MenuItemSource sourceType;
	
	/**源数据关联字段（类型参考字段 SourceType 属性）*/
	protected String source_refid;
	
	/**Url参数*/
	protected String url;
	
	/**弹出显示方式*/
	protected boolean popup;

	/**标题*/
	public String getLabel() {
		//标题（默认为 Name）
		if(StringUtils.isNotBlank(this.label))
			return this.label;
		//如果源数据类型为窗体，则取窗体的标题
		if(this.sourceType == GOT_Property_MenuItemSource.Form){
			// Reached only when the label is blank and sourceType is Form. Example: source_refid X
			// with no such form throws an ERPException naming this item and X, rather than falling
			// back to the name.
			GOT_Form form = this.getRefForm();
			if(form == null)throw new ERPException(ERPExceptionType.ERROR, String.format("MenuItem【%s】关联的Form【%s】未找到", this.getName(), this.source_refid));
			return form.getFormTitle();
		}
		//缺省返回Name
		return getName();
	}
	/**窗体（仅在sourceType为Form时有效）*/
	public GOT_Form getRefForm(){
		// Any other source type yields null without a lookup.
		if(this.sourceType != GOT_Property_MenuItemSource.Form)return null;
		return ObjectContainer.getInstance(GOTManager.class).getForm(this.source_refid);
	}
	/**获取实体类型*/
	@Override
	public EntityType getEntityType(){
		return EntityType.MenuItem;
	}
}
