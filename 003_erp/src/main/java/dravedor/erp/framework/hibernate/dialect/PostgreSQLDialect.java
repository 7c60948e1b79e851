package dravedor.erp.framework.hibernate.dialect;

/**
 * PostgreSQL方言；BlobByteArrayType据此以字节数组（bytea）读写BLOB字段。
 */
public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQLDialect {

}
