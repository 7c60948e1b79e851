/*
 * Supplies the text for each column of the database capture table from a LogRecord. Columns 0 to 3
 * give action, start time, stop time and statement, any other index gives an empty string, and no
 * column has an image.
 */
package info.dravedor.view;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 数据库捕获表格的列：动作、开始时间、结束时间、语句
 */
public class DatabaseCaptureTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// The cast assumes every element in the viewer's input is a LogRecord; any other object
		// throws ClassCastException.
		LogRecord record = (LogRecord) element;
		switch (columnIndex) {
		case 0:
			return record.getAction();
		case 1:
			return record.getStartDateTime();
		case 2:
			return record.getStopDateTime();
		case 3:
			return record.getStatement();
		default:
			return "";
		}
	}
}
