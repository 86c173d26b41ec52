/*
 * Reads and writes settings over a JdbcTemplate built from the injected DataSource, and raises an
 * alert only when a write actually changes a value. A single daemon scheduler, started after
 * construction and shut down on destroy, keeps the alive row current while the bean lives.
 */
package com.company.product.services.settings.core;

import com.company.product.PlatformConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Settings kept as NAME/VALUE rows of the SETTINGS table. A change raises SettingChangedEvent, or
 * SensitiveSettingChangedEvent for a password.
 */
@Service("SettingsService")
public class SettingsService {
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	private final JdbcTemplate jdbc;
	/**
	 * A daemon thread, so the scheduler alone never keeps the JVM running.
	 */
	private final ScheduledExecutorService aliveTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "ProductAlive");
		thread.setDaemon(true);
		return thread;
	});

	@Autowired
	public SettingsService(DataSource dataSource) {
		this.jdbc = new JdbcTemplate(dataSource);
	}

	/** While the program runs it refreshes system.product.alive as the updater does, so that another start sees the database in use. */
	@PostConstruct
	private void startAliveRefresh() {
		// Runs at once and then every DB_ALIVE_IN_SECONDS / 6 seconds after each run ends, by
		// integer division; for example 60 gives 10, so several refreshes fall inside one alive
		// window.
		aliveTimer.scheduleWithFixedDelay(() -> {
			try {
				jdbc.update("update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'");
			} catch (RuntimeException e) {
				alerter.error(e);
			}
		}, 0, PlatformConstants.DB_ALIVE_IN_SECONDS / 6, TimeUnit.SECONDS);
	}

	@PreDestroy
	private void stopAliveRefresh() {
		aliveTimer.shutdownNow();
	}

	public String getValue(String name) {
		List<String> values = jdbc.queryForList("select VALUE from SETTINGS where NAME = ?", String.class, name);
		// Takes the first row if several share the name; no row gives null.
		return values.isEmpty() ? null : values.get(0);
	}

	/** The values of the names in the same order, null for a missing setting. */
	public List<String> getValues(String... names) {
		// One query for each name.
		List<String> values = new ArrayList<>(names.length);
		for (String name : names) {
			values.add(getValue(name));
		}
		return values;
	}

	public Integer getIntegerValue(String name) {
		String value = getValue(name);
		// Trims before parsing; a value that is not a number throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	public void setValue(String name, String value) {
		// Read first so the event can tell whether anything changed.
		String oldValue = getValue(name);
		// Zero updated rows means the name is new, so it is inserted; the read, update and insert
		// are separate statements.
		if (jdbc.update("update SETTINGS set VALUE = ? where NAME = ?", value, name) == 0) {
			jdbc.update("insert into SETTINGS (NAME, VALUE) values (?, ?)", name, value);
		}
		if (!Objects.equals(oldValue, value)) {
			// Names containing "password" get the event without values.
			alerter.eventInfo(EventConstants.SOURCE.SETTINGS, name.contains("password")
					? new SensitiveSettingChangedEvent(name)
					: new SettingChangedEvent(name, oldValue, value));
		}
	}
}
