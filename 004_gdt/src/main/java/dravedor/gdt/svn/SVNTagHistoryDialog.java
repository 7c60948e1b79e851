/*
 * Dialog that, while its area is built, opens a session on the tag URL, reads that directory's
 * direct entries and shows them newest first in a five-column table. The listing runs on the UI
 * thread through SVNClient's shared manager. An SVN error becomes one row that shows its message
 * in the description column.
 */
package dravedor.gdt.svn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * 列出某个标记目录(如 &lt;仓库根&gt;/tags/app/crm)下的各个版本：版本号、SVN修订号、作者、时间、说明。
 */
public class SVNTagHistoryDialog extends Dialog {

	private final SVNURL tagURL;

	public SVNTagHistoryDialog(SVNURL tagURL) {
		super(Display.getDefault().getActiveShell());
		this.tagURL = tagURL;
		// RESIZE lets the user enlarge the table beyond its 760×400 size hint.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// toDecodedString shows percent-escaped characters, such as Chinese path parts, in
		// readable form.
		newShell.setText("版本标记历史：" + tagURL.toDecodedString());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 760;
		data.heightHint = 400;
		table.setLayoutData(data);
		String[] titles = { "版本", "修订号", "作者", "时间", "说明" };
		int[] widths = { 120, 80, 100, 160, 280 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			for (SVNDirEntry entry : listTags()) {
				TableItem item = new TableItem(table, SWT.NONE);
				// A null author shows as the text "null"; a missing date or commit message shows
				// as an empty cell.
				item.setText(new String[] { entry.getName(), String.valueOf(entry.getRevision()),
						String.valueOf(entry.getAuthor()), entry.getDate() == null ? "" : format.format(entry.getDate()),
						entry.getCommitMessage() == null ? "" : entry.getCommitMessage() });
			}
		} catch (SVNException e) {
			// Only SVNException is caught, and it yields one row with its message in column 4, the
			// description column.
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(4, e.getMessage());
		}
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * 标记目录下的子目录即各个版本，按修订号从新到旧
	 */
	private List<SVNDirEntry> listTags() throws SVNException {
		// true lets the manager reuse a pooled session; closeSession in finally ends it whether or
		// not getDir succeeds.
		SVNRepository repository = SVNClient.get().getClientManager().createRepository(tagURL, true);
		try {
			// Path "" is the tag URL itself, and revision -1 reads the latest revision.
			Collection<SVNDirEntry> entries = repository.getDir("", -1, null, (Collection<?>) null);
			List<SVNDirEntry> tags = new ArrayList<>(entries);
			// Sorting uses each entry's revision; for example revisions 120, 95 and 140 come out
			// as 140, 120, 95.
			tags.sort((a, b) -> Long.compare(b.getRevision(), a.getRevision()));
			return tags;
		} finally {
			repository.closeSession();
		}
	}
}
