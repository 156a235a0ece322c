/*
 * Checks that ConfigHandler.setConfig returns null, rather than throwing, when the XML input stops
 * mid-element.
 */
package com.melratro.printer;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

public class ConfigHandlerTest {

	@Test
	void malformedXmlGivesNull() {
		assertNull(ConfigHandler.setConfig(new ByteArrayInputStream("<MelratroGDI><ExcludeFile>".getBytes())));
	}
}
