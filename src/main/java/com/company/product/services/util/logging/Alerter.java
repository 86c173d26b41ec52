/*
 * Logging and event hub behind the AlerterMain, AlerterJobs and AlerterFlr beans, each writing to
 * its own log4j logger. The l7 methods localize a message key and log it, optionally prefixed from
 * an Options subject; the event and alarm methods all go through raise, which stores, logs and
 * then notifies listeners. The listener list, event list and id counter are static and so shared
 * by every instance.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Writes localized log lines and raises events and alarms. A raised event is stored unless its
 * class is transient, logged, and handed to the listeners registered for its type; listeners of
 * Event receive every stored event. Listeners and stored events are shared by all alerters.
 */
public class Alerter {
	/**
	 * Entries pair the registered type with its listener; copy-on-write lets raise iterate while
	 * on or un change the list from another thread.
	 */
	private static final List<Map.Entry<Class<?>, GenericEventListener<?>>> LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Plain list, guarded by synchronizing on itself; nothing in this class removes records,
	 * dismissed ones included.
	 */
	private static final List<Event> EVENTS = new ArrayList<>();
	private static final AtomicLong EVENT_IDS = new AtomicLong();

	private final Logger logger;

	public Alerter(String name) {
		this.logger = LogManager.getLogger(name);
	}

	@Configuration
	static class Beans {
		@Bean("AlerterMain")
		Alerter alerterMain() {
			return new Alerter("Main");
		}

		@Bean("AlerterJobs")
		Alerter alerterJobs() {
			return new Alerter("Jobs");
		}

		@Bean("AlerterFlr")
		Alerter alerterFlr() {
			return new Alerter("Flr");
		}
	}

	public static List<Event> getEvents() {
		synchronized (EVENTS) {
			// A copy, so callers iterate without the lock; the Event objects are shared, so
			// dismissing one changes the stored record.
			return new ArrayList<>(EVENTS);
		}
	}

	public Logger getLogger() {
		return logger;
	}

	private void l7(Level level, Options options, String key, Object... args) {
		// Checked first so message lookup and formatting are skipped when the level is off.
		if (logger.isEnabled(level)) {
			String text = Lang.get(key, args);
			logger.log(level, options == null ? text : "[" + options.getPrefix() + "] " + text);
		}
	}

	public void l7info(String key, Object... args) {
		l7(Level.INFO, null, key, args);
	}

	public void l7info(Options options, String key, Object... args) {
		l7(Level.INFO, options, key, args);
	}

	public void l7warn(String key, Object... args) {
		l7(Level.WARN, null, key, args);
	}

	public void l7warn(Options options, String key, Object... args) {
		l7(Level.WARN, options, key, args);
	}

	public void l7error(String key, Object... args) {
		l7(Level.ERROR, null, key, args);
	}

	public void l7error(Options options, String key, Object... args) {
		l7(Level.ERROR, options, key, args);
	}

	public void error(Throwable t) {
		logger.error(String.valueOf(t.getMessage()), t);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void eventInfo(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.INFO, Event.TYPE.EVENT);
	}

