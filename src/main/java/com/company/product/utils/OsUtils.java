/*
 * Detects the OS and runs shell commands, capturing their output.
 */
package com.company.product.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OsUtils {
    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getOsName().toLowerCase().startsWith("windows");
    }

    public static String execReadToString(String command, boolean redirectErrorStream) throws IOException, InterruptedException {
        // A timeout of 0 waits without limit.
        return execReadToString(command, redirectErrorStream, 0);
    }

    /** Runs the command through the shell and returns its output; a timeout above 0 kills it when exceeded. */
    public static String execReadToString(String command, boolean redirectErrorStream, long timeoutMs) throws IOException, InterruptedException {
        // The whole command goes to the shell as one string, so pipes and quoting inside it work.
        List<String> shell = isWindows() ? List.of("cmd", "/c", command) : List.of("sh", "-c", command);
        Process process = new ProcessBuilder(shell).redirectErrorStream(redirectErrorStream).start();
        // Closing stdin gives a command that reads input an immediate end of file.
        process.getOutputStream().close();
        StringBuilder out = new StringBuilder();
        // Output is drained on its own thread, so a full pipe buffer cannot stall the process
        // while this thread waits.
        Thread reader = new Thread(() -> {
            try {
                out.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        reader.start();
        // On timeout the process is killed and an IOException is thrown with the command in its
        // message.
        if (timeoutMs > 0 && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new IOException("timed out: " + command);
        }
        process.waitFor();
        // Joining ensures all output is appended before it is returned; stderr is captured only
        // when redirectErrorStream is true.
        reader.join();
        return out.toString();
    }
}
