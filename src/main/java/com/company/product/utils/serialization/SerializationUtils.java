/*
 * Builds Gson with a Joda DateTime adapter and gives helpers whose toString renders maps and
 * network interfaces as log text.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.joda.time.DateTime;

public class SerializationUtils {
	/** Joda DateTime values travel as ISO-8601 text. */
	private static final TypeAdapter<DateTime> DATE_TIME = new TypeAdapter<>() {
		@Override
		public void write(JsonWriter out, DateTime value) throws IOException {
			// DateTime.toString gives ISO-8601 with the zone offset, which DateTime.parse reads
			// back.
			out.value(value == null ? null : value.toString());
		}

		@Override
		public DateTime read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return DateTime.parse(in.nextString());
		}
	};

	/**
	 * Built once from the same builder, so it carries the DateTime adapter too.
	 */
	private static final Gson SHARED = createGsonSerializer().create();

	/**
	 * A new builder on each call, so callers can add settings without touching the shared
	 * instance.
	 */
	public static GsonBuilder createGsonSerializer() {
		// nullSafe writes and reads JSON null itself before the adapter is reached.
		return new GsonBuilder().registerTypeAdapter(DateTime.class, DATE_TIME.nullSafe());
	}

	public static Gson getSharedGsonInstance() {
		return SHARED;
	}

	/** A UTF-8 writer over the stream; flushing it leaves the stream open. */
	public static JsonWriter createJsonWriter(OutputStream out) {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		// Two-space indentation makes the output pretty-printed.
		writer.setIndent("  ");
		return writer;
	}

	/** Prints a map sorted by key, one "key = value" per line. */
	@AllArgsConstructor
	public static class PrettyPrintingMap {
		private final Map<?, ?> map;

		@Override
		public String toString() {
			// Sorting by TreeMap needs non-null, mutually comparable keys; other keys make
			// toString throw.
			return new TreeMap<Object, Object>(map).entrySet().stream().map(e -> e.getKey() + " = " + e.getValue())
					.collect(Collectors.joining(System.lineSeparator()));
		}
	}

	@AllArgsConstructor
	public static class NetworkInterfaceDecorator {
		private final NetworkInterface nic;

		public static NetworkInterfaceDecorator decorate(NetworkInterface nic) {
			return new NetworkInterfaceDecorator(nic);
		}

		@Override
		public String toString() {
			// Output runs name, display name in brackets, up or down, MAC and then every address,
			// comma-separated.
			StringBuilder text = new StringBuilder(nic.getName()).append(" (").append(nic.getDisplayName()).append(')');
			try {
				text.append(nic.isUp() ? " up" : " down");
				byte[] mac = nic.getHardwareAddress();
				if (mac != null) {
					StringBuilder hex = new StringBuilder();
					for (byte b : mac) {
						// Each MAC byte becomes two lowercase hex digits, joined by colons.
						hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", b));
					}
					text.append(", mac ").append(hex);
				}
			} catch (IOException ignored) {
			}
			for (var address : Collections.list(nic.getInetAddresses())) {
				text.append(", ").append(address.getHostAddress());
			}
			return text.toString();
		}
	}
}
