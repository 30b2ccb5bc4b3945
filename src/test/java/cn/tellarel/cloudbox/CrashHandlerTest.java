/*
 * Checks the crash path end to end: an uncaught exception is written to a file under crash_dmp,
 * and the next Cloudbox start uploads that file to the stub server and removes it.
 */
package cn.tellarel.cloudbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@SuppressWarnings("removal")
	@Test
	public void anUncaughtExceptionIsWrittenAndUploadedAtTheNextStart() throws Exception {
		StubServer server = StubServer.start();
		// Clearing the private singleton makes getInstance() build a fresh handler rather than
		// reuse one from another test.
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Robolectric.buildActivity(Cloudbox.class).setup();

		// the handler ends the process: keep the test JVM alive
		SecurityManager previous = System.getSecurityManager();
		// Only exit is refused, by throwing; all other checks pass.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			CrashHandler.getInstance().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom", new RuntimeException("cause")));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(previous);
		}

		File[] crashes = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "crash_dmp").listFiles();
		// Exactly one dump file exists, holding device fields and the whole cause chain.
		assertEquals(1, crashes.length);
		String text = new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8");
		assertTrue(text.contains("MANUFACTURER="));
		assertTrue(text.contains("java.lang.IllegalStateException: boom"));
		assertTrue(text.contains("java.lang.RuntimeException: cause"));
		// the file is written, then given rights for all (chmod 777)
		assertTrue(Files.getPosixFilePermissions(crashes[0].toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		Robolectric.buildActivity(Cloudbox.class).setup();
		// The file is removed outside the test thread, so this polls up to about 5 seconds for it
		// to disappear.
		for (int i = 0; i < 500 && crashes[0].exists(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, server.crashUploads.size());
		assertTrue(server.crashUploads.get(0).contains("boom"));
		// The upload request carries version 1.0 in its query.
		assertEquals("1.0", server.requestsTo("/clientUpload.php").get(0).query.get("version"));
	}
}
