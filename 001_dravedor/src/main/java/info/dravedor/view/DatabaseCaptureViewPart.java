/*
 * Provides an Eclipse view for starting a MySQL binlog capture and later listing the statements
 * logged since then. The start button records the capture start through MySQLBinlogMonitor. The
 * refresh button asks it for the parsed LogRecord list and sets that list as the table input.
 * Selecting a single row copies its statement column into the text box below. This class is the
 * one listener for all three widgets and tells them apart by comparing the event source.
 */
package info.dravedor.view;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class DatabaseCaptureViewPart extends ViewPart implements SelectionListener {
	
	private Button startBt;
	private Button captureBt;
	private TableViewer tableViewer;
	private Table table;
	private Text statementText;
	
	@Override
	public void createPartControl(Composite parent) {
		// The buttons share the top row, the table runs from below them down to 85% of the height,
		// and the text box fills the rest.
		parent.setLayout(new FormLayout());
		
		startBt = new Button(parent, SWT.PUSH);
		startBt.setText("启动监控");
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 10);
		formData.top = new FormAttachment(0, 10);
		startBt.setLayoutData(formData);
		
		captureBt = new Button(parent, SWT.PUSH);
		captureBt.setText("刷新报告");
		formData = new FormData();
		// The attachment to startBt places the refresh button 10 pixels to the right of the start
		// button.
		formData.left = new FormAttachment(startBt, 10);
		formData.top = new FormAttachment(0, 10);
		captureBt.setLayoutData(formData);
		
		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		formData = new FormData();
		formData.left = new FormAttachment(0, 10);
		formData.top = new FormAttachment(startBt, 10);
		formData.right = new FormAttachment(100, -10);
		// The table stops at 85% of the parent's height, and statementText starts at that same
		// point plus 5, so the two split the area between them.
		formData.bottom = new FormAttachment(85, 0);
		table.setLayoutData(formData);
		
		TableColumn tc_action = new TableColumn(table, SWT.CENTER);
		tc_action.setAlignment(SWT.CENTER);
		tc_action.setText("动作");
		tc_action.setWidth(100);
		
		TableColumn tc_startDateTime = new TableColumn(table, SWT.CENTER);
		tc_startDateTime.setText("开始时间");
		tc_startDateTime.setWidth(150);
		
		TableColumn tc_stopDateTime = new TableColumn(table, SWT.CENTER);
		tc_stopDateTime.setText("结束时间");
		tc_stopDateTime.setWidth(150);
		
		// The statement column is index 3, which widgetSelected reads; inserting a column before
		// it would shift that index.
		TableColumn tc_statement = new TableColumn(table, SWT.CENTER);
		tc_statement.setText("语句");
		tc_statement.setWidth(400);
		
		tableViewer.setLabelProvider(new DatabaseCaptureTableLabelProvider());
		// ArrayContentProvider accepts the List that flushLogRecord returns as viewer input.
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		statementText = new Text(parent, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		// The 20-pixel default height is overridden here, because both the top and bottom edges
		// are attached below.
		formData = new FormData(0, 20);
		formData.left = new FormAttachment(0, 10);
		formData.bottom = new FormAttachment(100, 5);
		formData.right = new FormAttachment(100, -10);
		formData.top = new FormAttachment(85, 5);
		statementText.setLayoutData(formData);
		
		table.addSelectionListener(this);
		
		startBt.addSelectionListener(this);
		captureBt.addSelectionListener(this);
	}
	
	@Override
	public void setFocus() {

	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource().equals(startBt)) {
			MySQLBinlogMonitor.getInstance().start();
		} else if (e.getSource().equals(captureBt)) {
			// Each refresh replaces the whole input; on failure the monitor returns an empty list,
			// which clears the table.
			tableViewer.setInput(MySQLBinlogMonitor.getInstance().flushLogRecord());
		} else if (e.getSource().equals(table)) {	// 显示SQL语句
			// The statement is copied only when exactly one row is selected.
			if (table.getSelectionCount() == 1) {
				statementText.setText(table.getSelection()[0].getText(3));
			}
		}
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	
	
}
