/*
 * Maps GOT entities to classes and instances, and classifies entities by package folder, id prefix
 * or hosting layer. Names containing a dot, and ids longer than eight characters containing a dot,
 * count as solution entities; their text before the last dot is the solution prefix. Forms are
 * created through LayerClassLocator and ObjectContainer.newLayeredInstance and cached by form id
 * until cleared. Data sources, reports and data types are created new on every call.
 * getFormDataSource builds a class name from getEntitySimpleName, getEntityHostingLayer and
 * getEntityHostingSolution.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.util.HashMap;
import java.util.Map;

public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager
{
	// 缓存的窗体实例
	private Map<String, DravedorForm>	mapForms	= new HashMap<>();

	/**
	 * Classifies a class by the last segment of its package name. Example: package
	 * "x.layers.sys.tables" gives folder "tables" and so Table. Returns null for a null class or
	 * an unknown folder.
	 */
	@Override
	public EntityType getEntityType( Class<?> entityClass )
	{
		if ( entityClass == null )
			return null;

		String name = entityClass.getSimpleName();
		String packageName = entityClass.getPackage().getName();

		if ( name.startsWith( "Form_" ) )
		{
			packageName = packageName.substring( 0, packageName.length() - name.length() + 4 );
		}
		else if ( name.startsWith( "Report_" ) )
		{
			packageName = packageName.substring( 0, packageName.length() - name.length() + 6 );
		}

		// If the package name has no dot, lastIndexOf returns -1 and the whole package name is
		// used as the folder.
		String folder = packageName.substring( packageName.lastIndexOf( "." ) + 1, packageName.length() );

		if ( "tables".equals( folder ) )
		{
			return EntityType.Table;
		}
		else if ( "classes".equals( folder ) )
		{
			return EntityType.Class;
		}
		else if ( "forms".equals( folder ) )
		{
			return EntityType.Form;
		}
		else if ( "reports".equals( folder ) )
		{
			return EntityType.Report;
		}
		else if ( "datatypes".equals( folder ) )
		{
			return EntityType.DataType;
		}
		else if ( "enums".equals( folder ) )
		{
			return EntityType.Enum;
		}
		else if ( "menuitems".equals( folder ) )
		{
			return EntityType.MenuItem;
		}

		return null;
	}

	/**
	 * Strips a solution prefix, then classifies by the first two characters. Example:
	 * "mysol.30001" has length 11 and a dot, so it becomes "30001", then "30", which gives Table.
	 * An id shorter than two characters throws StringIndexOutOfBoundsException. An unmatched
	 * prefix throws an ERPException of type WARN.
	 */
	@Override
	public EntityType getEntityType( String entityId )
	{
		String simpleEntityId = entityId;
		if ( isSolutionEntityId( entityId ) )
		{
			simpleEntityId = entityId.substring( entityId.lastIndexOf( "." ) + 1, entityId.length() );
		}

		String tmp = simpleEntityId.substring( 0, 2 );

		if ( "10".equals( tmp ) )
		{
			return EntityType.Enum;
		}
		else if ( "20".equals( tmp ) )
		{
			return EntityType.DataType;
		}
		else if ( "30".equals( tmp ) )
		{
			return EntityType.Table;
		}
		else if ( "40".equals( tmp ) )
		{
			return EntityType.Form;
		}
		else if ( "50".equals( tmp ) )
		{
			return EntityType.MenuItem;
		}
		else if ( "60".equals( tmp ) )
		{
			return EntityType.Menu;
		}
		else if ( "73".equals( tmp ) )
		{
			return EntityType.Report;
		}
		else if ( "80".equals( tmp ) )
		{
			return EntityType.Class;
		}

		throw new ERPException( ERPExceptionType.WARN, "entityId对应的EntityType不存在：" + entityId );
	}

	/**
	 * Walks from the current layer downward through getLowerLayer and returns the first layer that
	 * has the entity file. It returns "Dravedor_ERP_No_More_Layer" when the walk reaches that name
	 * or getLayer returns null.
	 */
	@Override
	public String getEntityHostingLayer( EntityType entityType, String entityName )
	{
		LayerDefinationManager layerManager = ObjectContainer.getInstance( LayerDefinationManager.class );

		LayerDefination currentLayer = layerManager.getCurrentLayer();

		while ( currentLayer != null )
		{
			if ( currentLayer.getEntityFile( entityType, entityName ) != null )
			{
				return currentLayer.getLayerName();
			}

			String lowerLayerName = currentLayer.getLowerLayer();
			if ( lowerLayerName.equals( "Dravedor_ERP_No_More_Layer" ) )
			{
				break;
			}

			currentLayer = layerManager.getLayer( lowerLayerName );
		}

		return "Dravedor_ERP_No_More_Layer";
	}

	@Override
	public DravedorForm getFormById( String formId )
	{
		return getFormById( formId, false );
	}

	/**
	 * With ignoreCache false, a cached instance is returned with no lookups. Otherwise the path is
	 * form id, then GOT_Form name, then layer class, then a new layered instance. That instance is
	 * stored over any earlier entry, so an ignoreCache call also refreshes the cache for later
	 * callers.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DravedorForm getFormById( String formId, boolean ignoreCache )
	{
		if ( !ignoreCache && mapForms.containsKey( formId ) )
		{
			return mapForms.get( formId );
		}

		// 获取表单名称
		String formName = ObjectContainer.getInstance( GOTManager.class ).getForm( formId ).getName();

		Class<?> formClass = ObjectContainer.getInstance( LayerClassLocator.class ).getLayerClass( LayerClassType.Form, formName );

		DravedorForm form = (DravedorForm) ObjectContainer.newLayeredInstance( formClass );

		mapForms.put( formId, form );
		return form;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorForm> T getFormById( Class<T> cls, String formId )
	{
		return null;
	}

	@Override
	public DravedorForm getFormByName( String formName )
	{
		// The name is resolved to an id first, so this call shares the id-keyed cache with
		// getFormById.
		String formId = ObjectContainer.getInstance( GOTManager.class ).getEntityByName( GOT_Form.class, formName ).getId();
		return getFormById( formId );
	}

	@Override
	public void clearFormsCache()
	{
		mapForms.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public FormDataSource getFormDataSource( String formName, String datasourceName )
	{
		// Example: form "Sales" in layer "sys" with data source "Lines" gives
		// dravedor.erp.layers.sys.forms.Sales.datasource.Form_Sales_DataSource_Lines. Solution forms
		// use the solution id prefix instead of "dravedor.erp".
		String formSimpleName = getEntitySimpleName( formName );
		String datasourceSimpleName = getEntitySimpleName( datasourceName );

		// 获取窗体所在层
		String formHostingLayer = getEntityHostingLayer( EntityType.Form, formName );

		String formDataSourceFullClassName = null;
		if ( isSolutionEntityName( formName ) )
		{
			// For solution forms, the prefix comes from the form's id through
			// getEntityHostingSolution, not from the form name.
			String formId = ObjectContainer.getInstance( GOTManager.class ).getEntityByName( GOT_Form.class, formName ).getId();
			String solution = getEntityHostingSolution( formId );
			formDataSourceFullClassName = String.format( "%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solution, formHostingLayer, formSimpleName, formSimpleName, datasourceSimpleName );
		}
		else
		{
			formDataSourceFullClassName = String.format( "dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", formHostingLayer, formSimpleName, formSimpleName, datasourceSimpleName );
		}

		// 通过数据源全类名获取数据源类
		Class<?> datasourceClass = ObjectContainer.getInstance( LayerClassLocator.class ).getLayerClass( formDataSourceFullClassName );

		return (FormDataSource) ObjectContainer.newLayeredInstance( datasourceClass );
	}

	@SuppressWarnings("unchecked")
	@Override
	public DravedorReport getReport( String reportName )
	{
		Class<?> reportClass = ObjectContainer.getInstance( LayerClassLocator.class ).getLayerClass( LayerClassType.Report, reportName );

		return (DravedorReport) ObjectContainer.newLayeredInstance( reportClass );
	}

	@SuppressWarnings("unchecked")
	@Override
	public DravedorString getStringDataType( String dataTypeName )
	{
		Class<?> dataTypeClass = getDataTypeClass( dataTypeName );

		return (DravedorString) ObjectContainer.newLayeredInstance( dataTypeClass );
	}

	@SuppressWarnings("unchecked")
	@Override
	public DravedorDecimal getDecimalDataType( String dataTypeName )
	{
		Class<?> dataTypeClass = getDataTypeClass( dataTypeName );

		return (DravedorDecimal) ObjectContainer.newLayeredInstance( dataTypeClass );
	}

	@SuppressWarnings("unchecked")
	@Override
	public DravedorComponent getComponentDataType( String dataTypeName )
	{
		Class<?> dataTypeClass = getDataTypeClass( dataTypeName );

		return (DravedorComponent) ObjectContainer.newLayeredInstance( dataTypeClass );
	}

	/**
	 * Shared lookup for the three typed data-type getters. Each getter casts the new instance,
	 * which throws ClassCastException if the located class is not of the requested type.
	 */
	private Class<?> getDataTypeClass( String dataTypeName )
	{
		Class<?> dataTypeClass = ObjectContainer.getInstance( LayerClassLocator.class ).getLayerClass( LayerClassType.DataType, dataTypeName );

		return dataTypeClass;
	}

	@Override
	public void clearFormCache( String formId )
	{
		mapForms.remove( formId );
	}

	/**
	 * Example: "sol.40001" has length 9 and a dot, so it is true; "40.1" has length 4, so it is
	 * false despite the dot.
	 */
	@Override
	public boolean isSolutionEntityId( String entityId )
	{
		if ( entityId.length() > 8 && entityId.contains( "." ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Any dot counts, including a leading or trailing one.
	 */
	@Override
	public boolean isSolutionEntityName( String entityName )
	{
		if ( entityName.contains( "." ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public String getEntitySimpleName( EntityType entityType, String entityId )
	{
		// Looks up the entity by id. For solution ids, everything up to the last dot in its name
		// is dropped.
		GOT_Entity entity = ObjectContainer.getInstance( GOTManager.class ).getEntity( entityId );

		String entityName = entity.getName();

		if ( isSolutionEntityId( entityId ) )
		{
			return entityName.substring( entityName.lastIndexOf( "." ) + 1, entityName.length() );
		}

		return entityName;
	}

	@Override
	public String getEntitySimpleName( String entityName )
	{
		// indexOf > 0 means a name that starts with a dot skips this branch and goes on to prefix
		// stripping. Example: "sol.Sales" gives "Sales". The values 9, 5 and 7 are the lengths of
		// "DataType_", "Form_" and "Report_", so "Form_Sales" also gives "Sales".
		if ( entityName.indexOf( "." ) > 0 )
		{
			String entitySimpleName = entityName.substring( entityName.lastIndexOf( "." ) + 1, entityName.length() );
			return entitySimpleName;
		}

		if ( entityName.startsWith( "DataType_" ) )
		{
			entityName = entityName.substring( 9 );
		}
		else if ( entityName.startsWith( "Form_" ) )
		{
			entityName = entityName.substring( 5 );
		}
		else if ( entityName.startsWith( "Report_" ) )
		{
			entityName = entityName.substring( 7 );
		}

		return entityName;
	}

	/**
	 * Returns everything before the last dot. Example: "a.b.40001" gives "a.b". With no dot,
	 * lastIndexOf is -1 and substring throws StringIndexOutOfBoundsException.
	 */
	@Override
	public String getEntityHostingSolution( String entityId )
	{
		return entityId.substring( 0, entityId.lastIndexOf( "." ) );
	}

	@Override
	public String getEntityHostingSolutionByName( String entityName )
	{
		return entityName.substring( 0, entityName.lastIndexOf( "." ) );
	}

	/**
	 * Reads the layer name from the class's package, unlike the public overload, which searches
	 * the layer definitions.
	 */
	private String getEntityHostingLayer( Class<?> entityClass )
	{
		String packageName = entityClass.getPackage().getName();

		// 8 is the length of ".layers.". Example: "dravedor.erp.layers.sys.forms.Sales" gives "sys".
		// A dot must follow the layer name.
		int layerStartIndex = packageName.lastIndexOf( ".layers." ) + 8;

		String layerName = packageName.substring( layerStartIndex, packageName.indexOf( ".", layerStartIndex ) );

		return layerName;
	}

	/**
	 * Builds an entity name from a class. Only classes in the "app", "plg" and "ext" layers get a
	 * solution prefix, which is the package text before ".layers.". Example: class Form_Sales in
	 * "mysol.layers.app.forms.Sales" gives "mysol.Sales"; in layer "sys" it gives "Sales".
	 * Prefixes are stripped by their lengths: 9 for DataType_ and MenuItem_, 5 for Form_, and 7
	 * for Report_.
	 */
	@Override
	public String getEntityName( Class<?> entityClass )
	{
		String hostingLayer = getEntityHostingLayer( entityClass );

		String solutionEntityPrefix = null;

		if ( "app".equals( hostingLayer ) || "plg".equals( hostingLayer ) || "ext".equals( hostingLayer ) )
		{
			String packageName = entityClass.getPackage().getName();
			solutionEntityPrefix = packageName.substring( 0, packageName.indexOf( ".layers." ) );
		}

		String entityClassName = entityClass.getSimpleName();

		String entitySimpleName = null;
		if ( entityClassName.startsWith( "DataType_" ) )
		{
			entitySimpleName = entityClassName.substring( 9 );
		}
		// 窗体名
		else if ( entityClassName.startsWith( "Form_" ) )
		{
			entitySimpleName = entityClassName.substring( 5 );
		}
		// 报表
		else if ( entityClassName.startsWith( "Report_" ) )
		{
			entitySimpleName = entityClassName.substring( 7 );
		}
		// 菜单
		else if ( entityClassName.startsWith( "MenuItem_" ) )
		{
			entitySimpleName = entityClassName.substring( 9 );
		}
		// class name
		else
		{
			entitySimpleName = entityClassName;
		}

		String entityName = null;
		if ( solutionEntityPrefix == null )
		{
			entityName = entitySimpleName;
		}
		else
		{
			entityName = solutionEntityPrefix + "." + entitySimpleName;
		}
		return entityName;
	}

}
