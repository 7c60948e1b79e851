package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * Data type entity whose DravedorDataType is always TypeClob.
 */
public class GOT_DataTypeClob extends GOT_DataType {

	protected String label;


	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeClob;
	}
	
	
}
