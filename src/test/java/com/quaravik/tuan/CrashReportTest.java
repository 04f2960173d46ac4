/*
 * Checks the app's default uncaught-exception handler. It must end the process with status 1, mark
 * the process as killed, and start ErrorShowActivity, whose text begins with the exception and
 * includes its stack trace. A temporary SecurityManager turns the exit call into an exception, so
 * the test survives to inspect the started screen.
 */
package com.quaravik.tuan;

import android.content.Intent;

import com.quaravik.tuan.activity.ErrorShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Crash report: BTApplication's crash handler and ErrorShowActivity. */
public class CrashReportTest extends ServerTestCase {

    @Test
    public void uncaughtExceptionShowsItsStackTrace() throws Exception {
        SecurityManager before = System.getSecurityManager();
        // The handler ends the process; this keeps the test's JVM alive and notes the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Thrown in place of exiting; its message carries the status, which the catch
                // below checks.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("购物车坏了"));
            // Reached only if the handler returns without calling exit.
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Restored in finally so later tests run under the previous manager even when an
            // assertion fails.
            System.setSecurityManager(before);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorShowActivity.class.getName(), report.getComponent().getClassName());
        ErrorShowActivity screen = start(ErrorShowActivity.class, report);
        assertEquals("程序出错了", text(screen.findViewById(R.id.title)));
        String shown = text(screen.findViewById(R.id.tv_info));
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: 购物车坏了"));
        // The exception was created in this method, so its trace must hold a frame for this test.
        assertTrue(shown, shown.contains("at " + getClass().getName() + ".uncaughtExceptionShowsItsStackTrace"));
    }
}
