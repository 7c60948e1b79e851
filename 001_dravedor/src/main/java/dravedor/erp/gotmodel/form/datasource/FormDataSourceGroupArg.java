/*
 * Plain public-field holder for the arguments of a data source group request, with no behaviour of
 * its own.
 */
package dravedor.erp.gotmodel.form.datasource;

import java.util.ArrayList;

public class FormDataSourceGroupArg {
    public int argType;

    public String fieldName;

    public String groupAlias;

    public ArrayList<String> aliasList;

    public int recordCounts;

    public Object arg;
}
