/*
 * Locates model files across layers and builds an aggregated copy of all layers on demand. Entity
 * lookups start at the root layer and climb through upper layers until the sentinel name, so
 * entries from higher layers replace those from lower ones. aggregateModels merges every layer
 * into a fresh temporary directory and records three base paths into it. The path getters trigger
 * that aggregation lazily on first use.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerAggregator;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LayeredGOTLocatorImpl implements GOTLocator{
	/**
	 * The three base paths are null until aggregateModels runs, and that method assigns all three
	 * together.
	 */
	private String modelsBasePath;
	private String gotBasePath;
	private String resourceBasePath;
	
	private static Logger log = Logger.getLogger(LayeredGOTLocatorImpl.class);
	
	/**
	 * Synchronized with aggregateModels, so concurrent first calls trigger only one aggregation
	 * and never see partly assigned paths.
	 */
	public synchronized String getModelsBasePath() {
		if (modelsBasePath == null)
			aggregateModels();
		return modelsBasePath;
	}

	public synchronized String getGOTBasePath() {
		if (gotBasePath == null)
			aggregateModels();
		return gotBasePath;
	}

	public synchronized String getResourceBasePath() {
		if (resourceBasePath == null)
			aggregateModels();
		return resourceBasePath;
	}

	@Override
	public synchronized void aggregateModels() {
		// The timestamp in the name gives each call its own directory. Calling again re-aggregates
		// into a new directory and moves all three paths to it.
		File layerAggregatorDir = new File(FileUtils.getTempDirectory(), "AggregateModels" + Long.toString(System.currentTimeMillis()));
		layerAggregatorDir.mkdirs();
		LayerAggregator layerAggregator = ObjectContainer.getInstance(LayerAggregator.class);
		layerAggregator.aggregateLayers(layerAggregatorDir.getAbsolutePath());
		
		modelsBasePath = layerAggregatorDir.getAbsolutePath() + "/";
		gotBasePath = new File(layerAggregatorDir, "got").getAbsolutePath() + "/";
		resourceBasePath = new File(layerAggregatorDir, "resource").getAbsolutePath() + "/";
	}

	@Override
	public File getEntityFile(EntityType entityType, String entityName) {
		File entityFile = null;
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		while (currentLayer != null) {
			File file =  currentLayer.getEntityFile(entityType, entityName);
			if(file != null && file.exists()){
				entityFile = file;
			}
			String upperLayerName = currentLayer.getUpperLayer();
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")){
				break;
			}
			currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
		}
		
		return entityFile;
	}
	
	@Override
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new HashMap<String, File>();
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		while (currentLayer != null) {
			Map<String, File> files = currentLayer.getEntityFiles(entityType);
			entityFiles.putAll(files);
			String upperLayerName = currentLayer.getUpperLayer();
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")){
				break;
			}
			currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
		}
		
		return Collections.unmodifiableMap(entityFiles);
	}

	@Override
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		Map<String, String> entityDocuments = new HashMap<String, String>();
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		// Same walk as getEntityFiles: an upper layer's document replaces a lower one with the same id.
		while (currentLayer != null) {
			entityDocuments.putAll(currentLayer.getEntityDocumentMap(entityType));
			String upperLayerName = currentLayer.getUpperLayer();
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")){
				break;
			}
			currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
		}
		
		return Collections.unmodifiableMap(entityDocuments);
	}
	
}
