/*
 * Exposes Catalina's protected start mapper so JTom can parse server.xml.
 */
package org.garterix;

public class MyCatalina extends org.apache.catalina.startup.Catalina {
	public MyCatalina() {
		super();
	}

	public org.apache.catalina.util.xml.XmlMapper createMapper() {
		return createStartMapper();
	}
}
