/*
 * Base composite that lays out a right-aligned label, a red asterisk and a subclass-supplied
 * editing control with FormLayout. Each subclass creates its control in its constructor and then
 * calls layoutControls. That method attaches the control to the right edge, the asterisk just left
 * of the control, and the label between the left edge and the asterisk. setLabelRatio and setWidth
 * re-run the layout. The rightLayoutData and belowLayoutData helpers instead set this composite's
 * own FormData inside a FormLayout parent.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 带标签的编辑器：左边标签（必填时标签后有红色*），右边编辑控件；标签占宽度的labelRatio%。
 * 放在FormLayout的窗口中时，可用rightLayoutData、belowLayoutData相对其他控件摆放。
 */
public abstract class LabeledEditor extends Composite {

	private final Label label;
	private final Label requiredLabel;
	/**
	 * Percentage of the composite width where the control's left edge is attached; it is used only
	 * while width is SWT.DEFAULT.
	 */
	private int labelRatio = 30;
	private int width = SWT.DEFAULT;

	protected LabeledEditor(Composite parent, String labelText) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
		label = new Label(this, SWT.RIGHT);
		label.setText(labelText);
		requiredLabel = new Label(this, SWT.NONE);
		requiredLabel.setText("*");
		requiredLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * 编辑控件，子类在构造时创建后调用layoutControls
	 */
	protected abstract Control getControl();

	/**
	 * 编辑控件是否占满编辑器的高度（多行文本）
	 */
	protected boolean fillHeight() {
		return false;
	}

	/**
	 * Can be called again at any time, since each call builds fresh FormData. For example, with
	 * the default ratio of 30 and a 400-pixel composite at 96 DPI, the control spans 128 to 400
	 * pixels; after setWidth(200) it spans 200 to 400 instead.
	 */
	protected void layoutControls() {
		Control control = getControl();
		FormData controlData = new FormData();
		controlData.top = new FormAttachment(0);
		if (fillHeight()) {
			controlData.bottom = new FormAttachment(100);
		}
		controlData.right = new FormAttachment(100);
		// 指定了宽度时编辑控件取该宽度，标签占其余部分
		controlData.left = width == SWT.DEFAULT ? new FormAttachment(labelRatio, SWTUtils.zoom(8))
				: new FormAttachment(100, -width);
		control.setLayoutData(controlData);

		FormData requiredData = new FormData();
		requiredData.right = new FormAttachment(control, SWTUtils.zoom(-2), SWT.LEFT);
		// Multi-line controls put the asterisk and the label 3 pixels below the top instead of
		// centring them on the tall control.
		requiredData.top = fillHeight() ? new FormAttachment(0, SWTUtils.zoom(3))
				: new FormAttachment(control, 0, SWT.CENTER);
		requiredLabel.setLayoutData(requiredData);

		FormData labelData = new FormData();
		labelData.left = new FormAttachment(0);
		labelData.right = new FormAttachment(requiredLabel, 0, SWT.LEFT);
		labelData.top = fillHeight() ? new FormAttachment(0, SWTUtils.zoom(3))
				: new FormAttachment(control, 0, SWT.CENTER);
		label.setLayoutData(labelData);
		layout();
	}

	/**
	 * 标签所占宽度的百分比
	 */
	public void setLabelRatio(int labelRatio) {
		this.labelRatio = labelRatio;
		layoutControls();
	}

	/**
	 * 编辑控件的宽度
	 */
	public void setWidth(int width) {
		this.width = width;
		layoutControls();
	}

	/**
	 * 是否必填（标签后显示红色*）
	 */
	public void setRequired(boolean required) {
		requiredLabel.setVisible(required);
	}

	/**
	 * 是否可编辑
	 */
	public abstract void setEditable(boolean editable);

	/**
	 * 摆放在control的右边：左边距control offset，顶端与control对齐，右边在窗口宽度的rightPercent%再偏移rightOffset
	 *
	 * @param zoom 边距是否按DPI缩放
	 */
	public void rightLayoutData(Control control, int offset, int rightPercent, int rightOffset, boolean zoom) {
		FormData formData = new FormData();
		formData.left = new FormAttachment(control, zoom(offset, zoom), SWT.RIGHT);
		formData.top = new FormAttachment(control, 0, SWT.TOP);
		formData.right = new FormAttachment(rightPercent, zoom(rightOffset, zoom));
		setLayoutData(formData);
	}

	/**
	 * 摆放在control的下方offset处，左右与control对齐
	 */
	public void belowLayoutData(Control control, int offset, boolean zoom) {
		// A right offset of 0 makes this editor exactly as wide as control.
		belowLayoutData(control, offset, 0, zoom);
	}

	/**
	 * 摆放在control的下方offset处，左边与control对齐，右边在control的右边再偏移rightOffset
	 */
	public void belowLayoutData(Control control, int offset, int rightOffset, boolean zoom) {
		FormData formData = new FormData();
		formData.top = new FormAttachment(control, zoom(offset, zoom), SWT.BOTTOM);
		formData.left = new FormAttachment(control, 0, SWT.LEFT);
		formData.right = new FormAttachment(control, zoom(rightOffset, zoom), SWT.RIGHT);
		setLayoutData(formData);
	}

	/**
	 * Setting zoom to false lets callers pass offsets that are already in pixels.
	 */
	private static int zoom(int size, boolean zoom) {
		return zoom ? SWTUtils.zoom(size) : size;
	}
}
