/*
 * Enumerates None, DTB, S, or both (DTBS) as a base-field support setting.
 */
package dravedor.erp.gotmodel.table;

/**
 * DTBS表示是否支持DTB和S的基础字段。
 */
public enum DTBS {
  None,

  DTB,

  S,

  DTBS;
}
