package dravedor.designer.compare.entity;

/**
 * 参与比较的GOT实体
 */
public interface IEntity {
}
