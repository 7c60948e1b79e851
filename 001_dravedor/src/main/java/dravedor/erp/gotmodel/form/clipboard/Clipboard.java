/*
 * Describes a serializable clipboard dialog as a mutable bean: public fields for its title,
 * prompt, mode, type, size, button labels, group alias and data, plus a list of column
 * definitions. Each setter assigns one field and returns this so calls can be chained. Each
 * addClipboardField overload builds a ClipboardField, appends it to fields in call order and
 * returns it, so the caller can go on to set its numeric display options.
 */
package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 剪贴板
 *
 */
public class Clipboard implements Serializable  {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields list starts empty in both constructors, so addClipboardField can append without a
	 * null check; no argument is validated here.
	 */
	public Clipboard(String id,ClipboardMode mode,ClipboardType type){
		this.id=id;
		this.mode=mode;
		this.type=type;
        this.fields = new ArrayList<ClipboardField>();
	}
	/**
	 * Defaults to input mode and grid type, so new Clipboard("x") is set up like new
	 * Clipboard("x", ClipboardMode.In, ClipboardType.DataGrid).
	 */
	public Clipboard(String id){
		this.id=id;
		this.mode=ClipboardMode.In;
		this.type=ClipboardType.DataGrid;
        this.fields = new ArrayList<ClipboardField>();
	}
	/**
	 * 标识
	 */
	@Deprecated
	public String id;
	
	/**
	 * 标题
	 */
	@Deprecated
	public String title;
	/**
	 * 提示信息
	 */
	@Deprecated
	public String promptInfo;
	/**
	 * 模式,输入或输出
	 */
	@Deprecated
	public ClipboardMode mode;
	/**
	 * 剪贴板类型
	 */
	@Deprecated
	public ClipboardType type;
	/**
	 * 各字段列信息集
	 */
	public List<ClipboardField> fields;
	/**
	 * 剪贴板数据是否包含标题行
	 */
	@Deprecated
	public boolean isDataWithHeader;
	/**
	 * 窗体宽度
	 */
	@Deprecated
	public int width;
	/**
	 * 窗体高度
	 */
	@Deprecated
	public int height;
	/**
	 * 确定按钮标签
	 */
	@Deprecated
	public String okLabel;
	/**
	 * 取消按钮标签
	 */
	@Deprecated
	public String cancelLabel;
	/**
	 * 分组别名, 默认值为null
	 */
	@Deprecated
	public String groupAlias=null;
	/**
	 * 数据
	 */
	@Deprecated
	public Object data;
	/**
	 * 设置标题
	 * @param title 标题
	 */
	public Clipboard setTitle(String title){
		this.title=title;
		return this;
	}
	/**
	 * 设置提示信息
	 * @param promptInfo 提示信息
	 */
	public Clipboard setPromptInfo(String promptInfo){
		this.promptInfo=promptInfo;
		return this;
	}
	/**
	 * 设置剪贴板数据是否包含标题行
	 * @param isDataWithHeader 剪贴板数据是否包含标题行
	 */
	public Clipboard setIsDataWithHeader(boolean isDataWithHeader){
		this.isDataWithHeader=isDataWithHeader;
		return this;
	}
	/**
	 * 设置对话框的宽度
	 * @param width 宽度
	 */
	public Clipboard setWidth(int width){
		this.width=width;
		return this;
	}
	/**
	 * 设置高度
	 * @param height 高度
	 */
	public Clipboard setHeight(int height){
		this.height=height;
		return this;
	}
	/**
	 * 设置确定按钮标签
	 * @param okLabel 确定按钮标签
	 */
	public Clipboard setOKLabel(String okLabel){
		this.okLabel=okLabel;
		return this;
	}
	/**
	 * 设置取消按钮标签
	 * @param cancelLabel 取消按钮标签
	 */
	public Clipboard setCancelLabel(String cancelLabel){
		this.cancelLabel=cancelLabel;
		return this;
	}
	/**
	 * 设置剪贴板数据
	 * @param data 剪贴板数据
	 */
	public Clipboard setData(Object data){
		this.data=data;
		return this;
	}
	/**
	 * 设置分组别名
	 * @param groupAlias 分组别名
	 */
	public Clipboard setGroupAlias(String groupAlias){
		this.groupAlias=groupAlias;
		return this;
	}
	/**
	 * 添加剪贴板字段
	 * @param dataField 实体属性名
	 * @param label 中文字段
	 * @param fieldType 属性类型
	 */
	public ClipboardField addClipboardField(String dataField,String label, ClipboardFieldType fieldType){
		// Duplicates are not checked, so adding the same dataField twice gives two columns.
		ClipboardField field = new ClipboardField();
		field.dataField=dataField;
		field.fieldType=fieldType;
		field.label=label;
		this.fields.add(field);
		return field;
	}

	/**
	 * Same as the three-argument overload, with the type fixed to TypeString.
	 */
	public ClipboardField addClipboardField(String dataField,String label){
		ClipboardField field = new ClipboardField();
		field.dataField=dataField;
		field.fieldType=ClipboardFieldType.TypeString;
		field.label=label;
		this.fields.add(field);
		return field;
	}
	/**
	 * The property name doubles as the label, so addClipboardField("qty") yields dataField "qty",
	 * label "qty" and type TypeString.
	 */
	public ClipboardField addClipboardField(String dataField){
		ClipboardField field = new ClipboardField();
		field.dataField=dataField;
		field.fieldType=ClipboardFieldType.TypeString;
		field.label=dataField;
		this.fields.add(field);
		return field;
	}
}
