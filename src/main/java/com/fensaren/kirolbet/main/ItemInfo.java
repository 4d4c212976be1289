/*
 * Plain holder for an item's id, title and url, with a getter and setter for each.
 */
package com.fensaren.kirolbet.main;

public class ItemInfo {
	
	String id;
	String title;
	String url;
	
	//constructora
	
	public ItemInfo() {}
	
	//getters y sertters
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * Takes an int and stores its decimal text, so setId(42) makes getId return "42".
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}
}
