/*
 * Yes-or-no permission checks for viewing, editing and deleting a designer entity.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;

/**
 * GOT实体的权限策略
 */
public interface GOTEntityAuthorizationManager {

	public boolean canView(Entity entity);

	public boolean canEdit(Entity entity);

	public boolean canDelete(Entity entity);
}
