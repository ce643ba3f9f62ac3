/*
 * Holds one saved segment of a download: the thread that fetches it, its start and end byte
 * positions, the bytes done, the url and the file name. Every field is set once in the constructor
 * and only read afterwards.
 */
package com.bralalio.entity;

/*
 * one segment of a download
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;
	private String name;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, String name) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.name = name;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
