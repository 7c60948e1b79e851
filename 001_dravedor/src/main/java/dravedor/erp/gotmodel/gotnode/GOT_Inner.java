package dravedor.erp.gotmodel.gotnode;

/*
 * GOT_Entity下包含的子节点
 */
public abstract class GOT_Inner extends GOT_Node {
}
