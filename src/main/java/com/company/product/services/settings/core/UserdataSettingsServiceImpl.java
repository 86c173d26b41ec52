/*
 * Keeps one static Properties shared by all instances; each construction reloads it from the file,
 * and set rewrites the whole file after each change.
 */
package com.company.product.services.settings.core;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * Settings kept in userdata/config.properties (the folder is the system property userdata.dir,
 * default "userdata"); a system property of the same name overrides a stored value.
 */
public class UserdataSettingsServiceImpl {

	private static final Properties PROPERTIES = new Properties();

	public static synchronized void setup() {
		// Cleared first so keys removed from the file do not linger; a missing file leaves the
		// settings empty.
		PROPERTIES.clear();
		File file = getFile();
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				PROPERTIES.load(reader);
			} catch (IOException e) {
				// A read failure is rethrown unchecked, so construction can fail with it.
				throw new UncheckedIOException(e);
			}
		}
	}

	private static File getFile() {
		return new File(System.getProperty("userdata.dir", "userdata"), "config.properties");
	}

	public UserdataSettingsServiceImpl() {
		setup();
	}

	public String get(String name, String defaultValue) {
		// Lookup order: system property, then stored value, then the default.
		return System.getProperty(name, PROPERTIES.getProperty(name, defaultValue));
	}

	public synchronized void set(String name, String value) throws IOException {
		PROPERTIES.setProperty(name, value);
		File file = getFile();
		// mkdirs' result is ignored; a folder that could not be made surfaces as an IOException
		// when the writer opens.
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			PROPERTIES.store(writer, null);
		}
	}
}
