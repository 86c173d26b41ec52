/*
 * Writes a text report of the host's storage hardware, block-device settings, memory tunables and
 * live disk activity into a support bundle. On Linux, a worker thread reads sysfs and procfs files
 * into a buffer and samples /proc/diskstats twice to turn counter deltas into rates; the caller
 * prints that buffer at a deadline even if the worker is stuck. On Windows, two embedded
 * PowerShell scripts and an fsutil call run through runProcess, which drains stdout on its own
 * thread under a byte cap. A static flag allows one Linux probe at a time, and a static semaphore
 * caps how many output readers may stay blocked.
 */
package com.company.product.services.support.core.operations;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects host storage hardware and disk-activity details: device models, queue and scheduler settings, disk-counter snapshots and file-cache
 * statistics.
 */
final class SystemStorageInfoDumper {

    /**
     * The gap between the two /proc/diskstats snapshots from which the disk activity rates are derived.
     */
    static final long DISKSTATS_SAMPLE_INTERVAL_MS = 3_000;

    /**
     * Upper bound on the whole Linux storage probe, sampling interval included. Once it elapses the probe stops and whatever it has written so far is
     * reported, so a sysfs/procfs read blocked in the kernel can never stall the bundle.
     */
    private static final long LINUX_PROBE_DEADLINE_MS = 30_000;

    /**
     * Watchdog of the PowerShell probes.
     */
    private static final long POWERSHELL_TIMEOUT_MS = 30_000;

    /**
     * Watchdog of short helper commands.
     */
    private static final long COMMAND_TIMEOUT_MS = 10_000;

    /**
     * Bounds two waits in runProcess: the wait for a force-killed process to exit, and the join on
     * its output reader.
     */
    private static final long KILL_WAIT_MS = 2_000;

    /**
     * Caps a single file read and a single command's captured output at 262144 bytes; anything
     * beyond it is dropped and flagged as truncated.
     */
    private static final int MAX_FILE_BYTES = 256 * 1024;

    /**
     * Longest attribute value kept after trimming; longer first lines are cut to this many
     * characters.
     */
    private static final int MAX_ATTRIBUTE_CHARS = 256;

    /**
     * /proc/diskstats sector counts and the sysfs "size" attribute both count 512-byte units,
     * whatever the device's real block size is, so one constant serves both conversions.
     */
    private static final long SECTOR_BYTES = 512;

    /**
     * Divisor for the GiB figure printed next to a block device's byte size.
     */
    private static final double BYTES_PER_GIB = 1024.0 * 1024.0 * 1024.0;

    /**
     * Divisor that turns sector deltas, once converted to bytes, into the rMB/s and wMB/s figures.
     */
    private static final double BYTES_PER_MIB = 1024.0 * 1024.0;

    private static final double MILLIS_PER_SECOND = 1000.0;

    /**
     * A diskstats row is major, minor and name followed by at least 11 counters, so 3 + 11 = 14
     * fields is the minimum accepted; rows with more fields parse the same way and the extra
     * fields are ignored.
     */
    private static final int DISKSTATS_FIELDS = 14;

    /**
     * Zero-based index of the "I/O operations currently in flight" field of a diskstats row; being an instantaneous value rather than a cumulative counter, it
     * is not a delta-safe counter and must be excluded from counter-wrap checks.
     */
    private static final int IN_FLIGHT_INDEX = 8;

    /**
     * Guards against a second Linux probe being started while an earlier one is still stuck inside a kernel call that ignores interruption and timeouts.
     */
    private static final AtomicBoolean LINUX_PROBE_RUNNING = new AtomicBoolean();

    /**
     * Bounds how many command outputs can pile up while their draining threads are still blocked. A probe that leaves a descendant holding its output
     * pipe(s) open leaves its reader thread blocked in read() indefinitely, so each timed-out blocking command parks one thread. Once this many readers are
     * held up, further blocking commands fail fast instead of accumulating another parked thread.
     */
    private static final Semaphore OUTPUT_READERS = new Semaphore(4);

    // ---------------------------------------------------------------------------------------------
    // Linux section
    // ---------------------------------------------------------------------------------------------

    private static final List<String> DMI_ATTRIBUTES = asList(
        "sys_vendor",
        "product_name",
        "product_version",
        "board_vendor",
        "board_name",
        "bios_vendor",
        "bios_version",
        "bios_date"
    );

    /**
     * Read from /proc/sys/vm; each name is a file there, and only those that exist and are
     * non-empty are printed.
     */
    private static final List<String> VM_TUNABLES = asList(
        "dirty_ratio",
        "dirty_background_ratio",
        "dirty_bytes",
        "dirty_background_bytes",
        "dirty_expire_centisecs",
        "dirty_writeback_centisecs",
        "swappiness",
        "vfs_cache_pressure",
        "min_free_kbytes",
        "overcommit_memory"
    );

    /**
     * Read from each device's queue directory and printed without a key prefix.
     */
    private static final List<String> QUEUE_ATTRIBUTES = asList(
        "rotational",
        "scheduler",
        "nr_requests",
        "read_ahead_kb",
        "max_sectors_kb",
        "logical_block_size",
        "physical_block_size",
        "write_cache",
        "discard_max_bytes"
    );

    /**
     * Read from each device's device directory; devices without one, such as virtual ones, just
     * lack these keys.
     */
    private static final List<String> DEVICE_ATTRIBUTES = asList(
        "vendor",
        "model",
        "rev",
        "firmware_rev",
        "transport"
    );

