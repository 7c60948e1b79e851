package dravedor.gdt.core;

import dravedor.gdt.ant.PackSolutionLayer;

import java.io.File;

public interface ApplicationSerializer {

	/**
	 * Packs the application (its solution packed by packAPP) and version into BakProject/&lt;appId&gt;.gpk
	 * and returns that file.
	 */
	File packApplication(PackSolutionLayer packAPP, String appId, String appVersion) throws Exception;
}