	public void eventWarning(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.WARNING, Event.TYPE.EVENT);
	}

	public void eventError(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.ERROR, Event.TYPE.EVENT);
	}

	public void alarmInfo(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.INFO, Event.TYPE.ALARM);
	}

	public void alarmWarning(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.WARNING, Event.TYPE.ALARM);
	}

	public void alarmError(Enum source, BasicEvent event) {
		raise(source, event, SEVERITY.ERROR, Event.TYPE.ALARM);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void raise(Enum source, BasicEvent event, SEVERITY severity, Event.TYPE type) {
		Event stored = store(source, event, severity, type);
		if (stored != null) {
			logger.log(severity == SEVERITY.ERROR ? Level.ERROR : severity == SEVERITY.WARNING ? Level.WARN : Level.INFO,
					"[" + source + "] " + stored.getName() + ": " + stored.getTitle() + " - " + stored.getDescription());
		}
		for (Map.Entry<Class<?>, GenericEventListener<?>> entry : LISTENERS) {
			// Listeners for Event.class get only stored events; others match the event's class or
			// a supertype, stored or not, and receive null as the record when none was stored.
			// E.g. a transient event reaches a listener for its own class but not one for Event.
			boolean wanted = entry.getKey() == Event.class ? stored != null : entry.getKey().isInstance(event);
			if (wanted) {
				try {
					((GenericEventListener) entry.getValue()).handle(source, event, stored);
				} catch (Throwable t) {
					error(t);
				}
			}
		}
	}

	/** Stores the event unless it is transient, or unique with an undismissed record already stored. */
	private Event store(Enum source, BasicEvent event, SEVERITY severity, Event.TYPE type) {
		// A class without the annotation counts as transient and is never stored.
		EventObject description = event.getClass().getAnnotation(EventObject.class);
		if (description == null || description.isTransient()) {
			return null;
		}
		Event stored = new Event().setName(description.id()).setEventClass(event.getClass()).setAdded(DateTime.now())
				.setSeverity(severity).setType(type).setSource(source.name())
				.setTenant(MultitenancyInfoService.getTenantIdentifier());
		// Only AbstractEvent subclasses carry message keys and job data; other events are stored
		// without title or description.
		if (event instanceof AbstractEvent e) {
			stored.setTitle(e.getL7TitleKey() == null ? null : Lang.get(e.getL7TitleKey(), e.getL7TitleArgs()))
					.setDescription(e.getL7DescriptionKey() == null ? null : Lang.get(e.getL7DescriptionKey(), e.getL7DescriptionArgs()))
					.setJobId(e.getJobId()).setJobExecutionId(e.getJobExecutionId())
					.setJobScheduleName(e.getJobScheduleName()).setTriggeredByUserId(e.getTriggeredByUserId());
		}
		// The uniqueness check and the add share one lock, so two concurrent raises of a unique
		// class cannot both be stored.
		synchronized (EVENTS) {
			// The check is scoped to the current tenant, so a unique class can still be pending
			// once per tenant.
			if (description.unique() && existNotDismissed(event.getClass())) {
				return null;
			}
			EVENTS.add(stored.setId(EVENT_IDS.incrementAndGet()));
		}
		return stored;
	}

	private List<Event> notDismissed(Class<?> eventClass, Object scope) {
		String tenant = MultitenancyInfoService.getTenantIdentifier();
		// A null scope skips the job filter; a scope that is not Identifiable gives a null job id
		// and so matches only records without one.
		Object jobId = scope instanceof Identifiable identifiable ? identifiable.getId() : null;
		synchronized (EVENTS) {
			// Matches the exact class, not subclasses, and only the current tenant's records.
			return EVENTS.stream().filter(e -> !e.isDismissed() && e.getEventClass() == eventClass
					&& tenant.equals(e.getTenant()) && (scope == null || Objects.equals(jobId, e.getJobId()))).toList();
		}
	}

	public boolean existNotDismissed(Class<?> eventClass) {
		return !notDismissed(eventClass, null).isEmpty();
	}

	public void dismissAlarmsWithName(Class<?> eventClass) {
		// Dismisses all pending records of the class for the current tenant, events and alarms
		// alike, whatever their job.
		notDismissed(eventClass, null).forEach(e -> e.setDismissed(true));
	}

	/** Dismisses the alarms of the class raised for the given job. */
	public void dismissAlarmsWithName(Object job, Class<?> eventClass) {
		notDismissed(eventClass, job).forEach(e -> e.setDismissed(true));
	}

	public <E extends BasicEvent> void on(Class<?> type, GenericEventListener<E> listener) {
		LISTENERS.add(Map.entry(type, listener));
	}

	public <E extends BasicEvent> void un(Class<?> type, GenericEventListener<E> listener) {
		LISTENERS.removeIf(entry -> entry.getKey() == type && entry.getValue() == listener);
	}

	/** Registers each EventListener method of the object for its parameter's event type. */
	public void addListenersForInstance(Object instance) {
		for (Method method : instance.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
				method.setAccessible(true);
				// Registered under the method's parameter type, so a method taking Event hears
				// only stored events; it is passed the event, not the stored record.
				on(method.getParameterTypes()[0], (source, event, databaseEvent) -> {
					try {
						method.invoke(instance, event);
					} catch (ReflectiveOperationException e) {
						// An exception thrown by the method arrives wrapped; its cause is logged
						// instead of the wrapper.
						error(e.getCause() == null ? e : e.getCause());
					}
				});
			}
		}
	}
}
