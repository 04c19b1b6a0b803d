/*
 * Holds one history entry: its database row id plus title, type, data and date strings, which
 * setHistory sets together, while the id is set separately.
 */
package com.syritix.snaptqr;

public class History {
	private long id;
	private String title;
	private String type;
	private String data;
	private String date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHistoryTitle() {
		return title;
	}

	public String getHistoryType() {
		return type;
	}

	public String getHistoryData() {
		return data;
	}

	public String getHistoryDate() {
		return date;
	}

	public void setHistory(String tTitle, String tType, String tData,
			String tDate) {
		this.title = tTitle;
		this.type = tType;
		this.data = tData;
		this.date = tDate;
	}

	/**
	 * Returning only the title lets list views show each entry by its title.
	 */
	@Override
	public String toString() {
		return title;
	}
}
