package dravedor.erp.framework.core;

import java.nio.file.Path;

/**
 * Layer definitions link by upper and lower layer names, and "Dravedor_ERP_No_More_Layer" marks
 * either end of the chain.
 */
public interface LayerDefinationManager {

  public boolean layerExists(String layerName);

  public LayerDefination getLayer(String layerName);

  public LayerDefination getCurrentLayer();

  public LayerDefination getRootLayer();

  public int getLayerLevel(String layerName);

  public void resolveLayers();

  public LayerDefination resolveLayer(Path layerPath);
  
  public void initSolutionLayerDefination();
  
  public void initSolutionPluginLayerDefination();
  
  public void initExntensionLayerDefination();

}
