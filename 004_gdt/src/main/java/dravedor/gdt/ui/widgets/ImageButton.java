/*
 * Draws one of three images centred on a double-buffered canvas and turns a left-button release
 * inside it into a Selection event. Mouse enter and exit toggle the hover flag and redraw. On each
 * paint, getImage picks the disabled, hover or normal image. The disabled image is built lazily
 * from the normal image and is the only image this widget disposes; the other two belong to the
 * caller.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * 图片按钮：平时显示normal图片，鼠标悬停时显示hover图片，禁用时显示灰色图片；左键单击发出选择事件
 */
public class ImageButton extends Canvas {

	private final Image normalImage;
	private final Image hoverImage;
	private Image disabledImage;
	private boolean hover;

	public ImageButton(Composite parent, Image normalImage, Image hoverImage) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.normalImage = normalImage;
		this.hoverImage = hoverImage;
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addPaintListener(e -> {
			Image image = getImage();
			Rectangle bounds = image.getBounds();
			Point size = getSize();
			// Centres the image; when the image is larger than the canvas the offset is negative,
			// so a 20-pixel image in a 16-pixel canvas is drawn at -2.
			e.gc.drawImage(image, (size.x - bounds.width) / 2, (size.y - bounds.height) / 2);
		});
		addListener(SWT.MouseEnter, e -> {
			hover = true;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			hover = false;
			redraw();
		});
		addListener(SWT.MouseUp, e -> {
			// Checking the client area lets the user cancel a click by dragging off the button
			// before releasing it.
			if (e.button == 1 && isEnabled() && getClientArea().contains(e.x, e.y)) {
				notifyListeners(SWT.Selection, new Event());
			}
		});
		addListener(SWT.Dispose, e -> {
			if (disabledImage != null) {
				disabledImage.dispose();
			}
		});
	}

	private Image getImage() {
		if (!isEnabled()) {
			if (disabledImage == null) {
				disabledImage = new Image(getDisplay(), normalImage, SWT.IMAGE_DISABLE);
			}
			return disabledImage;
		}
		return hover ? hoverImage : normalImage;
	}

	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Clears hover so that a state change does not keep showing the hover image until the
		// mouse enters again.
		hover = false;
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Rectangle bounds = normalImage.getBounds();
		// The preferred size is the normal image plus 2 pixels on each side; for example, a 16x16
		// image gives 20x20. Explicit hints are returned unchanged.
		return new Point(wHint == SWT.DEFAULT ? bounds.width + 4 : wHint, hHint == SWT.DEFAULT ? bounds.height + 4 : hHint);
	}
}
