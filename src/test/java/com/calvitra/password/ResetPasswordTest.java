package com.calvitra.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * P1: ResetPassword run as a user runs it, in a JVM of its own, since it calls System.exit.
 */
class ResetPasswordTest {

    private record Run(int exitCode, String output) {
    }

    private static Run run(String app, String password) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                ResetPassword.class.getName(), app, password)
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return new Run(process.waitFor(), output);
    }

    @Test
    void printsAHashThatMatchesThePasswordForDocsAndWriter() throws Exception {
        for (String app : new String[] {"DOCS", "WRITER"}) {
            Run run = run(app, "hunter2024");
            assertEquals(0, run.exitCode(), run.output());
            assertTrue(BCrypt.checkpw("hunter2024", run.output()), run.output());
        }
    }

    @Test
    void refusesAPasswordWithoutADigitAndAnUnknownApp() throws Exception {
        Run weak = run("DOCS", "hunterhunter");
        assertEquals(1, weak.exitCode());
        assertTrue(weak.output().startsWith("ERROR: The password provided"), weak.output());

        Run unknown = run("OTHER", "hunter2024");
        assertEquals(1, unknown.exitCode());
        assertTrue(unknown.output().startsWith("ERROR: The app provided"), unknown.output());
    }
}
