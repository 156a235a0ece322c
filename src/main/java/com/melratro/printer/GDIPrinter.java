/*
 * Holds one configured printer entry: its listening port, its name, and whether jobs go to the GDI
 * program or straight to the device.
 */
package com.melratro.printer;

public class GDIPrinter {
	
	private String port;
	private String name;
	private Boolean useGDI;
	
	public String getPort() {
		return port;
	}

	public void setPort (String port) {
		this.port = port;
	}
	
	public String getName() {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}
	
	public Boolean getUseGDI() {
		return useGDI;
	}

	public void setUseGDI (Boolean useGDI) {
		this.useGDI = useGDI;
	}
}
