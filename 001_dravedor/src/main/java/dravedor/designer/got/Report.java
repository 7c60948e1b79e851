/*
 * Describes the report entity. Beyond its XML file, a report owns a source directory that holds a
 * generated Report_<simple name>.java class. Saving creates that directory and class the first
 * time. When the name changes, saving renames the report files, then the directory, then rewrites
 * the class's package and declaration. Deleting removes the whole directory. Each file step
 * returns false at its first failure and leaves earlier steps done. Before an SVN save, a renamed
 * XML path is queued in listFilesForSVN as "old|new".
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.utils.TargetProject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Document;

public class Report extends Entity {

	public Report(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	public Report(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Report, _id);
	}

	protected String getPathXml(String _name) {
		String tmp = "reports/" + _name;
		return super.getPathXml(tmp);
	}

	/**
	 * The Java path uses the manager's simple name, while the XML path keeps the full name.
	 */
	protected String getPathJava(String _name, String suffix) {
		GOTEntityManager mgr = (GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(_name);
		String tmp = "reports/" + simpleName;
		return super.getPathJava(tmp, suffix);
	}
	
	protected boolean validateDeleteOther() {
		return true;
	}

	protected String validateSaveOther() {
		return "";
	}
	
	protected boolean validateSyncOther() {
		return true;
	}
	
	protected boolean saveOther() {
		// The first branch runs for a new entity or an unchanged name. It only builds the
		// directory and skeleton class when the directory is missing. An existing directory is
		// left untouched.
		if(orig == null || orig.attributeValue("name").equals(this.name)) {
			String path = this.getPathDir(this.name);
			File dir = new File(path);
			if(dir.exists()) {
			} else {
				if(dir.mkdirs()) {
				} else {
					return false;
				}
				if(createJavaFile(this.name)) {
				} else {
					return false;
				}
			}
		} else {
			
			// 实体改名了
			boolean tmp = false;
			// All renames inside the folder use the old directory path, because the folder itself
			// is renamed only afterwards.
			String origName = orig.attributeValue("name");
			String origPathDir = this.getPathDir(origName);
			String origPathReport = origPathDir + "/" + origName + ".xml";
			String newPathReport = origPathDir + "/" + this.name + ".xml";
			if(FileIO.exists(origPathReport)) {
				tmp = FileIO.rename(origPathReport, newPathReport);
				if(tmp) {	
				} else {
					return false;
				}
			}
			
			// The Java file is named from the simple name, not the full name, so both old and new
			// simple names are needed.
			GOTEntityManager mgr = (GOTEntityManager)ObjectContainer.getInstance(GOTEntityManager.class);
			String origSimpleName = mgr.getEntitySimpleName(origName);
			String simpleName = mgr.getEntitySimpleName(this.name);
			String origPathJava = origPathDir + "/Report_" + origSimpleName + ".java";
			String newPathJava = origPathDir + "/Report_" + simpleName + ".java";
			if(FileIO.exists(origPathJava)) {
				tmp = FileIO.rename(origPathJava, newPathJava);
				if(tmp) {	
				} else {
					return false;
				}
			}
			
			File origDir = new File(origPathDir);
			File[] files = origDir.listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					File tmp2 = files[i];
					if(tmp2.isFile()) {
						String tmpName = tmp2.getName();
						// Any remaining file whose text before the first dot equals the old name
						// is renamed. For example, with old name "Sales" and new "Total",
						// "Sales.en.txt" becomes "Total.en.txt". Sales.xml was already handled
						// above, so it no longer matches.
						if(origName.equals(tmpName.split("[.]")[0])) {
							// 重命名文件
							String tmpNewName = tmpName.replaceFirst(origName, this.name);
							String origTmpName = origPathDir + "/" + tmpName;
							String newTmpName = origPathDir + "/" + tmpNewName;
							tmp = FileIO.rename(origTmpName, newTmpName);
							if(tmp) {
							} else {
								return false;
							}
						} else {
							// 不需要重命名
						}
					} else { // 子目录
					}
				}
			}
			
			String newPathDir = this.getPathDir(this.name);
			// If the old folder is missing, a new one is built from scratch. An existing folder at
			// the new path fails the save rather than being reused.
			if(FileIO.exists(origPathDir)) {
				tmp = FileIO.rename(origPathDir, newPathDir);
				if(tmp) {
				} else {
					return false;
				}
			} else {
				File dir = new File(newPathDir);
				if(dir.exists()) {
					return false;
				}
				if(dir.mkdirs()) {
				} else {
					return false;
				}
				if(createJavaFile(this.name)) {
				} else {
					return false;
				}
			}
			
			// The class file now lives in the renamed folder. Its package and class declaration
			// still carry the old simple name, so both are rewritten to match the new folder.
			newPathJava = newPathDir + "/Report_" + simpleName + ".java";
			if(FileIO.exists(newPathJava)) {
				String content = FileIO.load(newPathJava);
				String modifyLayer = this.getModifiedLayer();
				String originalPackage = null;
				String currentPackage = null;
				// The package layout mirrors getPathDir. A solution entity uses
				// "<solution>.layers.<layer>.reports.<simple>", and others use
				// "dravedor.erp.layers.<layer>.reports.<simple>".
				if(this.isSolutionEntity()) {
					originalPackage = String.format("%s.layers.%s.reports.%s", this.getSolution(), modifyLayer, origSimpleName);
					currentPackage = String.format("%s.layers.%s.reports.%s", this.getSolution(), modifyLayer, simpleName);
				} else {
					originalPackage = String.format("dravedor.erp.layers.%s.reports.%s", modifyLayer, origSimpleName);
					currentPackage = String.format("dravedor.erp.layers.%s.reports.%s", modifyLayer, simpleName);
				}
				content = content.replaceFirst(originalPackage, currentPackage);
				content = content.replaceFirst("public class Report_".concat(origSimpleName).concat(" extends DravedorReport"), "public class Report_".concat(simpleName).concat(" extends DravedorReport"));
				tmp = FileIO.save(newPathJava, content);
				if(tmp) {
				} else {
					return false;
				}
			} else {
			}
			
		}

		return true;
	}
	
	protected boolean deleteOther() {
		// The hook returns true for any operation other than Delete, so saves reach it harmlessly.
		if(this.operation != EntityOperation.Delete) {
			return true;
		}

		String _name = null;
		// The stored copy's name is preferred because the folder on disk is still named after it.
		if(orig == null) {
			_name = this.name;;
		} else {
			_name = orig.attributeValue("name");
		}
		
		String path = this.getPathDir(_name);
		return FileIO.xDeleteFolder(path);
	}
	
	// Report 的源码目录
	private String getPathDir(String name) {
		// The path is resolved per layer. For a solution entity, "app" uses the solution source
		// dir and "ext" the extension source dir, and any other layer throws. Other entities use
		// SERVER_PATH_JAVA + "layers/<layer>/reports/<simple>".
		String path = null;
		GOTEntityManager mgr = (GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(name);
		
		if(this.isSolutionEntity()) {
			if("app".equals(this.getModifiedLayer())) {
				path = ((SolutionLocator)ObjectContainer.getInstance(SolutionLocator.class)).getSolutionSourceDir(this.getSolution()).getAbsolutePath() + "/reports/" + simpleName;
			} else if("ext".equals(this.getModifiedLayer())) {
				path = ((SolutionExtensionLocator)ObjectContainer.getInstance(SolutionExtensionLocator.class)).getSolutionExtensionSourceDir(this.getSolution()).getAbsolutePath() + "/reports/" + simpleName;
			} else {
				throw new ERPException("无法获取Report节点的Java代码路径！");
			}
		} else {
			path = TargetProject.SERVER_PATH_JAVA + "layers/" + this.getModifiedLayer() + "/reports/";
			path += simpleName;
		}
		return path;
	}
	
	// 生成 Report 的 Java 类文件
	private boolean createJavaFile(String name) {
		// The generated class is a skeleton: package line, imports, and an empty fetch(CommandArg)
		// override on a DravedorReport subclass.
		StringBuffer buffer = null;
		String path = null;		
		String content = null;
		
		GOTEntityManager mgr = (GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(name);
		
		buffer = new StringBuffer(300);
		String reportPackage = null;
		if(this.isSolutionEntity()) {
			reportPackage = String.format("%s.layers.%s.reports.%s", this.getSolution(), this.getModifiedLayer(), simpleName);
		} else {
			reportPackage = String.format("dravedor.erp.layers.%s.reports.%s", this.getModifiedLayer(), simpleName);
		}
		buffer.append("package ");
		buffer.append(reportPackage);
		buffer.append(";");
		buffer.append("\n\n");
		buffer.append("import dravedor.erp.gotmodel.report.DravedorReport;");
		buffer.append("import dravedor.erp.gotmodel.form.remote.CommandArg;");
		buffer.append("\n\n");
		buffer.append("public class Report_");
		buffer.append(simpleName);
		buffer.append(" extends DravedorReport {");
		buffer.append("\n\n");
		buffer.append("\t@Override\n");
		buffer.append("\tpublic void fetch(CommandArg arg) {\n");
		buffer.append("\n\t}");
		buffer.append("\n\n\n");
		buffer.append("}");
		
		path = null;
		// This resolves to getPathDir(name) + "/Report_" + simpleName + ".java", so the file lands
		// inside the directory saveOther creates first.
		if(this.isSolutionEntity()) {
			if("app".equals(this.getModifiedLayer())) {
				path = ((SolutionLocator)ObjectContainer.getInstance(SolutionLocator.class)).getSolutionSourceDir(this.getSolution()).getAbsolutePath() + "/reports/" + simpleName + "/Report_" + simpleName + ".java";
			} else if("ext".equals(this.getModifiedLayer())) {
				path = ((SolutionExtensionLocator)ObjectContainer.getInstance(SolutionExtensionLocator.class)).getSolutionExtensionSourceDir(this.getSolution()).getAbsolutePath() + "/reports/" + simpleName + "/Report_" + simpleName + ".java";
			} else {
				throw new ERPException("无法获取Report节点的Java代码路径！");
			}
		} else {
			path = TargetProject.SERVER_PATH_JAVA + "layers/" + this.getModifiedLayer() + "/reports/" + simpleName + "/Report_" + simpleName + ".java";
		}
		
		content = buffer.toString();
		return FileIO.save(path, content);
	}
	
	
	/**
	 * 对于XML 做出处理
	 */
	protected void beforeSaveForSVN() {
		// 重置临时变量
		listFilesForSVN = new ArrayList<String>();
		if(orig == null){
			// 新增 Entity,不需要处理
			return; 
		} else {
			// Only the XML move is queued here; the report directory and Java file are renamed in
			// saveOther.
			if( orig.attributeValue("name").equals(entity.attributeValue("name")) == false) {
				// 变更名称,需要处理XML
				String origName = orig.attributeValue("name");
				String newName = this.name;
				String origPathXML = this.getPathXml(origName);
				String newPathXML = this.getPathXml(newName);
				if(FileIO.exists(origPathXML)){
					listFilesForSVN.add(origPathXML + "|" +newPathXML);	
				}
				return;
			} else {
				// 未变更名称,不需要处理XML
			}
		}
		
	}
	
}