    /**
     * Read from the md directory and printed with an "md_" prefix so that "level" and similar
     * names stay distinct from other keys.
     */
    private static final List<String> MD_ATTRIBUTES = asList(
        "level",
        "raid_disks",
        "chunk_size",
        "array_state",
        "sync_action"
    );

    /**
     * Read from every indexN cache directory of cpu0 only.
     */
    private static final List<String> CPU_CACHE_ATTRIBUTES = asList(
        "level",
        "type",
        "size",
        "ways_of_associativity",
        "shared_cpu_list"
    );

    /**
     * Each name is a file under /proc/pressure, printed in full in this order.
     */
    private static final List<String> PRESSURE_RESOURCES = asList("cpu", "io", "memory");

    /**
     * No instances; every member is static.
     */
    private SystemStorageInfoDumper() {
    }

    // ---------------------------------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------------------------------

    static void dumpLinux(final PrintStream osw) {
        // Catch everything so a failing probe never breaks the rest of the bundle.
        try {
            // Any Throwable, errors included, ends as one marker line, so the caller's later
            // sections still run.
            dumpLinuxWithDeadline(osw);
        } catch (final Throwable t) {
            // Only the exception's simple class name is printed, not its message or stack trace.
            osw.println(">storage details: <unavailable: " + t.getClass().getSimpleName() + ">");
        }
    }

    /**
     * Runs the probe on a daemon thread into a buffer and writes the buffer out once the probe finished, or once the deadline elapsed, so a probe blocked
     * on a device cannot stall the caller.
     */
    private static void dumpLinuxWithDeadline(final PrintStream osw) {
        // The flag is cleared only by the worker's finally block, so a worker still blocked in a
        // read keeps every later call on this skip path instead of stacking another stuck thread.
        if (!LINUX_PROBE_RUNNING.compareAndSet(false, true)) {
            osw.println(">storage details: <skipped: an earlier probe is still blocked on a device>");
            return;
        }

        // Both locals are assigned only inside the try below; its catch returns, so they are
        // definitely assigned afterwards.
        final ByteArrayOutputStream buffer;
        final Thread worker;
        boolean interrupted;
        try {
            buffer = new ByteArrayOutputStream();
            // The worker writes to a private buffer rather than to osw, so nothing it emits after
            // the deadline can reach the caller's stream.
            worker = new Thread(
                () -> {
                    // Auto-flush is on and the stream is closed when the probe ends; everything it
                    // writes goes straight into the shared ByteArrayOutputStream.
                    try (final PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8)) {
                        dumpLinux(out, Paths.get("/sys"), Paths.get("/proc"), DISKSTATS_SAMPLE_INTERVAL_MS);
                    } finally {
                        // Released however the probe ends, normally or by exception; the only case
                        // that keeps it set is a thread that never returns.
                        LINUX_PROBE_RUNNING.set(false);
                    }
                },
                "support-bundle-storage-probe"
            );
            // A daemon thread does not keep the JVM alive if it stays blocked after the deadline.
            worker.setDaemon(true);
            worker.start();
            interrupted = false;
        } catch (final Throwable t) {
            // Thread creation or start failed, so no worker will ever clear the flag; it is
            // cleared here instead, or every later probe would be skipped.
            LINUX_PROBE_RUNNING.set(false);
            osw.println(">storage details: <unavailable: probe thread could not start>");
            return;
        }

        try {
            // Waits at most 30 s; returns early as soon as the worker finishes.
            worker.join(LINUX_PROBE_DEADLINE_MS);
        } catch (final InterruptedException e) {
            interrupted = true;
            Thread.currentThread().interrupt();
        }

        // Sampled before printing, so the trailing marker matches the state the buffer was read
        // in.
        final boolean stillRunning = worker.isAlive();
        // Whatever the worker has written so far is printed in every case, so a probe stuck in the
        // last section still shows all earlier sections.
        osw.print(buffer.toString(StandardCharsets.UTF_8));
        // Interruption takes precedence; a worker that also overran the deadline then gets only
        // the interrupted marker.
        if (interrupted) {
            osw.println(">storage details: <interrupted>");
        } else if (stillRunning) {
            osw.println(">storage details: <stopped waiting after " + LINUX_PROBE_DEADLINE_MS
                    + " ms; a sysfs/procfs read is blocked>");
        }
    }

    /**
     * Reads the whole Linux storage picture from the given roots (the real /sys and /proc in production, a synthetic tree in tests) and writes it to
     * {@code osw} in a stable layout.
     *
     * @param sampleIntervalMs the gap between the two /proc/diskstats snapshots
     */
    static void dumpLinux(final PrintStream osw, final Path sys, final Path proc, final long sampleIntervalMs) {
        // The roots are parameters so the same reader walks the real /sys and /proc or any tree
        // laid out the same way.
        dumpAttributes(osw, ">hardware (/sys/class/dmi/id): ", sys.resolve("class/dmi/id"), DMI_ATTRIBUTES);

        // Only cpu0's cache hierarchy is listed.
        dumpCpuCaches(osw, sys.resolve("devices/system/cpu/cpu0/cache"));

        // The VM settings are read directly from /proc/sys/vm.
        dumpAttributes(osw, ">page cache and VM settings (/proc/sys/vm): ", proc.resolve("sys/vm"), VM_TUNABLES);

        // Each dumpFile section is one line unless the file itself spans several; a missing file
        // prints "<unavailable>".
        dumpFile(osw, ">cat /proc/partitions: ", proc.resolve("partitions"));

        dumpFile(osw, ">cat /proc/mdstat: ", proc.resolve("mdstat"));

        // Listed once and reused, so the block-device rows and the disk-activity rows cover the
        // same filtered, sorted device names.
        final List<String> devices = listBlockDevices(sys);
        dumpBlockDevices(osw, sys, devices);

        // A missing pressure file is not an error; its line just reads "<unavailable>".
        for (final String resource : PRESSURE_RESOURCES) {
            dumpFile(osw, ">cat /proc/pressure/" + resource + ": ", proc.resolve("pressure").resolve(resource));
        }

        // Runs last: it sleeps for the sample interval, so every other section is already in the
        // buffer if the deadline cuts the probe off during the sleep.
        dumpDiskActivity(osw, proc.resolve("diskstats"), devices, sampleIntervalMs);
    }

