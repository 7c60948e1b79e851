/*
 * Hands data area operations to a DataAreaManager or DataAreaFactory fetched from ObjectContainer
 * on each call. It also builds an XML listing by merging the DataArea.xml configuration with the
 * managed areas.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.Element;

public class DataAreaServiceImpl  implements DataAreaService {
    public Collection<DataArea> getDataAreaCollection(){
        return ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
    }

    /**
     * Description: 读取数据区配置文件,追加所有数据区的名称和标签后返回XML
     *
     * @return String
     */
    public String getDataAreas(){
        // The file path is the container directory plus /WEB-INF/config/DataArea.xml. The returned
        // XML is the file's root with the listing added, and nothing here writes the document back
        // to disk.
        Document doc = FileIOXML.loadDocument(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath() + "/WEB-INF/config/DataArea.xml");
        Collection<DataArea> dataAreaCollection = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
        Element root = doc.getRootElement();
        Element dataareasElement = root.addElement("dataAreas");
        for (DataArea dataArea : dataAreaCollection) {
            // Each area yields one child. For example, an area named A with label Main becomes a
            // dataArea element with id A, holding a label element whose text is Main.
            Element dataareaElement = dataareasElement.addElement("dataArea");
            dataareaElement.addAttribute("id", dataArea.getName());
            Element labelElement = dataareaElement.addElement("label");
            labelElement.setText(dataArea.getLabel());
        }
        return doc.getRootElement().asXML();
    }


    /**
     * Shorter overload: leaves the driver class and dialect out of the factory call.
     */
    public void createDataArea(String dataAreaName, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword){
        ObjectContainer.getInstance(DataAreaFactory.class).createDataArea(dataAreaName, dataAreaLabel, dbURL, dbUsername, dbPassword);
    }

    public void createDataArea(String dataAreaName, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String driverClassName, String dialect){
        ObjectContainer.getInstance(DataAreaFactory.class).createDataArea(dataAreaName, dataAreaLabel, dbURL, dbUsername, dbPassword, driverClassName, dialect);
    }

    /**
     * Enable and disable pass the name straight to DataAreaManager.
     */
    public void enableDataArea(String dataArea){
        ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
    }

    public void disableDataArea(String dataArea){
        ObjectContainer.getInstance(DataAreaManager.class).disableDataArea(dataArea);
    }
}
