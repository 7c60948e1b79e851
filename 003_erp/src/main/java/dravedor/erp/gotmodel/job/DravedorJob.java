/*
 * Base job type whose defaults make a job visible and give null descriptions and no parameter
 * clipboard unless a subclass overrides them.
 */
package dravedor.erp.gotmodel.job;

import dravedor.erp.gotmodel.form.clipboard.Clipboard;

public class DravedorJob {
	public boolean visible(){
		return true;
	};
	public String jobDescription(){
		return null;
	}
	public String paramDescription(){
		return null;
	}
	public String returnDescription(){
		return null;
	}
	public Clipboard paramClipboard()
	{
		return null;
	}
}
