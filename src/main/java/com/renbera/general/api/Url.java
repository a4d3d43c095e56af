/*
 * A plain holder of one titled link, filled through its setters by MyModule and ParcelableUrlList.
 */
package com.renbera.general.api;

public class Url {

	private String urlTitle;
	private String urlLink;

	public String getUrlTitle() {
		return urlTitle;
	}

	public void setUrlTitle(String urlTitle) {
		this.urlTitle = urlTitle;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public void setUrlLink(String urlLink) {
		this.urlLink = urlLink;
	}
}
