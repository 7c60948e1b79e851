/*
 * Builds an extension GOT id in two steps: it finds the extension's Ids.xml through the
 * SolutionExtensionLocator, then puts the solution name and a dot in front of the next sequence
 * number that GOTIds returns for the entity type.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 序号取自扩展GOT目录中的Ids.xml，扩展使用号段1，与方案本身的id（号段0）不重复
 */
public class SolutionExtensionGOTIdGeneratorImpl implements SolutionExtensionGOTIdGenerator {

	@Override
	public String getId(String solutionName, EntityType entityType) {
		File idsFile = new File(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionName), "Ids.xml");
		// For example, solution a.b and sequence value n give the id a.b.n.
		return solutionName + "." + GOTIds.nextId(idsFile, entityType);
	}
}
