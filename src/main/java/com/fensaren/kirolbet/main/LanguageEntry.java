/*
 * Pairs a language key with its display name; both are set once in the constructor.
 */
package com.fensaren.kirolbet.main;

/**
 * Un idioma de la lista "languageList": su clave (p. ej. "esp", la que va en la ruta "/esp/")
 * y su nombre (p. ej. "español").
 */
public class LanguageEntry {

	/**
	 * Package-private, so code in the same package can read or change it directly.
	 */
	String key;
	private String name;

	public LanguageEntry(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
