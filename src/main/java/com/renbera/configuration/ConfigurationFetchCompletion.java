/*
 * Callbacks that ConfigurationManager.fetchConfiguration reports to on the main thread.
 */
package com.renbera.configuration;

public interface ConfigurationFetchCompletion {

	void configurationFetchSuccessful();

	void configurationFetchFailed();

	void configurationFetchPresentDialog(int dialog);
}
