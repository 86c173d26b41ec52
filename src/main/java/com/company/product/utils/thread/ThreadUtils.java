/*
 * Writes a thread dump to the given stream: a header line, then for each live thread a blank line,
 * a summary line built from the thread and the JVM's thread bean, and its stack frames.
 */
package com.company.product.utils.thread;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.function.LongFunction;

public class ThreadUtils {
    /** Prints every live thread with its CPU time and stack; frames of the given package are marked with '*'. */
    public static void dumpStack(PrintStream out, String ownPackage, LongFunction<String> durationRenderer, String header) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        out.println("Thread dump " + header);
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            // getThreadCpuTime gives nanoseconds, or -1 if the thread has ended or CPU timing is
            // disabled; either way -1 leaves the cpu field out of the line.
            long cpu = bean.isThreadCpuTimeSupported() ? bean.getThreadCpuTime(t.getId()) : -1;
            ThreadInfo info = bean.getThreadInfo(t.getId());
            out.println();
            // The renderer receives whole milliseconds, for example 2,500,000,000 ns becomes 2500.
            out.println("\"" + t.getName() + "\" id=" + t.getId() + " daemon=" + t.isDaemon() + " state=" + t.getState()
                    + (cpu >= 0 ? " cpu=" + durationRenderer.apply(cpu / 1000000) : "")
                    + (info != null && info.getLockName() != null ? " waiting on " + info.getLockName() : ""));
            for (StackTraceElement element : entry.getValue()) {
                out.println((element.getClassName().startsWith(ownPackage) ? "  * at " : "    at ") + element);
            }
        }
    }
}