// Windows section ----------------------------------------------------------------------------------

    static void dumpWindows(final PrintStream osw) {
        // Catch everything so a failing probe never breaks the rest of the bundle.
        try {
            // Same catch-all as the Linux entry point: one failing probe yields a single marker
            // line instead of an exception.
            dumpWindowsProbes(osw);
        } catch (final Throwable t) {
            osw.println(">storage details: <unavailable: " + t.getClass().getSimpleName() + ">");
        }
    }

    /**
     * The individual probes run one after another -- each of them can take seconds -- so the interruption flag is checked between them and the remaining
     * probes are skipped once the caller gives up.
     */
    private static void dumpWindowsProbes(final PrintStream osw) {
        // The "\n" after the title puts PowerShell's multi-line output on its own lines; a timeout
        // or failure still returns a string, so the title is always printed.
        osw.println(">hardware and storage (PowerShell): \n" + runProcess(powerShellCommand(WINDOWS_INVENTORY_SCRIPT), POWERSHELL_TIMEOUT_MS));
        // runProcess restores the interrupt flag when it catches an interruption, so this check
        // also sees an interrupt that arrived while a probe was running, not just between probes.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // This script sleeps 3 s between its two samples, inside the 30 s watchdog.
        osw.println(">disk activity and file cache (PowerShell): \n" + runProcess(powerShellCommand(WINDOWS_PERFORMANCE_SCRIPT), POWERSHELL_TIMEOUT_MS));
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // A shorter 10 s watchdog applies; a failure shows up as a marker after the title rather
        // than as a missing line.
        osw.println(">fsutil behavior query DisableDeleteNotify: " + runProcess(asList("fsutil", "behavior", "query", "DisableDeleteNotify"), COMMAND_TIMEOUT_MS));
    }

    /**
     * Wraps the PowerShell script in an -EncodedCommand invocation carrying the Base64 of the UTF-16 LE script.
     */
    static List<String> powerShellCommand(final String script) {
        // -EncodedCommand takes Base64 of the UTF-16 LE script text, which passes a multi-line
        // script with quotes and braces as one argument without any shell quoting.
        final String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // -NoProfile keeps user profile scripts out of the output, and -NonInteractive makes any
        // prompt fail rather than wait for input.
        return asList("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded);
    }

    // PowerShell scripts -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Hardware and storage inventory, one titled section per query; a failed query or its errors are reported inside its own section.
     */
    private static final String WINDOWS_INVENTORY_SCRIPT = """
        $ErrorActionPreference = 'SilentlyContinue'
        $ProgressPreference = 'SilentlyContinue'
        $WarningPreference = 'SilentlyContinue'
        try { [Console]::OutputEncoding = [System.Text.Encoding]::UTF8 } catch { }
        function Show-Section($title, $block) {
            "--- $title"
            $Error.Clear()
            $failed = $false
            try {
                $text = (& $block | Format-List | Out-String -Width 4096).Trim()
                if ($text) { $text } else { '<none>' }
            } catch { $failed = $true; "<failed: $($_.Exception.Message)>" }
            if (-not $failed -and $Error.Count -gt 0) {
                $messages = ($Error | ForEach-Object { $_.Exception.Message } | Select-Object -Unique) -join '; '
                "<errors: $messages>"
            }
            ''
        }
        Show-Section 'Computer' { Get-WmiObject Win32_ComputerSystem | Select-Object Manufacturer, Model,
            SystemType, NumberOfProcessors, NumberOfLogicalProcessors, TotalPhysicalMemory, HypervisorPresent }
        Show-Section 'Processor' { Get-WmiObject Win32_Processor | Select-Object Name, NumberOfCores,
            NumberOfLogicalProcessors, MaxClockSpeed, L2CacheSize, L3CacheSize }
        Show-Section 'Operating system' { Get-WmiObject Win32_OperatingSystem | Select-Object Caption, Version,
            BuildNumber, OSArchitecture, TotalVisibleMemorySize, FreePhysicalMemory, TotalVirtualMemorySize,
            FreeVirtualMemory }
        Show-Section 'Page files' { Get-WmiObject Win32_PageFileUsage | Select-Object Name, AllocatedBaseSize,
            CurrentUsage, PeakUsage }
        Show-Section 'Disk drives' { Get-WmiObject Win32_DiskDrive | Select-Object Index, Model, InterfaceType,
            MediaType, Size, Partitions, BytesPerSector, FirmwareRevision, Status }
        Show-Section 'Physical disks' { Get-PhysicalDisk | Select-Object DeviceId, FriendlyName, Model, MediaType,
            BusType, SpindleSpeed, Size, LogicalSectorSize, PhysicalSectorSize, HealthStatus, OperationalStatus,
            FirmwareVersion }
        Show-Section 'Disk write cache' { Get-PhysicalDisk | ForEach-Object {
            $p = $_ | Get-StorageAdvancedProperty
            New-Object PSObject -Property ([ordered]@{ DeviceId = $_.DeviceId; FriendlyName = $_.FriendlyName;
                IsDeviceCacheEnabled = $p.IsDeviceCacheEnabled; IsPowerProtected = $p.IsPowerProtected }) } }
        Show-Section 'Disks' { Get-Disk | Select-Object Number, FriendlyName, BusType, PartitionStyle, Size,
            AllocatedSize, OperationalStatus, IsBoot, IsSystem, IsReadOnly }
        Show-Section 'Storage pools' { Get-StoragePool | Where-Object { -not $_.IsPrimordial } |
            Select-Object FriendlyName, ResiliencySettingNameDefault, Size, AllocatedSize, HealthStatus,
            OperationalStatus }
        Show-Section 'Virtual disks' { Get-VirtualDisk | Select-Object FriendlyName, ResiliencySettingName,
            NumberOfColumns, NumberOfDataCopies, PhysicalDiskRedundancy, Interleave, WriteCacheSize,
            ProvisioningType, Size, HealthStatus, OperationalStatus }
        Show-Section 'Volumes' { Get-Volume | Select-Object DriveLetter, FileSystemLabel, FileSystem, DriveType,
            AllocationUnitSize, Size, SizeRemaining, HealthStatus }
        Show-Section 'Logical disks' { Get-WmiObject Win32_LogicalDisk | Select-Object DeviceID, DriveType,
            FileSystem, Size, FreeSpace, ProviderName }
        """;

    /**
     * Two raw-counter samples of every physical disk, 3 s apart, turned into rates, latencies and queue figures, followed by the formatted memory and
     * file-cache counters.
     */
    private static final String WINDOWS_PERFORMANCE_SCRIPT = """
        $ErrorActionPreference = 'SilentlyContinue'
        $ProgressPreference = 'SilentlyContinue'
        $WarningPreference = 'SilentlyContinue'
        try { [Console]::OutputEncoding = [System.Text.Encoding]::UTF8 } catch { }
        function Get-Delta($now, $before) {
            $d = [double]$now - [double]$before
            if ($d -lt 0) { $d += 4294967296.0 }
            return $d
        }
        "--- Physical disk activity (3 s sample, latency in ms)"
        try {
            $first = @{}
            Get-WmiObject Win32_PerfRawData_PerfDisk_PhysicalDisk -ErrorAction Stop |
                ForEach-Object { $first[$_.Name] = $_ }
            if ($first.Count -eq 0) { '<none>' }
            Start-Sleep -Seconds 3
            Get-WmiObject Win32_PerfRawData_PerfDisk_PhysicalDisk -ErrorAction Stop | ForEach-Object {
                $p = $first[$_.Name]
                $c = $_
                $reset = $false
                if ($p -ne $null) {
                    foreach ($n in 'Timestamp_PerfTime', 'Timestamp_Sys100NS', 'DiskReadBytesPersec',
                        'DiskWriteBytesPersec', 'AvgDiskReadQueueLength', 'AvgDiskWriteQueueLength',
                        'AvgDiskQueueLength', 'PercentIdleTime') {
                        if ([double]$c.$n -lt [double]$p.$n) { $reset = $true } }
                    if ([double]$c.Timestamp_PerfTime -eq [double]$p.Timestamp_PerfTime -or
                        [double]$c.Timestamp_Sys100NS -eq [double]$p.Timestamp_Sys100NS -or
                        [double]$c.Frequency_PerfTime -le 0) { $reset = $true }
                }
                if ($reset) { '{0}: <counters reset or unusable between samples>' -f $c.Name }
                elseif ($p -ne $null) {
                    $secs =([double]$_.Timestamp_PerfTime - [double]$p.Timestamp_PerfTime) /
                        [double]$_.Frequency_PerfTime
                    $sys100ns = [double]$_.Timestamp_Sys100NS - [double]$p.Timestamp_Sys100NS
                    $reads = Get-Delta $_.DiskReadsPersec $p.DiskReadsPersec
                    $writes = Get-Delta $_.DiskWritesPersec $p.DiskWritesPersec
                    $readMs = 0; $writeMs = 0; $idle = 0; $queue = 0
                    if ($reads -gt 0) { $readMs = ([double]$_.AvgDiskReadQueueLength -
                        [double]$p.AvgDiskReadQueueLength) / $reads / 10000 }
                    if ($writes -gt 0) { $writeMs = ([double]$_.AvgDiskWriteQueueLength -
                        [double]$p.AvgDiskWriteQueueLength) / $writes / 10000 }
                    if ($sys100ns -gt 0) {
                        $idle = ([double]$_.PercentIdleTime - [double]$p.PercentIdleTime) / $sys100ns * 100
                        $queue = ([double]$_.AvgDiskQueueLength - [double]$p.AvgDiskQueueLength) / $sys100ns }
                    $readBytes = [double]$_.DiskReadBytesPersec - [double]$p.DiskReadBytesPersec
                    $writeBytes = [double]$_.DiskWriteBytesPersec - [double]$p.DiskWriteBytesPersec
                    $line = '{0}: reads/s={1:F1} writes/s={2:F1} readMB/s={3:F2} writeMB/s={4:F2} ' +
                        'readLatencyMs={5:F2} writeLatencyMs={6:F2} avgQueue={7:F2} queueNow={8} idlePercent={9:F1}'
                    [string]::Format([Globalization.CultureInfo]::InvariantCulture, $line, $_.Name, ($reads / $secs),
                        ($writes / $secs), ($readBytes / $secs / 1048576), ($writeBytes / $secs / 1048576), $readMs,
                        $writeMs, $queue, $_.CurrentDiskQueueLength, $idle)
                }
            }
        } catch { "<failed: $($_.Exception.Message)>" }
        ''
        '--- Memory and file cache'
        try {
            $text = (Get-WmiObject Win32_PerfFormattedData_PerfOS_Memory -ErrorAction Stop |
                Select-Object AvailableMBytes, CacheBytes, CacheBytesPeak, SystemCacheResidentBytes,
                ModifiedPageListBytes, StandbyCacheNormalPriorityBytes, StandbyCacheReserveBytes, CommittedBytes,
                CommitLimit, PagesPersec | Format-List | Out-String -Width 4096).Trim()
            if ($text) { $text } else { '<none>' }
        } catch { "<failed: $($_.Exception.Message)>" }
        """;

    /**
     * Runs a command with a watchdog and returns its stdout, capped at MAX_FILE_BYTES, followed by
     * markers in a fixed order: "<truncated>", "<output capture incomplete>", then the timeout,
     * exit-code, interruption or failure marker. It never throws. For example, a command that
     * prints 300 KiB and then hangs returns its first 256 KiB, "<truncated>", possibly "<output
     * capture incomplete>", and "<timed out after 30000 ms>".
     */
    static String runProcess(final List<String> command, final long timeoutMs) {
        // Fresh buffer and flags for each call, so a reader that outlives this call can only write
        // into objects no one reads any more.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final AtomicBoolean truncated = new AtomicBoolean();
        final AtomicBoolean complete = new AtomicBoolean();

        // A process whose descendant keeps an output pipe open never closes the pipe's write end, so its draining thread blocks in read() until every
        // holder dies -- daemons can hold it open indefinitely -- and interrupt()/destroy() do not unblock it. Per-run output buffers let a late
        // finisher taint only its own output; this counter bounds the damage the other way: stuck readers pile up process wide, so with enough of them
        // parked, new blocking calls fail fast instead of adding another parked thread per timed-out command.
        if (!OUTPUT_READERS.tryAcquire()) {
            // No process is started on this path, so no permit is taken and none is released.
            return "<skipped: output of earlier probes is still held open by their descendant processes>";
        }
        // Decides who returns the permit: the reader thread once it has started, otherwise the
        // finally block below.
        boolean readerStarted = false;
        Process process = null;
        // Stays null on a clean zero exit; any other outcome sets it, and a non-null value also
        // makes the finally block kill the process.
        String marker = null;
        try {
            // Stderr is discarded rather than piped, so a chatty stderr can never fill a pipe no
            // one reads and stall the child.
            process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();

            // Closing stdin gives the child end-of-input right away instead of leaving it waiting
            // for input that never comes.
            process.getOutputStream().close();
            final InputStream stdout = process.getInputStream();
            // Draining runs concurrently with waitFor; a child that fills the stdout pipe blocks
            // until it is read, so reading only after exit could leave a large-output command hung
            // until the timeout.
            final Thread reader = new Thread(() -> {
                try {
                    drainCapped(stdout, output, truncated, complete);
                } finally {
                    // The permit is held for as long as the reader runs, so a reader parked on a
                    // pipe held open by a descendant keeps using up one of the four permits.
                    OUTPUT_READERS.release();
                }
            }, "support-bundle-probe-output");
            reader.setDaemon(true);
            reader.start();
            // Set only after start() returns; if start() throws, the permit is still owned by this
            // method.
            readerStarted = true;

            // A false return means the deadline passed with the process still alive.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Waits up to 2 s for the kill to take effect before reporting; the result of this
                // wait is not checked.
                process.destroyForcibly().waitFor(KILL_WAIT_MS, TimeUnit.MILLISECONDS);
                marker = "<timed out after " + timeoutMs + " ms>";
            } else if (process.exitValue() != 0) {
                // exitValue is read only after waitFor returned true, so it cannot throw
                // IllegalThreadStateException here.
                marker = "<exit code " + process.exitValue() + ">";
            }

            // Bounded join: a reader still blocked after 2 s is left behind, and its incomplete
            // capture is reported through the complete flag below.
            reader.join(KILL_WAIT_MS);
        } catch (final InterruptedException e) {
            // Restores the flag that InterruptedException cleared, so callers such as
            // dumpWindowsProbes can see it.
            Thread.currentThread().interrupt();
            marker = "<interrupted>";
        } catch (final Throwable t) {
            // Covers start() failing, for example with an IOException when the executable cannot
            // be found; any partial output already captured is still returned ahead of this
            // marker.
            marker = "<no output (command failed)>";
        } finally {
            // Returns the permit taken by tryAcquire when no reader ever took ownership of it.
            if (!readerStarted) {
                OUTPUT_READERS.release();
            }
            // Kills the process on every non-clean outcome, including an interruption during
            // waitFor, so no child outlives the call by the caller's choice.
            if (marker != null && process != null) {
                process.destroyForcibly();
            }
        }

        // Read once into locals; the reader may still be running, and these snapshots decide which
        // markers are appended.
        final boolean ended = complete.get();
        final boolean cut = truncated.get();
        // Decoded as UTF-8 whatever the child's console encoding; the PowerShell scripts switch
        // their output encoding to UTF-8 to match.
        final StringBuilder result = new StringBuilder(output.toString(StandardCharsets.UTF_8));
        if (cut) {
            appendLine(result, "<truncated>");
        }
        // Only meaningful when a reader ran: complete is set only on end-of-stream, so a reader
        // still blocked or one that failed on an I/O error both land here.
        if (readerStarted && !ended) {
            appendLine(result, "<output capture incomplete>");
        }
        if (marker != null) {
            appendLine(result, marker);
        }
        return result.toString();
    }

    /**
     * Adds a newline only when the text is non-empty, so a command with no output returns just its
     * marker, with no leading blank line.
     */
    private static void appendLine(final StringBuilder text, final String line) {
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    /**
     * Drains a stream into a buffer the caller owns, keeping at most {@code MAX_FILE_BYTES} of it. The buffer is deliberately not shared with the caller:
     * once the caller stops waiting, a descendant that escaped its watchdog can still write into the stream, and that late output must not turn up inside
     * a later section of the bundle.
     */
    private static void drainCapped(
        final InputStream in,
        final ByteArrayOutputStream out,
        final AtomicBoolean truncated,
        final AtomicBoolean complete
    ) {
        // Closing the stream when draining ends releases the pipe handle on this side.
        try (final InputStream stream = in) {
            final byte[] chunk = new byte[8192];
            int count;
            // Reading continues past the cap, discarding the surplus, so the child never blocks on
            // a full pipe while its output is being thrown away.
            while ((count = stream.read(chunk)) != -1) {
                // Example: with 260000 bytes kept and an 8192-byte chunk, room is 2144, so 2144
                // bytes are written and truncated is set; after that room is 0 and later chunks
                // are only counted as overflow.
                final int room = MAX_FILE_BYTES - out.size();
                if (count > room) {
                    truncated.set(true);
                }
                // room can reach 0 but never goes negative, because at most room bytes are ever
                // written.
                if (room > 0) {
                    out.write(chunk, 0, Math.min(count, room));
                }
            }
            // Reached only at end-of-stream; an exception skips it, which the caller reports as an
            // incomplete capture.
            complete.set(true);
        } catch (final IOException | RuntimeException e) {
            // a broken pipe just ends the capture; the caller reports it as incomplete
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Linux helpers
    // ---------------------------------------------------------------------------------------------

    static List<String> listBlockDevices(final Path sys) {
        // Lists the names under /sys/block, leaving out loop and ram devices, and sorts them so
        // the output order is stable across runs.
        try (final Stream<Path> entries = Files.list(sys.resolve("block"))) {
            return entries
                    .map(p -> p.getFileName().toString())
                    .filter(name -> !name.startsWith("loop") && !name.startsWith("ram"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (final Throwable t) {
            // A missing or unreadable /sys/block yields an empty list, which both the block-device
            // and the disk-activity sections treat as unavailable.
            return Collections.emptyList();
        }
    }

    /**
     * Prints one row per device; a failure on one device replaces only that device's row.
     */
    static void dumpBlockDevices(final PrintStream osw, final Path sys, final List<String> devices) {
        // An empty list means /sys/block could not be listed or held only filtered devices; either
        // way a single unavailable line is printed.
        if (devices.isEmpty()) {
            osw.println(">block devices (/sys/block): <unavailable>");
            return;
        }
        osw.println(">block devices (/sys/block): ");
        for (final String device : devices) {
            String row;
            try {
                row = describeBlockDevice(sys.resolve("block").resolve(device), device);
            } catch (final Throwable t) {
                row = device + ": <unavailable>";
            }
            osw.println(row);
        }
        // The blank line closes the multi-line section.
        osw.println();
    }

    /**
     * Builds one "name: key=value, ..." row from a device's sysfs directory; the LinkedHashMap
     * keeps the key order fixed, and attributes that are missing or empty are simply left out, so
     * a device with none prints as "name: ".
     */
    static String describeBlockDevice(final Path dir, final String device) {
        final Map<String, String> fields = new LinkedHashMap<>();

        final String sectors = readAttribute(dir.resolve("size"));
        if(sectors!=null){
            try {
                // Sysfs reports the device size in fixed 512-byte units regardless of the device's block sizes.
                final long bytes = Long.parseLong(sectors) * SECTOR_BYTES;
                // Example: "2097152" sectors times 512 is 1073741824 bytes, printed as "1073741824
                // (1.0 GiB)"; Locale.ROOT keeps '.' as the decimal separator.
                fields.put("size", String.format(Locale.ROOT, "%d (%.1f GiB)", bytes, bytes / BYTES_PER_GIB));
            } catch (final NumberFormatException e) {
                // A non-numeric size is kept as read instead of dropping the field.
                fields.put("size", sectors);
            }
        }

        // The queue and device keys share the map without a prefix; md and dm keys get "md_" and
        // "dm_" so that md's "level" and dm's "name" stay distinct.
        putAttributes(fields, dir.resolve("queue"), QUEUE_ATTRIBUTES, "");
        putAttributes(fields, dir.resolve("device"), DEVICE_ATTRIBUTES, "");
        putAttributes(fields, dir.resolve("md"), MD_ATTRIBUTES, "md_");
        putAttributes(fields, dir.resolve("dm"), singletonList("name"), "dm_");
        // removable and ro sit directly in the device directory, not in a subdirectory.
        putAttributes(fields, dir, asList("removable", "ro"), "");

        // slaves/holders show which device-mapper/MD/multipath target a block device sits under.
        putList(fields, "slaves", dir.resolve("slaves"));
        // An empty or missing directory adds no key; otherwise the entry names are sorted and
        // joined with spaces.
        putList(fields, "holders", dir.resolve("holders"));

        // Keys are printed in insertion order: size, queue, device, md, dm, flags, then slaves and
        // holders.
        return device + ": " + fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Shows the raw snapshot (cumulative since boot), then samples twice and prints what the host is doing right now as interval rates.
     */
    static void dumpDiskActivity(final PrintStream osw, final Path diskstats, final List<String> devices, final long sampleIntervalMs) {
        // Prints the raw first snapshot, waits, takes a second snapshot, and prints per-device
        // rates computed from the difference; an interruption during the wait prints a marker and
        // skips the rates.
        final String prefix = ">disk activity (/proc/diskstats): ";
        // The first read doubles as the raw dump and the rate baseline, so the printed snapshot is
        // exactly the one the deltas start from.
        final String first = readFile(diskstats);
        if (first == null) {
            osw.println(prefix + "<unavailable>");
            return;
        }
        // Printed even when no devices are listed, since the raw counters are useful without
        // rates.
        osw.println(">cat /proc/diskstats (cumulative since boot): " + first);

        if (devices.isEmpty()) {
            osw.println(prefix + "<unavailable: no block devices listed>");
            return;
        }

        // The clock starts before the sleep so that the elapsed time matches the gap between the
        // two file reads.
        final long start = System.nanoTime();
        try {
            Thread.sleep(sampleIntervalMs);
        } catch (final InterruptedException e) {
            // Restores the flag cleared by the exception.
            Thread.currentThread().interrupt();
            osw.println(prefix + "<interrupted>");
            return;
        }

        // A failed second read returns null, which parses to an empty map; no device then has both
        // snapshots, and the section prints "<unavailable>".
        final String second = readFile(diskstats);
        // the measured interval, not the requested one, so every rate reflects the delta it was computed over
        final long elapsedMs = Math.max(1, (System.nanoTime() - start) / 1_000_000);
        final String activity = formatDiskActivity(parseDiskstats(first), parseDiskstats(second), devices, elapsedMs);
        // An empty result covers both a missing second snapshot and devices absent from either
        // snapshot.
        osw.println(">disk activity over " + elapsedMs + " ms (/proc/diskstats, sampled while this bundle is written): "
                + (activity.isEmpty() ? "<unavailable>" : "\n" + activity));
    }

    /**
     * Parses /proc/diskstats into per-device rows: major, minor, device name, then the counters. Rows with fewer than {@code DISKSTATS_FIELDS} fields or
     * with non-numeric counters are skipped.
     *
     * @return the first 11 counters of each row, keyed by device name
     */
    static Map<String, long[]> parseDiskstats(final String text) {
        // Returns an empty map for null input, so a failed read flows through formatDiskActivity
        // as "no rows".
        final Map<String, long[]> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        // Splitting on \r?\n accepts either line ending.
        for (final String line : text.split("\\r?\\n")) {
            // Trimming first stops the leading padding of diskstats rows from producing an empty
            // first field, which would shift every index by one.
            final String[] parts = line.trim().split("\\s+");
            // Blank lines and short rows are skipped here.
            if (parts.length < DISKSTATS_FIELDS) {
                continue;
            }
            try {
                final long[] counters = new long[11];
                for (int i = 0; i < counters.length; i++) {
                    // Counters start at the fourth field: parts[3]..parts[13] fill indices 0..10.
                    // A value beyond Long's range fails parsing and drops the row.
                    counters[i] = Long.parseLong(parts[i + 3]);
                }
                // A repeated device name keeps the later row.
                result.put(parts[2], counters);
            } catch (final NumberFormatException e) {
                // malformed row; skipped rather than failing the whole dump
            }
        }
        return result;
    }

    /**
     * Derives the activity rates from two snapshots. The instantaneous "I/Os currently in flight" value is excluded from the wrap check. Pairs where any
     * counter moved backwards are marked as reset/wrapped instead of being emitted as negative rates.
     */
    static String formatDiskActivity(
        final Map<String, long[]> before,
        final Map<String, long[]> after,
        final List<String> devices,
        final long elapsedMs
    ) {
        // Writes one line per device present in both snapshots, in the order of the devices list.
        // Following the standard diskstats layout, indices 0/4 are completed reads/writes, 2/6
        // sectors, 3/7 milliseconds spent, 8 in-flight, 9 busy milliseconds and 10 weighted
        // milliseconds.
        final StringBuilder sb = new StringBuilder();
        final double seconds = elapsedMs / MILLIS_PER_SECOND;
        for (final String device : devices) {
            final long[] a = before.get(device);
            final long[] b = after.get(device);
            // A device present in only one snapshot, such as one added or removed between the two
            // reads, is skipped without a marker.
            if (a == null || b == null) {
                continue;
            }
            // Checked before any arithmetic so a wrapped or reset counter never produces a
            // negative rate.
            if (countersWentBack(a, b)) {
                sb.append(device).append(": <counters reset or wrapped between samples>\n");
                continue;
            }
            final long reads = b[0] - a[0];
            final long writes = b[4] - a[4];
            // Example over 3000 ms: 300 reads, 6144 sectors and 600 read-ms give r/s=100.0,
            // rMB/s=1.00 (3 MiB over 3 s) and r_await_ms=2.00; 1500 busy-ms gives util%=50.0, and
            // 4500 weighted ms gives avg_queue=1.50.
            sb.append(String.format(Locale.ROOT,
                "%s: r/s=%.1f w/s=%.1f rMB/s=%.2f wMB/s=%.2f r_await_ms=%.2f w_await_ms=%.2f util%%=%.1f avg_queue=%.2f in_flight=%d%n",
                device,
                reads / seconds,
                writes / seconds,
                (b[2] - a[2]) * SECTOR_BYTES / BYTES_PER_MIB / seconds,
                (b[6] - a[6]) * SECTOR_BYTES / BYTES_PER_MIB / seconds,
                reads > 0 ? (double) (b[3] - a[3]) / reads : 0.0,
                writes > 0 ? (double) (b[7] - a[7]) / writes : 0.0,
                Math.min(100.0, (b[9] - a[9]) * 100.0 / elapsedMs),
                (double) (b[10] - a[10]) / elapsedMs,
                b[8]
            ));
        }
        return sb.toString();
    }

    /**
     * Returns true if any counter other than in-flight is lower in the second snapshot; in-flight
     * can legitimately go down between samples.
     */
    private static boolean countersWentBack(final long[] before, final long[] after) {
        for (int i = 0; i < before.length; i++) {
            if (i != IN_FLIGHT_INDEX && after[i] < before[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the index directories of cpu0's cache tree in name order and prints each one's
     * attributes as a row.
     */
    private static void dumpCpuCaches(final PrintStream osw, final Path dir) {
        final StringBuilder sb = new StringBuilder();
        try (final Stream<Path> entries = Files.list(dir)) {
            for (final Path index : entries
                    .filter(p -> p.getFileName().toString().startsWith("index"))
                    .sorted()
                    .collect(Collectors.toList())) {
                // A cache index with none of the attributes still gets a row with nothing after
                // the colon.
                final Map<String, String> fields = new LinkedHashMap<>();
                putAttributes(fields, index, CPU_CACHE_ATTRIBUTES, "");
                sb.append(index.getFileName()).append(": ")
                        .append(fields.entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue())
                                .collect(Collectors.joining(", ")))
                        .append('\n');
            }
        } catch (final Throwable e) {
            // a missing or unreadable cache tree degrades to <unavailable>
        }
        // Rows appended before a failure are still printed; only an empty result prints
        // "<unavailable>".
        osw.println(">CPU caches (/sys/devices/system/cpu/cpu0/cache): " + (sb.length() == 0 ? "<unavailable>" : "\n" + sb));
    }

    /**
     * Writes the readable attribute files as {@code name=value} lines under the given line prefix, or {@code <unavailable>} when none could be read.
     */
    private static void dumpAttributes(final PrintStream osw, final String prefix, final Path dir, final List<String> names) {
        // Attributes go in list order; the trailing newline in the builder, plus println, leaves a
        // blank line after the block.
        final Map<String, String> fields = new LinkedHashMap<>();
        putAttributes(fields, dir, names, "");
        final StringBuilder sb = new StringBuilder();
        fields.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        osw.println(prefix + (fields.isEmpty() ? "<unavailable>" : "\n" + sb));
    }

    /**
     * Writes one findable "prefix value" line via the single-file reader, which truncates oversized files and reports a missing one as {@code <unavailable>}.
     */
    private static void dumpFile(final PrintStream osw, final String prefix, final Path file) {
        // readFile returns null for a file that is missing, not regular or unreadable; all three
        // print as "<unavailable>".
        final String text = readFile(file);
        osw.println(prefix + (text == null ? "<unavailable>" : text));
    }

    /**
     * Skips names whose value is missing or empty, so callers never see empty values in the map.
     */
    private static void putAttributes(final Map<String, String> fields, final Path dir, final List<String> names, final String keyPrefix) {
        for (final String name : names) {
            final String value = readAttribute(dir.resolve(name));
            if (value != null) {
                fields.put(keyPrefix + name, value);
            }
        }
    }

    /**
     * Any listing failure, including a missing directory, leaves the map unchanged.
     */
    private static void putList(final Map<String, String> fields, final String key, final Path dir) {
        final List<String> names = new ArrayList<>();
        try (final Stream<Path> entries = Files.list(dir)) {
            entries.forEach(p -> names.add(p.getFileName().toString()));
        } catch (final Throwable t) {
            return;
        }
        if (!names.isEmpty()) {
            // Sorted so that the order does not depend on how the filesystem lists directory
            // entries.
            Collections.sort(names);
            fields.put(key, String.join(" ", names));
        }
    }

    /**
     * Returns the first line trimmed and capped at MAX_ATTRIBUTE_CHARS, or null when nothing is
     * left, so a blank attribute is treated like a missing one.
     */
    private static String readAttribute(final Path file) {
        final String text = readFile(file);
        if (text == null) {
            return null;
        }
        // The split limit of 2 stops after the first line break, so a long multi-line file is not
        // split in full.
        String value = text.split("\\r?\\n", 2)[0].trim();
        if (value.length() > MAX_ATTRIBUTE_CHARS) {
            value = value.substring(0, MAX_ATTRIBUTE_CHARS);
        }
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the file's text decoded as UTF-8, with "\n<truncated>" added when it is longer than
     * MAX_FILE_BYTES.
     */
    private static String readFile(final Path file) {
        try {
            // Reads at most MAX_FILE_BYTES; a missing, non-regular or unreadable file yields null.
            if (!Files.isRegularFile(file)) {
                return null;
            }
            final byte[] data;
            try (final InputStream in = Files.newInputStream(file)) {
                // Asking for one byte more than the cap is how oversize is detected: getting
                // 262145 bytes means the file is longer, without reading the rest.
                data = in.readNBytes(MAX_FILE_BYTES + 1);
            }
            if (data.length > MAX_FILE_BYTES) {
                return new String(data, 0, MAX_FILE_BYTES, StandardCharsets.UTF_8) + "\n<truncated>";
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (final IOException | RuntimeException e) {
            // Read errors and runtime failures both become null, which callers print as
            // "<unavailable>".
            return null;
        }
    }
}
