package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * Data type entity whose DravedorDataType is always TypeBlob.
 */
public class GOT_DataTypeBlob extends GOT_DataType {

	protected String label;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeBlob;
	}

}
