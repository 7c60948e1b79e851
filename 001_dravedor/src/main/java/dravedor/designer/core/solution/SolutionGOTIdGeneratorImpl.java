/*
 * Locates the solution's Ids.xml through SolutionLocator and puts the solution name and a dot in
 * front of the next GOTIds sequence number for the entity type.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTIds;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 序号取自方案GOT目录中的Ids.xml（格式同层的Ids.xml），如方案a.b的第一个Table为a.b.30000001
 */
public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {

	@Override
	public String getId(String solutionName, EntityType entityType) {
		File idsFile = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solutionName), "Ids.xml");
		return solutionName + "." + GOTIds.nextId(idsFile, entityType);
	}
}
