/*
 * Mutable data for one side-menu row; the title, icon and URL can be changed after construction,
 * but the row type cannot.
 */
package com.fensaren.kirolbet.main;

/**
 * Una fila del menú lateral: título, icono (id de recurso drawable), tipo de fila
 * (el tipo de vista de FragmentSlidingMenuList.MenuAdapter, de 0 a 12) y la URL que abre.
 */
public class MenuItem {

	private String title;
	private int icon;
	/**
	 * The row type has no setter, so it stays the view type chosen when the row was built.
	 */
	private int type;
	private String url;

	public MenuItem(String title, int icon, int type, String url) {
		this.title = title;
		this.icon = icon;
		this.type = type;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
