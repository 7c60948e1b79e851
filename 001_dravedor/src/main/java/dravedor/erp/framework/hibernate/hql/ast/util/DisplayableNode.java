package dravedor.erp.framework.hibernate.hql.ast.util;

/**
 * Defines an interface that should be extended by node supplying display text delegation.  This
 * interface is useful from within custom inST templates yet still delegate to some implementation
 * to get the node-specific display text information.
 *
 */
public interface DisplayableNode {
	/**
	 * Returns the node's display text.
	 *
	 * @return Display text
	 */
	public String getDisplayText();
}
