package com.company.product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program as BackendMain starts it, once for all tests: over PostgreSQL when BACKEND_PG_URL is set (its public schema is
 * emptied first), otherwise over a new H2 file in a temporary folder.
 */
public final class TestContext {
	private static AnnotationConfigApplicationContext context;

	private TestContext() {
	}

	public static synchronized AnnotationConfigApplicationContext get() {
		if (context == null) {
			try {
				Path dir = Files.createTempDirectory("backend-test");
				System.setProperty("userdata.dir", dir.resolve("userdata").toString());
				String pgUrl = System.getenv("BACKEND_PG_URL");
				if (pgUrl != null) {
					System.setProperty("database.url", pgUrl);
					System.setProperty("database.user", System.getenv("BACKEND_PG_USER"));
					System.setProperty("database.password", System.getenv("BACKEND_PG_PASSWORD"));
					try (Connection connection = DriverManager.getConnection(pgUrl, System.getenv("BACKEND_PG_USER"), System.getenv("BACKEND_PG_PASSWORD"));
							Statement statement = connection.createStatement()) {
						statement.execute("DROP SCHEMA public CASCADE");
						statement.execute("CREATE SCHEMA public");
					}
				} else {
					System.setProperty("database.url", "jdbc:h2:file:" + dir.resolve("db/product") + ";NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
				}
				context = BackendMain.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	public static <T> T bean(Class<T> type) {
		return get().getBean(type);
	}

	public static <T> T bean(String name, Class<T> type) {
		return get().getBean(name, type);
	}
}
