/*
 * Cardinality of a joined table relative to its parent table.
 */
package dravedor.erp.gotmodel.query;

/**
 * 连接表与父表的对应关系：ManyToOne时每条父表记录至多对应一条连接表记录
 */
public enum QueryRelation1N {
	ManyToOne, OneToMany
}
