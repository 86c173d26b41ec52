/*
 * Sends SNMP messages over one reused outbound TCP socket, with a single timer deadline covering
 * both the connect and the write. sendMessage creates the socket lazily and connects it on first
 * use, and again when the target changes. It also schedules a task on a shared daemon timer that
 * closes the socket if time runs out, which makes a blocked connect or write fail. Any failure or
 * expiry drops the socket, so the next send starts with a fresh one. close marks the transport
 * unusable for good, and listen only sets a flag because nothing is ever received.
 */
package com.company.product.services.util.expert.snmp.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.TransportStateReference;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.TransportType;

/**
 * Outgoing SNMP TCP transport with a strict deadline covering connection and
 * write.
 */
class SnmpBlockingTcpTransport extends AbstractTransportMapping<TcpAddress> {

    /**
     * All instances share this one-thread timer, while each instance's sends are serialized by its
     * own lock.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
            createDeadlineTimer();

    /**
     * Guarded by the instance lock; null means the next send creates and connects a new socket.
     */
    private Socket socket;
    private volatile boolean listening;
    private volatile boolean closed;

    SnmpBlockingTcpTransport() {
    }

    @Override
    public synchronized void sendMessage(
            TcpAddress address,
            byte[] message,
            TransportStateReference tmStateReference,
            long timeoutMillis,
            int maxRetries) throws IOException {
        if (closed) {
            throw new IOException("The SNMP transport is closed");
        }

        // Socket.connect takes an int, so the value is clamped: 0 or a negative value becomes 1,
        // and anything above Integer.MAX_VALUE is capped there; 5000 stays 5000.
        int timeout = (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, timeoutMillis));
        InetSocketAddress target = new InetSocketAddress(address.getInetAddress(), address.getPort());
        // A socket connected to another target is dropped, so each message goes where it is sent.
        if (socket != null && socket.isConnected() && !target.equals(socket.getRemoteSocketAddress())) {
            closeSocket();
        }
        if (socket == null) {
            socket = new Socket();
        }
        // The deadline task captures this local, so it closes this call's socket even after the
        // field has been nulled.
        Socket connection = socket;

        // Set only by the timer, so a close forced by the deadline can be told apart from an
        // ordinary I/O failure.
        AtomicBoolean expired = new AtomicBoolean();
        ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
            expired.set(true);
            closeQuietly(connection);
        }, timeout, TimeUnit.MILLISECONDS);

        try {
            // A reused, already connected socket skips straight to the write, which the deadline
            // still covers.
            if (!connection.isConnected()) {
                connection.setTcpNoDelay(true);
                connection.connect(target, timeout);
            }
            OutputStream out = connection.getOutputStream();
            out.write(message);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A failed socket is never reused, so a half-written stream cannot carry the next
            // message.
            closeSocket();
            // When the timer fired, the exception comes from the forced close, so it is reported
            // as a timeout instead.
            if (expired.get()) {
                throw new SocketTimeoutException(
                        "The SNMP trap was not sent within " + timeout + " ms");
            }
            throw e instanceof IOException
                    ? (IOException) e
                    : new IOException(e);
        } finally {
            // Passing false avoids interrupting a close that is already running; with
            // remove-on-cancel, a pending task leaves the queue.
            deadline.cancel(false);
        }

        // The deadline can fire after the write succeeded but before the cancel; the timer has
        // then closed the socket, so the field is cleared and a timeout is still reported.
        if (expired.get()) {
            closeSocket();
            throw new SocketTimeoutException(
                    "The SNMP trap was not sent within " + timeout + " ms");
        }
    }

    @Override
    public synchronized void close() {
        // Set first, so any later send fails at once; shutdownOutput lets buffered data go out
        // before the close.
        closed = true;
        listening = false;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
        closeSocket();
    }

    private void closeSocket() {
        closeQuietly(socket);
        socket = null;
    }

    private static void closeQuietly(Socket connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A daemon thread never keeps the JVM alive, and the core thread exits after 60 idle seconds.
     */
    private static ScheduledThreadPoolExecutor createDeadlineTimer() {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1,
                runnable -> {
                    Thread thread = new Thread(runnable,
                            "SNMP trap send deadline");
                    thread.setDaemon(true);
                    return thread;
                });
        timer.setRemoveOnCancelPolicy(true);
        timer.setKeepAliveTime(60, TimeUnit.SECONDS);
        timer.allowCoreThreadTimeOut(true);
        return timer;
    }

    @Override
    public void listen() {
        listening = true;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    /**
     * Sender-only transport: there is no listen address.
     */
    @Override
    public TcpAddress getListenAddress() {
        return null;
    }

    @Override
    public int getMaxInboundMessageSize() {
        return 65535;
    }

    @Override
    public TransportType getSupportedTransportType() {
        return TransportType.sender;
    }

    @Override
    public Class<? extends Address> getSupportedAddressClass() {
        return TcpAddress.class;
    }
}
