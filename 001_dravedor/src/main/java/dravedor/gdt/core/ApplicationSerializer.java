package dravedor.gdt.core;

public interface ApplicationSerializer {

	/**
	 * Packs the named application and version into a single archive.
	 */
	void packApplication(String applicationName, String applicationVersion);
}
