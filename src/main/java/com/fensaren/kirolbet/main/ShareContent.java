/*
 * Holds the five share values, set once at construction; only the text, URL and type have getters.
 */
package com.fensaren.kirolbet.main;

/**
 * Lo que la web pide compartir (ShareHelper.parseNotification): título, texto, URL, imagen y
 * tipo de destino ("0" Twitter, "1" Facebook, "2" WhatsApp).
 */
public class ShareContent {

	private String title;
	private String text;
	private String url;
	private String image;
	/**
	 * Kept as a string, so the destination codes are the text values "0", "1" and "2", not ints.
	 */
	private String type;

	public ShareContent(String title, String text, String url, String image, String type) {
		this.title = title;
		this.text = text;
		this.url = url;
		this.image = image;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}
}
