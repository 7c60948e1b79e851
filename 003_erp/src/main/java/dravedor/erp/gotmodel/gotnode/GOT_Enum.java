/*
 * Enumeration entity holding a label, help text, display length and an ordered list of value/label
 * items, with linear lookups by value or by label.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GOT_Enum extends GOT_Entity{
	/**标题*/
	protected String label;
	
	/**帮助信息*/
	protected String helpText;
	
	/**显示长度*/
	protected int displayLength;
	
	/**包含的枚举项*/
	protected List<GOT_EnumItem> enumItems = new ArrayList<GOT_EnumItem>();

	/**标题*/
	public String getLabel() {
		return label;
	}
	
	/**帮助信息*/
	public String getHelpText() {
		return helpText;
	}
	
	/**显示长度*/
	public int getDisplayLength() {
		return displayLength;
	}
	
	/**获取所有枚举项*/
	@SuppressWarnings("unchecked")
	public List<GOT_EnumItem> getEnumItems() {
		// Returns a wrapper that rejects changes; the items themselves are still the shared
		// instances.
		return Collections.unmodifiableList(enumItems);
	}

	/**通过枚举值获取枚举项*/
	public GOT_EnumItem getEnumItemByValue(int value) {
		// Linear scan in list order; the first item with a matching value wins, and null means no
		// match.
		for(GOT_EnumItem enumItem : this.enumItems){
			if(enumItem.getValue() == value)
				return enumItem;
		}
		return null;
	}
	
	/**通过枚举标签获取枚举项*/
	public GOT_EnumItem getEnumItemByLabel(String label) {
		for(GOT_EnumItem enumItem : this.enumItems){
			// The label comparison is exact and case-sensitive; the first match in list order is
			// returned.
			if(enumItem.getLabel().equals(label))
				return enumItem;
		}
		return null;
	}
	
	/**枚举项*/
	public class GOT_EnumItem extends GOT_Inner{
		/**值*/
		protected int value;
		
		/**标签*/
		protected String label;
		
		/**值*/
		public int getValue() {
			return value;
		}
		
		/**标签*/
		public String getLabel() {
			return label;
		}
	}
	
	@Override
	public EntityType getEntityType(){
		return EntityType.Enum;
	}
}
