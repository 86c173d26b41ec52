/*
 * Log4j2 appender plugin that builds an MtRollingFileManager from the configured attributes and
 * routes every event through it. Before each append it asks the manager to check for rollover.
 * When flushing, it flushes both the manager and the current tenant's buffer. createTenant and
 * closeTenant hand tenant lifecycle to the manager, and stop closes the manager once the base
 * appender has stopped.
 */
package com.company.product.services.multitenancy.util.logging;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Rolling file appender that writes each tenant's lines to the tenant's own files through an
 * MtRollingFileManager. Used in log4j2.xml as MtRollingFile.
 */
@Plugin(name = "MtRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class MtRollingFileAppender extends AbstractOutputStreamAppender<MtRollingFileManager> {
	/**
	 * Read by directEncodeEvent to decide whether each event is flushed at once.
	 */
	private final boolean immediateFlush;

	private MtRollingFileAppender(String name, Layout<? extends Serializable> layout, Filter filter,
			MtRollingFileManager manager, boolean immediateFlush) {
		// The true argument is ignoreExceptions, so append failures are handled by Log4j rather
		// than thrown to the code that logged.
		super(name, layout, filter, true, immediateFlush, Property.EMPTY_ARRAY, manager);
		this.immediateFlush = immediateFlush;
	}

	@PluginFactory
	public static MtRollingFileAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginAttribute("fileName") String fileName,
			@PluginAttribute("filePattern") String filePattern,
			@PluginAttribute(value = "immediateFlush", defaultBoolean = true) boolean immediateFlush,
			@PluginAttribute(value = "bufferSize", defaultInt = 8192) int bufferSize,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Policy") TriggeringPolicy policy,
			@PluginElement("Strategy") RolloverStrategy strategy,
			@PluginElement("Filter") Filter filter,
			@PluginConfiguration Configuration configuration) {
		// With no Layout element, the configuration's default pattern layout is used. With no
		// Strategy element, a default rollover strategy bound to the configuration is used.
		Layout<? extends Serializable> usedLayout = layout == null ? PatternLayout.createDefaultLayout(configuration) : layout;
		RolloverStrategy usedStrategy = strategy == null
				? DefaultRolloverStrategy.newBuilder().withConfig(configuration).build() : strategy;
		// When absent from the configuration, bufferSize defaults to 8192 and immediateFlush to
		// true.
		MtRollingFileManager manager = MtRollingFileManager.getFileManager(fileName, filePattern, true, true, policy,
				usedStrategy, null, usedLayout, bufferSize, immediateFlush, false, false, null, null, null, configuration);
		return new MtRollingFileAppender(name, usedLayout, filter, manager, immediateFlush);
	}

	@Override
	public void append(LogEvent event) {
		// The rollover check runs before the write, so any roll it triggers happens before this
		// event is written.
		getManager().checkRollover(event);
		super.append(event);
	}

	/**
	 * Encoded bytes wait in the tenant's buffer, so a flush must drain that buffer; the plain flush
	 * before it opens the master tenant's file on its first line.
	 */
	@Override
	protected void directEncodeEvent(LogEvent event) {
		getLayout().encode(event, getManager());
		// With immediateFlush off, bytes are flushed only at the end of a batch, which trades
		// durability for fewer writes.
		if (immediateFlush || event.isEndOfBatch()) {
			getManager().flush();
			getManager().flushCurrentTenant();
		}
	}

	public void createTenant(String tenantIdentifier) {
		getManager().create(tenantIdentifier);
	}

	public void closeTenant(String tenantIdentifier) {
		getManager().close(tenantIdentifier);
	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		// The base stop runs first so that no more events arrive before the manager is closed. The
		// returned value reflects only the base stop.
		boolean stopped = super.stop(timeout, timeUnit);
		getManager().close();
		return stopped;
	}
}
