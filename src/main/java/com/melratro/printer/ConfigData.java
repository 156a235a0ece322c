/*
 * Holds the parsed settings: the exclude-file text, the command path from MelratroGDIPath, and a
 * growing Vector of GDIPrinter entries.
 */
package com.melratro.printer;

import java.util.Vector;

public class ConfigData {
	
	private String excludeFile;
	private String melratroGDIPath;
	private Vector gdiPrinter = new Vector();
	
	public String getMelratroGDIPath() {
		return melratroGDIPath;
	}

	public void setMelratroGDIPath (String melratroGDIPath) {
		this.melratroGDIPath = melratroGDIPath;
	}
	
	public String getExcludeFile () {
		return excludeFile;
	}

	public void setExcludeFile (String excludeFile) {
		this.excludeFile = excludeFile;
	}
	
	public Vector getGdiPrinter() {
		return gdiPrinter;
	}
	/**
	 * Appends rather than replaces, so each call adds one printer to the Vector that getGdiPrinter
	 * returns.
	 */
	public void setGdiPrinter(GDIPrinter gdiPrinter) {
		this.gdiPrinter.add (gdiPrinter);
	}
}
