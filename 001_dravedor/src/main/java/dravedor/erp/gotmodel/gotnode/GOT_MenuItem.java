/*
 * Describes a menu entry whose target is either a form, looked up by source_refid through
 * GOTManager, or another source kind. Its label is derived from that target when no label is set.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

public class GOT_MenuItem extends GOT_Entity {

	protected String label;
	protected String helpText;
	protected GOT_Property_MenuItemSource sourceType;
	protected String source_refid;
	protected String url;
	protected boolean popup;

	/**
	 * A non-blank label wins. A Form source uses the form title and throws ERPException if the
	 * form id is not found. Any other source falls back to the name.
	 */
	@Override
	public String getLabel() {
		if(StringUtils.isNotBlank(this.label)) {
			return this.label;
		}

		if(this.sourceType == GOT_Property_MenuItemSource.Form) {
			GOT_Form form = this.getRefForm();
			if(form == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("MenuItem【%s】关联的Form【%s】未找到", this.getName(), this.source_refid));
			}
			return form.getFormTitle();
		}

		// 其他类型先都返回名称
		return this.getName();
	}

	public GOT_Property_MenuItemSource getSourceType() {
		return sourceType;
	}

	/**
	 * Returns null for non-Form sources, so getLabel reaches the lookup only when the type is
	 * Form.
	 */
	public GOT_Form getRefForm() {
		if(this.sourceType != GOT_Property_MenuItemSource.Form) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getForm(this.source_refid);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}
}
