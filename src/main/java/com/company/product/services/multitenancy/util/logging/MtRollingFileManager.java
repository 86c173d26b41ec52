/*
 * A log4j FileManager that routes every write, flush and rollover to a separate RollingFileManager
 * for the calling tenant. Each call resolves the current tenant id, falling back to "0" when it is
 * absent, and looks up that tenant's child manager and ByteBuffer in two TenantLocal maps. The
 * protected write and close methods of the child are called through reflection handles set up once
 * in a static block. Children are built by create(tid) from the FactoryData that the shared
 * factory attached when getFileManager created this instance. The file name and pattern become
 * tenant-specific, and only the size limit of the configured policy is kept. The master tenant
 * gets a child lazily on its first write; other tenants need an explicit create(tid), and until
 * then their output is discarded. All methods that touch the maps are synchronized on this
 * instance.
 */
package com.company.product.services.multitenancy.util.logging;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractManager;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.appender.ManagerFactory;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;

public class MtRollingFileManager extends FileManager {
    /**
     * Reflection handles shared by all instances, because these log4j methods are protected and
     * declared in other packages.
     */
    private static Method streamWriteMethod;
    private static Method streamWriteToDestinationMethod;
    private static Method streamCloseMethod;

    /**
     * One RollingFileManager per tenant id, filled by create(tid) and emptied by close(tid) or
     * close().
     */
    private final TenantLocal<RollingFileManager> childManager = new TenantLocal<>();
    /**
     * One ByteBuffer per tenant id, sized by factoryData.bufferSize and created by getByteBuffer
     * or create, whichever runs first.
     */
    private final TenantLocal<ByteBuffer> childBuffer = new TenantLocal<>();

    /**
     * A single stateless factory passed to getManager; the per-call settings travel in
     * FactoryData.
     */
    private static final MtRollingFileManagerFactory factory = new MtRollingFileManagerFactory();

    /**
     * Null until setFactoryData runs; getStrategy, getByteBuffer and create dereference it, so the
     * instance must come from the factory before use.
     */
    private FactoryData factoryData;

