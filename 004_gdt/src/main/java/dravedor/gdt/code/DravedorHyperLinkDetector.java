/*
 * Adds Ctrl-click links in the Java editor from string values inside an @SolutionMethodReference
 * annotation to a method in LayerProject. detectHyperlinks checks the editor, takes the shared AST
 * without waiting and finds the word under the cursor. getRefMethod then climbs from the string
 * literal to the annotation and fills in the missing method name or entity id from the sibling
 * attribute or the enclosing method. getRefLinkByEntityId classifies the id, reads the entity
 * document from GOTLocator, builds a class name from the entity's layer and name, and looks the
 * method up in LayerProject. Any step that fails returns null, and no link is shown.
 */
package dravedor.gdt.code;

import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.manipulation.SharedASTProviderCore;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.internal.ui.javaeditor.JavaElementHyperlink;
import org.eclipse.jdt.internal.ui.javaeditor.JavaElementHyperlinkDetector;
import org.eclipse.jdt.internal.ui.text.JavaWordFinder;
import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class DravedorHyperLinkDetector extends JavaElementHyperlinkDetector {
	@Override
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
		ITextEditor textEditor= (ITextEditor) getAdapter(ITextEditor.class);
		// Only Java editors qualify; for any other editor the adapter lookup yields something that
		// is not a JavaEditor, and no link is offered.
		if (region == null || textEditor instanceof JavaEditor == false)
			return null;
			
			// JavaElementHyperlink opens its target through this action, so it must be a
			// SelectionDispatchAction.
			IAction openAction= textEditor.getAction("OpenEditor"); //$NON-NLS-1$
			if ( ! (openAction instanceof SelectionDispatchAction))
				return null;
			
			int offset= region.getOffset();
			
			ITypeRoot input= EditorUtility.getEditorInputJavaElement(textEditor, false);
			if (input == null)
				return null;
			
			// WAIT_NO returns null if no shared AST is ready yet, which means no link rather than
			// a blocked UI thread.
			CompilationUnit ast= SharedASTProviderCore.getAST(input, SharedASTProviderCore.WAIT_NO, null);
			if (ast == null)
				return null;
			
			IDocumentProvider docProvider= textEditor.getDocumentProvider();
			IEditorInput editorInput= textEditor.getEditorInput();
			IDocument document= docProvider.getDocument(editorInput);
			// The link is drawn over the whole word at the offset, while the method lookup uses
			// the original hover region.
			IRegion wordRegion= JavaWordFinder.findWord(document, offset);
			
			if (wordRegion == null || wordRegion.getLength() == 0)
				return null;
			
			IMethod refMethod = getRefMethod(ast, region);
			if(refMethod == null) {
				return null;
			}
			IHyperlink link= new JavaElementHyperlink(wordRegion, (SelectionDispatchAction) openAction, refMethod, true);
			return new IHyperlink[] { link };
	}

	/**
	 * 区域所在的@SolutionMethodReference注解（entityId或methodName的值）引用的方法，不是时返回null
	 */
	IMethod getRefMethod(CompilationUnit ast, IRegion region) {

			// Returns the AST node that covers the hover region; only a string literal can produce
			// a link.
			ASTNode node= NodeFinder.perform(ast, region.getOffset(),region.getLength());
			
			//判断节点是StringLiteral节点
			if (node instanceof StringLiteral == false) {
				return null;
			}
			
			//判断父节点是MemberValuePair节点
			ASTNode parentNode = node.getParent();
			if (parentNode instanceof MemberValuePair == false) {
				return null;
			}
			
			//判断注解名称是entityId或methodName
			MemberValuePair memberValuePair = (MemberValuePair)parentNode;
			String annotationName = memberValuePair.getName().getIdentifier();
			String methodName = null;
			String entityId = null;
			if("entityId".equals(annotationName)){
				// toString() gives the literal as written in source, and removing the quotes
				// leaves its text, so "a.b.8001" becomes a.b.8001. Escape sequences are kept as
				// written.
				entityId = node.toString().replace("\"", "");
			}else if("methodName".equals(annotationName)) {
				methodName = node.toString().replace("\"", "");
			} else {
				return null;
			}
			
			
			//父节点判断节点为注解SolutionMethodReference
			ASTNode annotationNode = memberValuePair.getParent();
			if (annotationNode instanceof NormalAnnotation == false) {
				return null;
			}
			NormalAnnotation annotation = (NormalAnnotation)annotationNode;
			// Compares the annotation name as written in source, so the annotation must be used by
			// its simple name.
			if("SolutionMethodReference".equals(annotation.getTypeName().getFullyQualifiedName()) == false){
				return null;
			}
			
			//获取注解属性值，值的顺序为：当前节点值、注解属性、节点位置对应的方法名称
			if(methodName == null){
				methodName = getAttributeValueFromAnnotation(annotation, "methodName");
				if(methodName == null){
					// For example, @SolutionMethodReference(entityId="a.b.8001") on a method save
					// yields methodName save.
					methodName = getMethodNameFromContext(annotation);
				}
			}
			if(methodName == null){
				methodName = getAttributeValueFromAnnotation(annotation, "methodName");
				if(methodName == null){
					methodName = getMethodNameFromContext(annotation);
				}
			}
                        // When the hovered value is the method name, the entity id comes from the
                        // sibling attribute. If that is missing, the id stays null, classification
                        // returns null and no link is made.
                        if(entityId == null) {
                                entityId = getAttributeValueFromAnnotation(annotation, "entityId");
                        }
			
			return getRefLinkByEntityId(entityId,methodName);
	}
	
	/**
	 * Only plain string-literal values count; a constant or a concatenated string yields null.
	 */
	private String getAttributeValueFromAnnotation(NormalAnnotation annotation, String attributeName) {
		for(Object o : annotation.values()) {
			if(o instanceof MemberValuePair) {
				MemberValuePair currentPair = (MemberValuePair)o;
				if(attributeName.equals(currentPair.getName().getIdentifier())) {
					Object annotationValue = currentPair.getValue();
					if(annotationValue instanceof StringLiteral) {
						// getLiteralValue unescapes the literal, unlike the toString() approach
						// used on the hovered node.
						return ((StringLiteral)annotationValue).getLiteralValue();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks up to the nearest enclosing method declaration; returns null when the annotation is
	 * not inside one.
	 */
	private String getMethodNameFromContext(ASTNode node) {
		//查找包含当前节点的第一个方法声明
		ASTNode parent = node.getParent();
		while(parent != null) {
			if(parent instanceof MethodDeclaration) {
				MethodDeclaration methodDeclaration = (MethodDeclaration)parent;
				return methodDeclaration.getName().getIdentifier();
			}
			parent = parent.getParent();
		}
		
		return null;
	}
	
	private IMethod getRefLinkByEntityId(String entityId, String methodName) {
		try {
			EntityType entityType = getEntityTypeById(entityId);
			// Only table and class entities have generated Java types to link to.
			if(entityType != EntityType.Table && entityType != EntityType.Class) {
				return null;
			}
			GOTLocator gotLocator = (GOTLocator)ObjectContainer.getInstance(GOTLocator.class);
			// A map from entity id to the entity's document text, which GOTEntity.parse reads.
			Map<String, String> datas = gotLocator.getEntityDocumentMap(entityType);
			if(datas.containsKey(entityId) == false) {
				return null;
			}
			GOTEntity entityNode = GOTEntity.parse(datas.get(entityId));
			String amLayer = entityNode.getModifiedLayer();
			String javaPackageName = getJavaPackage(entityId, amLayer);
			String javaName = javaPackageName;
			// For example, a Table entity named x.y.Order in layer sys resolves to
			// dravedor.erp.layers.sys.tables.Order.
			if(entityType == EntityType.Table) {
				javaName = javaName + ".tables." + getSimpleName(entityNode.getName());
			} else if(entityType == EntityType.Class) {
				javaName = javaName + ".classes." + getSimpleName(entityNode.getName());
			}
			IJavaProject javaProject = getLayerProject();
			IType fragmentRoot = javaProject.findType(javaName);
			if(fragmentRoot != null) {
				// Returns the first method with a matching name in the order getMethods reports
				// them, so overloads cannot be told apart.
				for(IMethod m : fragmentRoot.getMethods()) {
					if(methodName.equals(m.getElementName())) {
						return m;
					}
				}
			}
		}catch (Exception ex) {
			// Any exception during the lookup is swallowed and simply means no link.
			return null;
		}
		
		return null;
	}

	/**
	 * 工作空间中的层项目LayerProject
	 */
	IJavaProject getLayerProject() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
		return JavaCore.create(project);
	}

	/**
	 * Keeps the part after the last dot, so x.y.Order gives Order; a name without a dot is
	 * returned whole.
	 */
	private String getSimpleName(String itemId) {
		String packageName = itemId;
		if (packageName.contains(".")) {// 只保留最后一个点之后的部分
			packageName = packageName.substring(packageName.lastIndexOf(".") + 1);
		}
		return packageName;
	}
	
	/**
	 * The app, plg and ext layers live under the entity id's prefix, and every other layer lives
	 * under dravedor.erp.layers. For example, "x.y.8001" with ext gives x.y.layers.ext, and with sys
	 * gives dravedor.erp.layers.sys. An id without a dot is used whole as the prefix.
	 */
	private final String getJavaPackage(String entityId,String amLayer){
        try {
               if("app".equals(amLayer) || "plg".equals(amLayer) || "ext".equals(amLayer)){
                    String tableRefId = entityId;
                  if(tableRefId.contains(".")){
                      tableRefId = tableRefId.substring(0,tableRefId.lastIndexOf("."));
                        }
                  return String.format("%s.layers.%s", tableRefId, amLayer);
                }
               return "dravedor.erp.layers."+amLayer;
        } catch (Exception e) {
            throw new RuntimeException("获取实体" + entityId + "源码包错误", e);
        }
    }
	
	/**
	 * Classifies an id by the leading two characters of its last dot segment. For example,
	 * a.b.3005 gives Table, a.b.8001 gives Class and a.b.7301 gives Report. A blank id or an
	 * unmatched prefix gives null.
	 */
	private EntityType getEntityTypeById(String id) {
        String prefixId = id;
        if(StringUtils.isBlank(prefixId)){
            return null;
        }
        if (prefixId.contains(".")) {
            prefixId = prefixId.substring(prefixId.lastIndexOf(".") + 1);
        }

        if (prefixId.startsWith("10")) {
            return EntityType.Enum;
        }
        if (prefixId.startsWith("20")) {
            return EntityType.DataType;
        }
        if (prefixId.startsWith("30")) {
            return EntityType.Table;
        }
        if (prefixId.startsWith("40")) {
            return EntityType.Form;
        }
        if (prefixId.startsWith("50")) {
            return EntityType.MenuItem;
        }
        if (prefixId.startsWith("60")) {
            return EntityType.Menu;
        }
        if (prefixId.startsWith("73")) {
            return EntityType.Report;
        }
        if (prefixId.startsWith("80")) {
            return EntityType.Class;
        }
        return null;
    }

}
