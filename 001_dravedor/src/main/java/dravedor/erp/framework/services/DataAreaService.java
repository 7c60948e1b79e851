/*
 * Declares data area operations: listing areas as objects or as XML, creating one from database
 * connection settings with or without an explicit driver class and dialect, and enabling or
 * disabling one by name.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.data.DataArea;

import java.util.Collection;

public interface DataAreaService {
    public Collection<DataArea> getDataAreaCollection();

    public String getDataAreas();

    public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

    public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect);

    public void enableDataArea(String dataArea);

    public void disableDataArea(String dataArea);
}
