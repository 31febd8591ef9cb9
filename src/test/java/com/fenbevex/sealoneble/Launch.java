package com.fenbevex.sealoneble;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric outside surefire:
 * mvn -q test-compile exec:java -Dexec.mainClass=com.fenbevex.sealoneble.Launch -Dexec.classpathScope=test
 */
public final class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println("launch " + (r.wasSuccessful() ? "ok" : "FAILED"));
        // Robolectric leaves non-daemon threads behind; exec:java would wait for them forever
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
