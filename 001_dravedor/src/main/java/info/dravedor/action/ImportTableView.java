/*
 * An Eclipse workbench action that opens a modal dialog for defining a data import and, on
 * confirm, generates a Java source file from a Velocity template into the current layer's imports
 * folder. run builds the dialog through createContent and reuses it while its shell is undisposed.
 * The dialog collects import settings, a variables table (VarTable) and a fields table
 * (FieldTable). Leaving the TableClass editor calls updateImportFields, which reads that table's
 * XML entity file and refills the fields table. Confirm calls createImport, which merges every
 * value into the template, writes the file, closes the dialog and refreshes the workspace folder.
 */
package info.dravedor.action;

import com.ximpleware.VTDNav;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import info.dravedor.util.JavaElementHelp;
import info.dravedor.utils.VTDUtil;
import info.dravedor.widgets.StringEditor;
import info.dravedor.widgets.Table;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportTableView implements
		IWorkbenchWindowActionDelegate,SelectionListener{

	/**
	 * Data type names offered to users; entry 0, "String", is the default type of each new row in
	 * both tables.
	 */
	private static final String[] DATATYPE=new String[]{"String","Long","Boolean","Date","Decimal","Enum","Time"};
	private static Logger log = Logger.getLogger(ImportTableView.class);
	/**
	 * The single dialog instance: null before the first run and disposed on close. loadImage reads
	 * its display and hangs image disposal on it, so it must be assigned before any image is
	 * loaded.
	 */
	private Shell shell;
	private StringEditor importId;
	private StringEditor importLabel;
	/**
	 * Its selection decides which of sheetName and seperator is editable, and its text becomes the
	 * fileType template value.
	 */
	private Combo c_FileType;
	private StringEditor sheetName;
	private StringEditor seperator;
	private Button bt_isDravedorReord;
	private StringEditor tableClass;
	private Button bt_active;
	private Button bt_visible;
	private Button bt_hasHeader;
	
	private Button bt_hasVars;
	private Button bt_simpleInsert;
	private Button bt_saveImported;
	private Button bt_saveUnImported ;
	
	/**
	 * Rows become the template's "vars" list.
	 */
	private VarTable var;
	/**
	 * Rows become the template's "fields" list and are refilled by updateImportFields.
	 */
	private FieldTable fields;
	
	private Button confirm;
	private Button cancel;
	
	
	/**
	 * Global variables editor: a table with a vertical add/remove toolbar on its right. Toolbar
	 * clicks do nothing while inactive, and it starts inactive until the global-variables checkbox
	 * turns it on.
	 */
	private class VarTable extends Composite implements SelectionListener{

		private static final String DATA_KEY_ADD = "add";
		private static final String DATA_KEY_REMOVE = "remove";
		private Table table;
		/**
		 * False by default, so the table is created disabled and the toolbar ignored.
		 */
		private boolean active=false;
		
		public VarTable(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(new FormLayout());
			
			createTable();
			
			createToolBar();
			
		}

		private void createTable() {
			
			// Columns are sequence number, variable id, variable name and data type;
			// cellBindEditor matches on these exact labels, so renaming a column changes which
			// editor it gets.
			table=new Table(this,new String[]{"序号","变量Id","变量名称","数据类型"}){

				@Override
				protected Control cellBindEditor(final TableItem tableItem,
						final int columnIndex, String columnLabel) {
					
					// The data type cell gets a read-only combo, and its modify listener copies
					// each choice back into the item so getRecords sees the edited value.
					if("数据类型".equals(columnLabel)){
						
						final Combo type=new Combo(table, SWT.READ_ONLY);
						type.setItems(getDravedorDataType());
						type.setText(tableItem.getText(columnIndex));
						
						type.addModifyListener(new ModifyListener() {
							
							public void modifyText(ModifyEvent e) {
								tableItem.setText(columnIndex, type.getText());
							}
						});
	                    return type;
	                }
					
					return super.cellBindEditor(tableItem, columnIndex, columnLabel);
				}

				@Override
				protected void configureColumn(TableColumn[] columns) {
					// Widths index columns 0 to 3, so this assumes exactly the four labels above.
					columns[0].setWidth(40);columns[1].setWidth(80);columns[2].setWidth(80);columns[3].setWidth(60);
				}
			};
			
			table.setEnabled(active);
			
			// The table spans the full height on the left; the toolbar attaches 10 px to its right
			// edge and aligns with its top.
			FormData formData=new FormData();
			formData.top=new FormAttachment(0);
			formData.left=new FormAttachment(0);
			formData.bottom=new FormAttachment(100);
			
			table.setLayoutData(formData);
			
		}

		private void createToolBar() {
			
			ToolBar toolBar=new ToolBar(this, SWT.VERTICAL);
			FormData formData=new FormData();
			formData.left=new FormAttachment(table,10);
			formData.top=new FormAttachment(table,0,SWT.TOP);
			toolBar.setLayoutData(formData);
			
			ToolItem add=new ToolItem(toolBar, SWT.PUSH);
			add.setImage(loadImage("info/dravedor/icon/add.png"));
			add.setData(DATA_KEY_ADD);
			add.addSelectionListener(this);
			
			ToolItem remove=new ToolItem(toolBar, SWT.PUSH);
			remove.setImage(loadImage("info/dravedor/icon/remove.png"));
			remove.setData(DATA_KEY_REMOVE);
			remove.addSelectionListener(this);
	
		}

		/**
		 * SWT's Composite.checkSubclass rejects subclasses outside SWT; the empty override permits
		 * this one.
		 */
		protected void checkSubclass() {}

		public void widgetSelected(SelectionEvent e) {
			
			// Both toolbar items share this listener and are told apart by the data string set on
			// each item.
			if(active){
				if(DATA_KEY_ADD.equals(e.widget.getData())){
					addPressed();
				}else if(DATA_KEY_REMOVE.equals(e.widget.getData())){
					removePressed();
				}
			}
			
		}

		public void widgetDefaultSelected(SelectionEvent e) {}
		
		private void addPressed() {
			// The sequence cell is the row count before adding, so with two rows the new one reads
			// "2", with empty id and name and type "String".
			table.addRecord(new String[] { table.getItemCount()+"","", "",DATATYPE[0]});
		}
		
		private void removePressed() {
			// Removes every selected row at once.
			table.remove(table.getSelectionIndices());
		}

		/**
		 * Toggles both the toolbar gate and the table's enabled state together.
		 */
		public void setActive(boolean active) {
			this.active=active;
			table.setEnabled(active);
		}
		
		/**
		 * Gives the rows as the Table widget collects them, in display order.
		 */
		public List<Object[]> getVars() {
			return table.getRecords();
		}
	}

	/**
	 * Import fields editor: a table with add, remove, up and down buttons. createContent activates
	 * it straight away, and updateImportFields also fills it from the chosen table's XML.
	 */
	private class FieldTable extends Composite implements SelectionListener{

		private Table table;
		/**
		 * False until createContent calls setActive(true); until then toolbar clicks are ignored
		 * and the table is disabled.
		 */
		private boolean active;
		
		private static final String DATA_KEY_ADD = "add";
		private static final String DATA_KEY_REMOVE = "remove";
		private static final String DATA_KEY_UP = "up";
		private static final String DATA_KEY_DOWN = "down";
		
		public FieldTable(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(new FormLayout());
			
			createTable();
			
			createToolBar();
			
		}
		
		private void createTable() {
			
			// Columns are field id, field name, field type and validity; only the validity label
			// gets a special editor.
			table=new Table(this, new String[]{"字段Id","字段名称","字段类型","有效性"}){
				
				@Override
				protected Control cellBindEditor(final TableItem tableItem,
				final int columnIndex, String columnLabel) {
					
					// The validity cell is limited to "true" or "false" by a read-only combo that
					// writes its choice back into the item.
					if("有效性".equals(columnLabel)){
						
						final Combo active=new Combo(table, SWT.READ_ONLY);
						active.setItems(new String[]{"true","false"});
						active.setText(tableItem.getText(columnIndex));
						active.addModifyListener(new ModifyListener() {
							
							public void modifyText(ModifyEvent e) {
								tableItem.setText(columnIndex, active.getText());
							}
						});
						return active;
					}
					
					return super.cellBindEditor(tableItem, columnIndex, columnLabel);
				}
				
				@Override
				protected void configureColumn(TableColumn[] columns) {
					columns[0].setWidth(100);columns[1].setWidth(100);columns[2].setWidth(100);columns[3].setWidth(50);
				}

			};
			
			// Runs before setActive, so the table is disabled right after construction.
			table.setEnabled(active);
			
			FormData formData=new FormData();
			formData.top=new FormAttachment(0);
			formData.left=new FormAttachment(0);
			formData.bottom=new FormAttachment(100);
			
			table.setLayoutData(formData);
			
		}

		private void createToolBar() {
			
			ToolBar toolBar=new ToolBar(this, SWT.VERTICAL);
			FormData formData=new FormData();
			formData.left=new FormAttachment(table,10);
			formData.top=new FormAttachment(table,0,SWT.TOP);
			toolBar.setLayoutData(formData);
			
			ToolItem add=new ToolItem(toolBar, SWT.PUSH);
			add.setImage(loadImage("info/dravedor/icon/add.png"));
			add.setData(DATA_KEY_ADD);
			add.addSelectionListener(this);
			
			ToolItem remove=new ToolItem(toolBar, SWT.PUSH);
			remove.setImage(loadImage("info/dravedor/icon/remove.png"));
			remove.setData(DATA_KEY_REMOVE);
			remove.addSelectionListener(this);
			
			ToolItem up=new ToolItem(toolBar, SWT.PUSH);
			up.setImage(loadImage("info/dravedor/icon/up.png"));
			up.setData(DATA_KEY_UP);
			up.addSelectionListener(this);
			
			ToolItem down=new ToolItem(toolBar, SWT.PUSH);
			down.setImage(loadImage("info/dravedor/icon/down.png"));
			down.setData(DATA_KEY_DOWN);
			down.addSelectionListener(this);
			
		}

		public void widgetSelected(SelectionEvent e) {
			
			// Each of the four toolbar items is matched by the data string set on it in
			// createToolBar.
			if(active){
				
				if(DATA_KEY_ADD.equals(e.widget.getData())){
					addPressed();
				}else if(DATA_KEY_REMOVE.equals(e.widget.getData())){
					removePressed();
				}else if(DATA_KEY_UP.equals(e.widget.getData())){
					upPressed();
				}else if(DATA_KEY_DOWN.equals(e.widget.getData())){
					downPressed();
				}
			}
			
		}
		
		private void addPressed() {
			// A blank row: empty id and name, type "String" and validity "true".
			table.addRecord(new String[] { "","", DATATYPE[0],Boolean.TRUE.toString()});
		}
		
		private void removePressed() {
			table.remove(table.getSelectionIndices());
		}
		
		/**
		 * Moves selected rows up by swapping cell text with the row above; TableItem objects stay
		 * at their indices. top marks the highest index a row may not move past, growing when a
		 * row is pinned at the top. Example: rows 0 to 4 with 1 and 2 selected: 1 swaps with 0, 2
		 * swaps with 1, top stays 0, then index 2 is deselected and index 0 selected, giving
		 * selection {0,1}. With 0 and 1 selected, top goes to 1 then 2 and nothing moves.
		 */
		private void upPressed() {
			
			TableItem[] selection = table.getSelection();
			
			if (selection != null && selection.length > 0) {
				int top = 0;
				for (TableItem tableItem : selection) {
					int index = table.indexOf(tableItem);
					// The first row has nothing above it and is left in place, as is a selected
					// row directly below one that stayed.
					if (index > top) {
						TableItem upTableItem = table.getItem(index - 1);
						for (int i = 0; i < table.getColumnCount(); i++) {
							String text = upTableItem.getText(i);
							upTableItem.setText(i, tableItem.getText(i));
							tableItem.setText(i, text);
						}
					} else {
						top = index + 1;
					}
				}
				// The selection is shifted only when no row was pinned; otherwise it is left on
				// the original indices.
				if (top == 0) {
					table.deselect(//清掉选择
							table.indexOf(selection[0])+selection.length-1);
					table.select(//设置选择
							table.indexOf(selection[0]) - 1);
				}
			}
			
		}
		
		/**
		 * Mirror of upPressed, walking the selection from its last item so a lower row moves
		 * before the one above it. Example: rows 0 to 4 with 2 and 3 selected: 3 swaps with 4, 2
		 * swaps with 3, bottom stays 4, then index 2 is deselected and 4 selected, giving {3,4}.
		 */
		private void downPressed() {
			TableItem[] selection = table.getSelection();
			
			if (selection != null && selection.length > 0) {
				int bottom = table.getItemCount() - 1;
				for (int s = selection.length - 1; s >= 0; s--) {
					TableItem tableItem = selection[s];
					int index = table.indexOf(tableItem);
					// The last row has nothing below it and is left in place, as is a selected
					// row directly above one that stayed.
					if (index < bottom) {
						TableItem downTableItem = table.getItem(index + 1);
						for (int i = 0; i < table.getColumnCount(); i++) {
							String text = downTableItem.getText(i);
							downTableItem.setText(i, tableItem.getText(i));
							tableItem.setText(i, text);
						}
					} else {
						// A pinned row lowers the limit so the selected row directly above it
						// cannot move into it.
						bottom = index - 1;
					}
				}
				
				// Selection moves only when no row was pinned at the bottom.
				if (bottom == table.getItemCount() - 1) {
					table.deselect(table.indexOf(selection[0]));
					table.select(table.indexOf(selection[selection.length-1])+1);
				}
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {}

		protected void checkSubclass() {}

		/**
		 * Toggles the toolbar gate and the table's enabled state together.
		 */
		public void setActive(boolean active) {
			this.active=active;
			table.setEnabled(active);
		}
		
		
	}
	
	/**
	 * One dialog at a time: a new one is built only when none exists or the last was disposed.
	 */
	public void run(IAction action) {
		
		if(shell==null||shell.isDisposed()){
			createContent();
		}else{
			shell.setActive();//激活窗口
		}
		
	}

	public void selectionChanged(IAction action, ISelection selection) {}

	/**
	 * Disposes the dialog if still open, which also disposes images loaded through loadImage.
	 */
	public void dispose() {
		
		if(shell!=null&&!shell.isDisposed()){
			shell.dispose();
		}
	}

	public void init(IWorkbenchWindow window) {}

	/**
	 * Builds the dialog top to bottom. Each FormAttachment names a control created earlier in this
	 * method, so the blocks must keep that order.
	 */
	private void createContent() {
		
		Display display=Display.getCurrent();
		// Modal to the currently active shell, with only a close trim.
		shell=new Shell(display.getActiveShell(),SWT.APPLICATION_MODAL|SWT.CLOSE);
		shell.setText("新建数据导入");
		shell.setImage(loadImage("info/dravedor/icon/import.png"));
		shell.setLayout(new FormLayout());
		shell.setSize(780,430);
		
		importId=new StringEditor(shell, "导入ID");
		FormData layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(0,15);
		importId.setLayoutData(layoutData);
		
		importLabel=new StringEditor(shell, "导入名称");
		layoutData=new FormData();
		layoutData.left=new FormAttachment(importId,15);
		layoutData.top=new FormAttachment(importId,0,SWT.TOP);
		importLabel.setLayoutData(layoutData);
		
		Label l_FileType=new Label(shell, SWT.LEFT);
		l_FileType.setText("文件类型");
		layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(importId,20);
		l_FileType.setLayoutData(layoutData);
		
		c_FileType=new Combo(shell, SWT.READ_ONLY);
		c_FileType.setItems(new String[]{"XLS","CSV"});
		// XLS starts selected, which is why seperator is made non-editable further down to match.
		c_FileType.select(0);
		c_FileType.addModifyListener(new ModifyListener() {
					
					public void modifyText(ModifyEvent e) {
						
						String text = c_FileType.getText();
						
						// Switching type clears the field that no longer applies, so only a sheet
						// name or a separator is filled in.
						if("XLS".equals(text)){
							sheetName.setEditable(true);
							seperator.setText("");
							seperator.setEditable(false);
						}else if("CSV".equals(text)){
							sheetName.setText("");
							sheetName.setEditable(false);
							seperator.setEditable(true);
						}
					}
		});
		// A width and height hint of 20 by 15 px for the combo.
		layoutData=new FormData(20,15);
		layoutData.left=new FormAttachment(l_FileType,5);
		layoutData.top=new FormAttachment(importId,17);
		c_FileType.setLayoutData(layoutData);
		
		sheetName=new StringEditor(shell, "Sheet名称");
		sheetName.setWidth(60);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(c_FileType, 10);
		layoutData.top=new FormAttachment(importId,20);
		sheetName.setLayoutData(layoutData);
		
		
		seperator=new StringEditor(shell, "分隔符");
		seperator.setWidth(15);
		seperator.setEditable(false);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(sheetName,10);
		layoutData.top=new FormAttachment(importId,20);
		seperator.setLayoutData(layoutData);
		
		bt_isDravedorReord=new Button(shell, SWT.CHECK);
		bt_isDravedorReord.setText("DravedorReord");
		bt_isDravedorReord.setSelection(true);
		// Toggles only the fields table widget's enabled state; FieldTable's active flag and
		// toolbar gate are unchanged.
		bt_isDravedorReord.addSelectionListener(new SelectionAdapter() {
							
							@Override
							public void widgetSelected(SelectionEvent e) {
								
								fields.table.setEnabled(bt_isDravedorReord.getSelection());
								
							}
		});
		layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(l_FileType,20);
		bt_isDravedorReord.setLayoutData(layoutData);
		
		tableClass=new StringEditor(shell, "TableClass");
		tableClass.setWidth(129);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_isDravedorReord,15);
		layoutData.top=new FormAttachment(l_FileType,20);
		tableClass.setLayoutData(layoutData);
		
		// Each focus loss reruns updateImportFields, which discards the current field rows and
		// reloads them from the typed table.
		tableClass.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				
				updateImportFields();
				
			}
			
			public void focusGained(FocusEvent e) {}
		});
		
		bt_active=new Button(shell, SWT.CHECK);
		bt_active.setText("有效的");
		bt_active.setSelection(true);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(bt_isDravedorReord,15);
		bt_active.setLayoutData(layoutData);
		
		bt_visible=new Button(shell, SWT.CHECK);
		bt_visible.setText("可见性");
		bt_visible.setSelection(true);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_active,15);
		layoutData.top=new FormAttachment(bt_isDravedorReord,15);
		bt_visible.setLayoutData(layoutData);
		
		bt_hasHeader=new Button(shell, SWT.CHECK);
		bt_hasHeader.setText("标题行");
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_visible,15);
		layoutData.top=new FormAttachment(bt_isDravedorReord,15);
		bt_hasHeader.setLayoutData(layoutData);
		
		
		bt_hasVars=new Button(shell, SWT.CHECK);
		bt_hasVars.setText("全局变量");
		// Drives VarTable.setActive; the box starts unchecked, so the variables table starts
		// inactive.
		bt_hasVars.addSelectionListener(new SelectionAdapter() {
							
							@Override
							public void widgetSelected(SelectionEvent e) {
								
								var.setActive(bt_hasVars.getSelection());
								
							}
		});
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_hasHeader,15);
		layoutData.top=new FormAttachment(bt_isDravedorReord,15);
		bt_hasVars.setLayoutData(layoutData);
		
		bt_simpleInsert=new Button(shell, SWT.CHECK);
		bt_simpleInsert.setText("SimpleInsert");
		layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(bt_visible,13);
		bt_simpleInsert.setLayoutData(layoutData);
		
		bt_saveImported=new Button(shell, SWT.CHECK);
		bt_saveImported.setText("导入成功日志");
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_simpleInsert,15);
		layoutData.top=new FormAttachment(bt_visible,13);
		bt_saveImported.setLayoutData(layoutData);
		
		bt_saveUnImported=new Button(shell, SWT.CHECK);
		bt_saveUnImported.setText("导入失败日志");
		// Failure logging starts checked and success logging unchecked.
		bt_saveUnImported.setSelection(true);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(bt_saveImported,15);
		layoutData.top=new FormAttachment(bt_visible,13);
		bt_saveUnImported.setLayoutData(layoutData);
		
		// Left column under the checkboxes, stopping 45 px above the bottom to leave room for the
		// buttons.
		var=new VarTable(shell);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(0,15);
		layoutData.top=new FormAttachment(bt_saveImported,15);
		layoutData.bottom=new FormAttachment(100,-45);
		var.setLayoutData(layoutData);
		
		// Right of importLabel, spanning from the top to the same 45 px margin.
		fields=new FieldTable(shell);
		fields.setActive(true);
		layoutData=new FormData();
		layoutData.left=new FormAttachment(importLabel,15);
		layoutData.top=new FormAttachment(0,15);
		layoutData.bottom=new FormAttachment(100,-45);
		fields.setLayoutData(layoutData);
		
		confirm=new Button(shell, SWT.PUSH);
		confirm.setText("确定");
		// The "flag" data lets the shared widgetSelected tell confirm from cancel.
		confirm.setData("flag","confirm");
		layoutData=new FormData(100,30);
		// The confirm button's left edge sits at 35% of the dialog width.
		layoutData.left=new FormAttachment(35,0);
		layoutData.bottom=new FormAttachment(100,-5);
		confirm.setLayoutData(layoutData);
		confirm.addSelectionListener(this);
		
		cancel=new Button(shell, SWT.PUSH);
		cancel.setText("取消");
		cancel.setData("flag","cancel");
		layoutData=new FormData(100,30);
		layoutData.left=new FormAttachment(confirm,30);
		layoutData.bottom=new FormAttachment(100,-5);
		cancel.setLayoutData(layoutData);
		cancel.addSelectionListener(this);
		
		shell.open();
	}

	/**
	 * Shared by confirm and cancel; any other widget without a matching flag is ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		
		Object flag = e.widget.getData("flag");
		
		if("confirm".equals(flag)){
			createImport();
		}else if("cancel".equals(flag)){
			closeForm();
		}
		
	}

	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * Builds a new array on each call with the same names as DATATYPE, for the data type combo.
	 */
	private String[] getDravedorDataType() {
		return new String[]{"String","Long","Boolean","Date","Decimal","Enum","Time"};
	}
	
	/**
	 * Loads a classpath resource through the class loader, so the path is relative to the
	 * classpath root. The image is disposed together with shell, and the stream is closed in
	 * finally even if Image creation throws.
	 */
	private Image loadImage(String path) {
		InputStream in = ImportTableView.class.getClassLoader().getResourceAsStream(path);
		try {
			final Image image = new Image(shell.getDisplay(), in);
			shell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
			return image;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Steps run in order: resolve the target path, require a layer project, refuse an existing
	 * file, fill the context, merge, write, close the dialog, refresh the folder. Any exception is
	 * logged and shown, and the dialog stays open.
	 */
	private void createImport() {
		
		try {
			
			LayerDefination currentLayer= ObjectContainer.getInstance(
					LayerDefinationManager.class).getCurrentLayer();
			
			
			
			// Generated into the current layer's imports package. For example, id X in layer L
			// gives .../layers/L/imports/ImportTable_X.java under the Dravedor directory.
			File file = new File(ObjectContainer.getInstance(
					DravedorEnvironment.class).getDravedorDir(),
					"Project/Server/LayerProject/src/dravedor/erp/layers/"
							+ currentLayer.getLayerName()
							+ "/imports/ImportTable_" + importId.getText()
							+ ".java");
			
			IJavaProject project = JavaElementHelp.getLayerProject();
			// Without a layer project it returns with no message and leaves the dialog open.
			if (project == null) {
				return;
			}
			
			// An existing file is never overwritten; the user gets an error and can change the id.
			if (file.exists()) {
				
				MessageDialog.openError(shell,
						"错误", importId.getText() + "导入已经存在");
				return;
			}
			
			VelocityContext context = new VelocityContext();
			context.put("layerName", currentLayer.getLayerName());
			
			LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer
					.getInstance(LayeredGOTEntityManager.class);
			// The hosting layer is looked up from the typed table class name and passed as
			// hostingLayer.
			String entityHostingLayer = layeredGOTEntityManager.getEntityHostingLayer(EntityType.Table, tableClass.getText());
			
			context.put("hostingLayer", entityHostingLayer);
			context.put("tableName", tableClass.getText());
			context.put("importId", importId.getText());
			context.put("label", importLabel.getText());
			context.put("active", bt_active.getSelection());
			context.put("visible", bt_visible.getSelection());
			// Passed as constant text, for example "ImportFileType.CSV" when CSV is selected.
			context.put("fileType", "ImportFileType." + c_FileType.getText());
			context.put("sheetName", sheetName.getText());
			context.put("seperator", seperator.getText());
			context.put("hasVars", bt_hasVars.getSelection());
			context.put("vars", var.getVars());
			context.put("hasHeader", bt_hasHeader.getSelection());
			context.put("saveImported", bt_saveImported.getSelection());
			context.put("saveUnImported", bt_saveUnImported.getSelection());
			context.put("isDravedorReord", bt_isDravedorReord.getSelection());
			context.put("simpleInsert", bt_simpleInsert.getSelection());
			context.put("fields", fields.table.getRecords());
			
			// The path is resolved by whichever resource loader Velocity is configured with.
			Template template = Velocity
					.getTemplate("/info/dravedor/action/ImportTable.vm");
			
			StringWriter swriter = new StringWriter();
			
			template.merge(context, swriter);
			
			// Written as UTF-8; commons-io FileUtils.write creates missing parent directories.
			FileUtils.write(file, swriter.toString(), "UTF-8");
			
			IOUtils.closeQuietly(swriter);
			swriter.close();
			
			// The dialog closes once the file is written, before the workspace refresh.
			shell.close();
			
			//刷新包节点
			IFolder folder = project.getProject().getFolder(
					String.format("src/dravedor/erp/layers/%s/imports", currentLayer.getLayerName()));
			// Refreshed only when the workspace already knows the folder, so Eclipse picks up the
			// new file.
			if (folder.exists()) {
				folder.refreshLocal(IFolder.DEPTH_INFINITE, null);
			}
			
		} catch (Exception e) {
			log.error("新建导入失败", e);
			MessageDialog.openError(shell, "错误提示", "新建导入失败：" + e.getMessage());
		}

	}
	
	/**
	 * Disposes the dialog without writing anything.
	 */
	private void closeForm() {
		
		if(shell!=null&&!shell.isDisposed()){
			shell.dispose();
		}
		
	}
	
	/**
	 * Refills the fields table from the XML entity file of the table named in tableClass.
	 * Record-management fields in recordCMFields are skipped, Component fields expand into one row
	 * per data type array item, and other fields become one row each.
	 */
	private void updateImportFields() {
		
		final List<String> recordCMFields = Arrays.asList(new String[] {
				"CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate",
				"ModifiedTime", "ModifiedBy", "RecVersion", "RecId" });
		
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		File tableXML = locator.getEntityFile(EntityType.Table,
				tableClass.getText());

		// Cleared before lookup, so an unknown table name leaves the table empty.
		fields.table.cleanRecords();

		// Without an exact match, falls back to the first table whose name equals the typed
		// text, ignoring case.
		if (tableXML == null || !tableXML.exists()) {
			for (Map.Entry<String, File> entry : locator.getEntityFiles(EntityType.Table).entrySet()) {
				if (tableClass.getText().toLowerCase().equals(entry.getKey().toLowerCase())) {
					tableXML = entry.getValue();
					break;
				}
			}
		}

		if (tableXML != null && tableXML.exists() && tableXML.isFile()) {
			VTDNav nav = VTDUtil.parse(tableXML);
			// Replaces the typed text with the XML's own name, so a case-insensitive match such as
			// "custtable" takes the file's spelling.
			if (!tableClass.getText().equals(VTDUtil.getAttributeValue(nav, ("name")))) {
				tableClass.setText(VTDUtil.getAttributeValue(nav, ("name")));
			}
			
			// Runs only when both a TableFields element and at least one TableField child exist;
			// the do-while then visits each TableField sibling.
			if (VTDUtil.toFirstChildElement(nav, ("TableFields"))&&VTDUtil.toFirstChildElement(nav, ("TableField"))) {
				do {
					if (!recordCMFields.contains(VTDUtil.getAttributeValue(nav, ("name")))) {
						// A Component field whose Extends names a data type yields one row per
						// DataTypeArrayItem, with id "<field>_<item>", type "String" and validity
						// "true". For example, field Address over a type with items Street and
						// City gives Address_Street and Address_City.
						if (("Component").equals(VTDUtil.getAttributeValue(nav, "type"))) {
							// A cloned cursor is used so iterating properties does not move nav,
							// which the outer do-while still needs.
							VTDUtil.iterateProperty(nav.cloneNav(), new VTDUtil.IteratePropertyCallBack() {
										
										public void callBack(String propertyName,
												String propertyValue,
												VTDNav property) {
									
											if(("Extends").equals(propertyName)&&StringHelper.isNotBlank(propertyValue)){
												GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
												File complex=gotLocator.getEntityFile(EntityType.DataType, propertyValue);
												VTDNav subComplexNav = VTDUtil.parse(complex);
												if (VTDUtil.toFirstChildElement(subComplexNav, ("DataTypeArray"))&&VTDUtil.toFirstChildElement(subComplexNav, ("DataTypeArrayItem"))) {
													do {
														String extendLabel = getExtendLabel(VTDUtil.getPropertyAttributeValue(
																subComplexNav,
																("RefDataType"),
																("refentityid")), VTDUtil.getPropertyValue(
																subComplexNav,
																("RefDataType")));
														
														// toParentElement with 2 climbs from the property
														// node to its TableField to read the owning field's
														// name.
														fields.table
																.addRecord(new String[] { VTDUtil
																		.getAttributeValue(
																				VTDUtil.toParentElement(property.cloneNav(),2),
																				("name"))
																		+ "_"
																		+ VTDUtil
																				.getAttributeValue(
																						subComplexNav,
																						("name")),
																		extendLabel == null ? "": extendLabel,
																		("String"),
																		("true") });
													} while (VTDUtil.toNextSiblingElement(subComplexNav, ("DataTypeArrayItem")));
												}
											}
										}
									});
						} else {
							// A plain field uses its Label property, or else the label reached
							// through its Extends reference; its type column is the field's type
							// attribute.
							String label = VTDUtil.getPropertyValue(nav, ("Label"));
							if (StringUtils.isBlank(label)) {
								String refentityid = VTDUtil.getPropertyAttributeValue(nav,
										("Extends"), ("refentityid"));
								if (StringUtils.isNotBlank(refentityid)) {
									label = getExtendLabel(refentityid,VTDUtil.getPropertyValue(nav,("Extends")));
								}
							}
							fields.table.addRecord(new String[] {
									VTDUtil.getAttributeValue(nav, ("name")),
									label == null ? "" : label,
									VTDUtil.getAttributeValue(nav, ("type")),
									("true") });
						}
					}
				} while (VTDUtil.toNextSiblingElement(nav, ("TableField")));
			}
		}
	}
	
	/**
	 * The refentityid prefix picks the entity kind: "20" a DataType, "10" an Enum. Any other
	 * prefix returns null, and callers then show an empty name.
	 */
	private String getExtendLabel(String refentityid,String Extends) {
		
		String label = null;
			
		if (refentityid.startsWith("20")) {
			GOTLocator gotLoader = ObjectContainer.getInstance(GOTLocator.class);
			// An id starting with "20" names a DataType; the loop follows its Extends chain of DataTypes.
			File file=gotLoader.getEntityFile(EntityType.DataType, Extends);
			VTDNav tableNav = VTDUtil.parse(file);
			label = VTDUtil.getPropertyValue(tableNav, ("Label"));
			
			// Stops at the first Label found or at a type with no Extends refentityid. For
			// example, A extends B extends C with only C labeled takes two passes.
			while (label == null&&StringUtils.isNotBlank(VTDUtil.getPropertyAttributeValue(tableNav, ("Extends"), ("refentityid")))) {
				file = gotLoader.getEntityFile(EntityType.DataType, VTDUtil.getPropertyValue(tableNav, ("Extends")));
				tableNav = VTDUtil.parse(file);
				label = VTDUtil.getPropertyValue(tableNav, ("Label"));
			}

		} else if (refentityid.startsWith("10")) {
			GOTLocator gotLoader = ObjectContainer.getInstance(GOTLocator.class);
			File file = gotLoader.getEntityFile(EntityType.Enum, Extends);
			VTDNav enumNav = VTDUtil.parse(file);
			label = VTDUtil.getPropertyValue(enumNav, ("Label"));
		}
		return label;
	}
}
