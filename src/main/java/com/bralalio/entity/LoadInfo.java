/*
 * Carries a download's file size, bytes completed and url; the constructor is the only place that
 * sets these values.
 */
package com.bralalio.entity;

/*
 * the totals of a download
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}
}
