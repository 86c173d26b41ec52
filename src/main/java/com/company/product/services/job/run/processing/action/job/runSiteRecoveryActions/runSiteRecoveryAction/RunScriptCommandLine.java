/*
 * Builds the program and argument lists that run a user-given script path on Windows targets.
 * isPlainPath decides whether a string is a bare absolute path or a full command line, and
 * isPlainPowerShellScript narrows that to .ps1 files. toCmdArgument returns one command string for
 * the agent's command runner. toWindowsGuestCommand returns an argv array plus a flag that tells
 * the caller whether a cmd.exe marker wrapper was added.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Windows command-line construction for the Run Script site recovery action.
 */
final class RunScriptCommandLine {
    private static final String CMD_EXE = "cmd.exe";
    private static final String POWERSHELL_EXE = "powershell.exe";
    /**
     * -File must stay last, because the script path is appended right after it.
     */
    private static final List<String> POWERSHELL_FILE_ARGUMENTS =
            List.of("-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File");
    // A plain Windows path: drive letter or UNC prefix, no argument-like token after a space and
    // no program extension followed by a space:
    // C:\tools\config.ini is a file to open, C:\tools\setup.exe -quiet is a command.
    private static final Pattern ABSOLUTE_PREFIX = Pattern.compile("^(?:[A-Za-z]:\\\\|\\\\\\\\).*");
    private static final Pattern ARGUMENT_AFTER_SPACE = Pattern.compile("\\s(?:[-/.]|[A-Za-z]:|\\\\\\\\)");
    private static final Pattern PROGRAM_BEFORE_SPACE = Pattern.compile("(?i)\\.(?:exe|cmd|bat|com|ps1)\\s");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|\\S+");
    private static final Pattern CMD_SPECIAL = Pattern.compile("[&^%]");

    private static final String POWERSHELL_EXTENSION = ".ps1";

    private RunScriptCommandLine() {
    }

    /**
     * All three checks must pass: C:\My Scripts\run.ps1 passes, since its space is followed by a
     * letter and .ps1 ends the string, while C:\run.ps1 -x fails on the space-dash pair.
     */
    static boolean isPlainPath(String script) {
        return ABSOLUTE_PREFIX.matcher(script).matches()
                && !ARGUMENT_AFTER_SPACE.matcher(script).find()
                && !PROGRAM_BEFORE_SPACE.matcher(script).find();
    }

    static boolean isPlainPowerShellScript(String script) {
        if (script == null) {
            return false;
        }
        String trimmed = script.trim();
        return trimmed.toLowerCase(Locale.ROOT).endsWith(POWERSHELL_EXTENSION) && isPlainPath(trimmed);
    }

    /** The command line handed to the Windows agent's command runner; plain PowerShell scripts are wrapped in powershell.exe. */
    static String toCmdArgument(String script) {
        if (!isPlainPowerShellScript(script)) {
            return script;
        }
        // Other strings pass through unchanged, while a plain script is quoted so that a path with
        // spaces stays one argument: " C:\a b\s.ps1 " ends in -File "C:\a b\s.ps1".
        return POWERSHELL_EXE + " " + String.join(" ", POWERSHELL_FILE_ARGUMENTS) + " \"" + script.trim() + "\"";
    }

    /** The argument list run inside Windows guests on Proxmox VMs. */
    static GuestCommand toWindowsGuestCommand(String script, String marker) {
        String trimmed = script.trim();
        boolean powerShell = isPlainPowerShellScript(trimmed);
        // PowerShell scripts, plain paths and single tokens stay one argv element, and only other
        // strings are split.
        boolean literal = powerShell || isPlainPath(trimmed) || !WHITESPACE.matcher(trimmed).find();

        List<String> program = new ArrayList<>();
        if (powerShell) {
            program.add(POWERSHELL_EXE);
            program.addAll(POWERSHELL_FILE_ARGUMENTS);
            program.add(trimmed);
        } else if (literal) {
            program.add(trimmed);
        } else {
            // Split the command into its whitespace-separated arguments; a double-quoted one,
            // such as a program path with spaces, stays one argument without its quotes.
            Matcher argument = ARGUMENT.matcher(trimmed);
            while (argument.find()) {
                program.add(argument.group(1) != null ? argument.group(1) : argument.group());
            }
        }

        // This check covers only literal programs, so a split command such as echo 100% still gets
        // the wrapper.
        if (literal && CMD_SPECIAL.matcher(trimmed).find()) {
            // Commands containing cmd.exe special characters are run directly, without the marker wrapper.
            return new GuestCommand(program.toArray(new String[0]), false);
        }

        // Run through cmd.exe, setting the marker variable first; /v:off disables delayed expansion.
        List<String> command = new ArrayList<>(List.of(
                CMD_EXE, "/d", "/v:off", "/c", "set", "NAKIVO_RUN_SCRIPT=" + marker + "&"));
        // The set argument ends in &, so cmd.exe runs the program after the assignment; for
        // example, ipconfig /all yields cmd.exe /d /v:off /c set ...=<marker>& ipconfig /all with
        // marked true.
        command.addAll(program);
        return new GuestCommand(command.toArray(new String[0]), true);
    }

    record GuestCommand(String[] argv, boolean marked) {
    }
}