    static {
        try {
            // The parameter lists must match the log4j declarations exactly, and each method is
            // looked up on the class that declares it, because getDeclaredMethod does not search
            // superclasses.
            streamWriteMethod = RollingFileManager.class.getDeclaredMethod("write", byte[].class, int.class, int.class, boolean.class);
            streamWriteToDestinationMethod = OutputStreamManager.class.getDeclaredMethod("writeToDestination", byte[].class, int.class, int.class);
            streamCloseMethod = AbstractManager.class.getDeclaredMethod("close");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Needed so that invoke can reach protected members from this package.
        streamWriteMethod.setAccessible(true);
        streamWriteToDestinationMethod.setAccessible(true);
        streamCloseMethod.setAccessible(true);
    }

    protected MtRollingFileManager(final LoggerContext loggerContext, final String fileName,
                                   final OutputStream os, final boolean append, final boolean locking,
                                   final boolean createOnDemand,
                                   final String advertiseURI, final Layout<? extends Serializable> layout,
                                   final String filePermissions, final String fileOwner, final String fileGroup,
                                   final boolean writeHeader, final ByteBuffer buffer) {
        super(loggerContext, fileName, os, append, locking, createOnDemand, advertiseURI, layout, filePermissions,
                fileOwner, fileGroup, writeHeader, buffer);
    }

    /**
     * Returns this so the factory can chain it onto the constructor call.
     */
    public MtRollingFileManager setFactoryData(FactoryData factoryData) {
        this.factoryData = factoryData;
        return this;
    }

    public RolloverStrategy getStrategy() {
        return factoryData.strategy;
    }

    // following methods must run with single thread in order to access one instance of MtRollingFileManager
    @Override
    protected synchronized void write(final byte[] bytes, final int offset, final int length, final boolean immediate) {
        // When the tenant has no child and is not the master, the bytes are discarded without an
        // error.
        final RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            try {
                // Reflective call because RollingFileManager.write is protected; failures are only
                // printed, so logging never throws back to the caller.
                streamWriteMethod.invoke(manager, bytes, offset, length, immediate);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected synchronized void writeToDestination(byte[] bytes, int offset, int length) {
        final RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            try {
                // Same routing as write, but this goes straight to the child's destination stream
                // and bypasses its buffer.
                streamWriteToDestinationMethod.invoke(manager, bytes, offset, length);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void flush() {
        // Only the child is flushed here; the tenant's ByteBuffer held by this instance is left
        // alone, unlike in flushCurrentTenant.
        final RollingFileManager manager = getRollingFileManager();
        if (manager != null) {
            manager.flush();
        }
    }

    /**
     * Drains this tenant's buffer through the inherited flushBuffer, which ends in this class's
     * writeToDestination and so in the child, then flushes the child; it does nothing unless both
     * the manager and the buffer exist.
     */
    public synchronized void flushCurrentTenant() {
        String tid = getTenantIdentifier();
        final RollingFileManager manager = childManager.get(tid);
        final ByteBuffer buffer = childBuffer.get(tid);

        if (manager == null || buffer == null)
            return;

        flushBuffer(buffer);
        manager.flush();
    }

    @Override
    public synchronized ByteBuffer getByteBuffer() {
        String tid = getTenantIdentifier();
        ByteBuffer byteBuffer = childBuffer.get(tid);
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.wrap(new byte[factoryData.bufferSize]);
            childBuffer.set(tid, byteBuffer);
        }
        return byteBuffer;
    }

    /**
     * Create a new child {@code RollingFileManager}.
     *
     * @param tid the tenant identifier
     */
    protected synchronized void create(String tid) {
        // Idempotent: a tenant that already has a child keeps it, together with its policy and
        // buffer.
        if (childManager.get(tid) != null) {
            return;
        }

        final String fileName = LoggingServiceImpl.getFileNameForTenant(factoryData.fileName, tid);
        // we must modify the pattern to have tenant as pattern + indexing
        final String filePattern = LoggingServiceImpl.getFileNameForTenant(factoryData.pattern, tid);
        // we have to extract file size from the policy and create a new SizeBasedTriggeringPolicy
        final String maxFileSize = extractSize(factoryData.policy);

        // Only the size limit carries over to the child; any other policies inside a composite
        // policy are not applied per tenant.
        TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(maxFileSize);

        // log4j keys managers by name, and because fileName now includes the tenant, each tenant
        // gets its own file and rollover.
        final RollingFileManager manager = RollingFileManager.getFileManager(
                fileName, filePattern, factoryData.append, factoryData.bufferedIO, policy,
                factoryData.strategy, factoryData.advertiseURI, factoryData.layout, factoryData.bufferSize, factoryData.immediateFlush,
                factoryData.createOnDemand, factoryData.filePermissions, factoryData.fileOwner, factoryData.fileGroup, factoryData.configuration);

        // bind the policy to the new manager
        policy.initialize(manager);

        childManager.set(tid, manager);
        // set a buffer for this tid
        if (childBuffer.get(tid) == null) {
            childBuffer.set(tid, ByteBuffer.wrap(new byte[factoryData.bufferSize]));
        }
    }

    protected synchronized void close(String tid) {
        // Both entries are removed before closing, so calls arriving during the close find nothing
        // and fall back to the usual missing-child handling.
        final RollingFileManager manager = childManager.remove(tid);
        final ByteBuffer buffer = childBuffer.remove(tid);
        if (manager != null) {
            try {
                // Drains what the tenant's buffer still holds into the child, then runs the
                // protected AbstractManager.close, then the public close; each step prints its
                // own failure, so one failing does not stop the other and nothing is thrown.
                if (buffer != null) {
                    manager.drain(buffer);
                }
                streamCloseMethod.invoke(manager);
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException e1) {
                e1.printStackTrace();
            }
            try {
                manager.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {

        // For each tenant that eachTenantNoException visits, the closure takes the manager and the
        // buffer from the no-argument get() and drains and closes them as close(tid) does.
        childManager.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                final RollingFileManager manager = childManager.get();
                final ByteBuffer buffer = childBuffer.get();
                try {
                    if (buffer != null) {
                        manager.drain(buffer);
                    }
                    streamCloseMethod.invoke(manager);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }

                try {
                    manager.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Clearing the maps afterwards lets a later master-tenant write build a fresh child
        // through getRollingFileManager.
        childManager.removeAll();
        childBuffer.removeAll();
    }

    /**
     * Should never be called.
     * @return null.
     */
    protected OutputStream getOutputStream() {
        return null;
    }

    /**
     * No child is created here, so the master tenant's rollover checks do nothing until its first
     * write has created one.
     */
    public synchronized void checkRollover(final LogEvent event) {
        String tid = getTenantIdentifier();
        final RollingFileManager manager = childManager.get(tid);
        if (manager != null) {
            manager.checkRollover(event);
        }
    }
    //get MT logging context
    private RollingFileManager getRollingFileManager() {
        String tid = getTenantIdentifier();
        RollingFileManager manager = childManager.get(tid);
        if (manager == null) {
            // to count for the old log writes which are done
            // after application shutdown and removeAll, we must create a new RFA for master
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                create(tid);
                manager = childManager.get(tid);
            }
        }
        return manager;
    }

    private String getTenantIdentifier() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // A null id maps to "0", so calls without a tenant context share the key "0".
        return tid == null ? "0" : tid;
    }

    /**
     * Returns the <code>MtRollingFileManager</code> for a File.
     * @param fileName The file name.
     * @param pattern The pattern for rolled over files.
     * @param append If true, events are appended to the file.
     * @param bufferedIO true if data should be buffered before being written.
     * @param policy The triggering policy.
     * @param strategy The rollover strategy.
     * @param advertiseURI the URI to use when advertising the file
     * @param layout The Layout.
     * @param bufferSize buffer size for buffered IO
     * @param createOnDemand true if you want to lazy-create the file (a.k.a. on-demand.)
     * @param filePermissions File permissions that are applied to newly created files
     * @param fileOwner The owner of newly created files.
     * @param fileGroup The group of newly created files.
     * @return A MtRollingFileManager.
     */
    public static MtRollingFileManager getFileManager(final String fileName, final String pattern, final boolean append,
                                                      final boolean bufferedIO, final TriggeringPolicy policy,
                                                      final RolloverStrategy strategy, final String advertiseURI,
                                                      final Layout<? extends Serializable> layout, final int bufferSize,
                                                      final boolean immediateFlush, final boolean createOnDemand,
                                                      final boolean writeHeader,
                                                      final String filePermissions, final String fileOwner,
                                                      final String fileGroup, final Configuration configuration) {
        // getManager returns the manager already registered under fileName when there is one, and
        // the factory, with this FactoryData, is used only when none exists; the cast holds
        // because this factory creates only MtRollingFileManager.
        return (MtRollingFileManager) getManager(fileName,
                new FactoryData(fileName, pattern, append, bufferedIO, policy, strategy, advertiseURI, layout, bufferSize,
                        immediateFlush, createOnDemand, writeHeader, filePermissions, fileOwner, fileGroup, configuration), factory);
    }

    /**
     * Turns the configured policy into a size string for SizeBasedTriggeringPolicy.createPolicy,
     * defaulting to "10 MB".
     */
    private String extractSize(TriggeringPolicy policy) {
        String size = "10 MB";
        try {
            // A plain size-based policy gives its own size, and a composite one is searched for a
            // size-based policy; any other policy leaves the default in place.
            if (policy instanceof SizeBasedTriggeringPolicy) {
                size = String.valueOf(((SizeBasedTriggeringPolicy) policy).getMaxFileSize());
            } else if (policy instanceof CompositeTriggeringPolicy) {
                CompositeTriggeringPolicy ctp = (CompositeTriggeringPolicy) factoryData.policy;
                // Reads the private fields "triggeringPolicies" and "maxFileSize" through reflection because
                // their values are not available through this code's public calls.
                Field field = policy.getClass().getDeclaredField("triggeringPolicies");
                field.setAccessible(true);
                TriggeringPolicy[] policies = (TriggeringPolicy[]) field.get(ctp);
                for (TriggeringPolicy tp : policies) {
                    if (tp instanceof SizeBasedTriggeringPolicy) {
                        field = tp.getClass().getDeclaredField("maxFileSize");
                        field.setAccessible(true);
                        long maxSize = (long) field.get(tp);
                        // The size in bytes, which createPolicy reads without a unit: 1572864
                        // bytes (1.5 MB) gives "1572864".
                        size = String.valueOf(maxSize);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return size;
    }

    /**
     * Factory to create a MtRollingFileManager.
     */
    private static class MtRollingFileManagerFactory implements ManagerFactory<MtRollingFileManager, FactoryData> {

        @Override
        public MtRollingFileManager createManager(final String name, final FactoryData data) {
            // A bufferSize of 0 or less gives this router no buffer of its own; the per-tenant
            // buffers are created separately.
            final ByteBuffer buffer = data.bufferSize > 0 ? ByteBuffer.wrap(new byte[data.bufferSize]) : null;
            // The context, file name and stream are all null, so this instance only routes and
            // never opens a file; locking is always off.
            return new MtRollingFileManager(null, null, null, data.append,
                    false, data.createOnDemand, data.advertiseURI, data.layout, data.filePermissions, data.fileOwner,
                    data.fileGroup, data.writeHeader, buffer).setFactoryData(data);
        }
    }

    /**
     * Data to pass to factory for manager creation.
     */
    private static class FactoryData {
        /**
         * Captured once at creation and read by create for every tenant, so all tenants share
         * these settings apart from the file name, the pattern and the size policy.
         */
        private final String fileName;
        private final String pattern;
        private final boolean append;
        private final boolean bufferedIO;
        private final int bufferSize;
        private final boolean immediateFlush;
        private final boolean createOnDemand;
        private final boolean writeHeader;
        private final String filePermissions;
        private final String fileOwner;
        private final String fileGroup;
        private final Configuration configuration;
        private final TriggeringPolicy policy;
        private final RolloverStrategy strategy;
        private final String advertiseURI;
        private final Layout<? extends Serializable> layout;

        /**
         * Constructor.
         * @param pattern The pattern.
         * @param append The append flag.
         * @param bufferedIO true if IO should be buffered.
         * @param policy The TriggeringPolicy.
         * @param strategy The rollover strategy.
         * @param advertiseURI The URI to use when advertising the file.
         * @param layout The Layout.
         * @param createOnDemand true if you want to lazy-create the file (a.k.a. on-demand.)
         * @param filePermissions File permissions that are applied to newly created files
         * @param fileOwner The owner of newly created files.
         * @param fileGroup The group of newly created files.
         */
        public FactoryData(final String fileName, final String pattern, final boolean append,
                           final boolean bufferedIO, final TriggeringPolicy policy, final RolloverStrategy strategy, final String advertiseURI,
                           final Layout<? extends Serializable> layout, final int bufferSize, final boolean immediateFlush, final boolean createOnDemand,
                           final boolean writeHeader,
                           final String filePermissions, final String fileOwner, final String fileGroup, final Configuration config) {
            this.fileName = fileName;
            this.pattern = pattern;
            this.append = append;
            this.bufferedIO = bufferedIO;
            this.bufferSize = bufferSize;
            this.policy = policy;
            this.strategy = strategy;
            this.advertiseURI = advertiseURI;
            this.layout = layout;
            this.immediateFlush = immediateFlush;
            this.createOnDemand = createOnDemand;
            this.writeHeader = writeHeader;
            this.filePermissions = filePermissions;
            this.fileOwner = fileOwner;
            this.fileGroup = fileGroup;
            this.configuration = config;
        }
    }
}
