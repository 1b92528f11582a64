/*
 * Runs one whole app session under Robolectric against the local AppServer, and carries the app's
 * shared preferences across separate runs. The saved files are restored into the app's data
 * directory before Phone is built, so the first screen already reads them. Screenshots from the
 * previous run are deleted before any new ones are written. The preferences are copied back out
 * only after Phone.close() returns, so a run that throws leaves the saved copy unchanged.
 */
package com.jalnefen.mobile.pguidea;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.AppServer;

/**
 * Runs the app the way a phone does (not part of the normal suite; see the README): the server stand-in, the
 * Application, the launcher activity and every screen after it, printed and saved under target/screens/. The phone's
 * stored answers (shared preferences) are kept in target/phone/ between runs, so a second run starts as a returning
 * user; -Dphone.fresh=true starts as a new one. -Dstop.at=ClassName stops at that screen; -Dserver.version=X makes
 * the stand-in announce that app version.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Phone.WithPassService.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneRun {

    @Test
    public void run() throws IOException {
        System.out.println("stand-in server: " + AppServer.start().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // `stored` is the copy under target/ that outlives the run, and `prefs` is where the
        // running Application reads and writes its preferences.
        File stored = new File("target/phone/shared_prefs"), prefs = new File(app.getDataDir(), "shared_prefs");
        if (!Boolean.getBoolean("phone.fresh"))
            copy(stored, prefs);
        // listFiles() returns null when target/screens does not exist yet, as on the first run, so
        // the empty array keeps the loop from failing.
        File[] old = new File("target/screens").listFiles();
        for (File png : old == null ? new File[0] : old)
            png.delete();
        Phone phone = new Phone(new File("target/screens"), System.getProperty("stop.at"), System.out);
        phone.launch();
        phone.close();
        copy(prefs, stored);
    }

    /**
     * Copies only the top-level files of `from` and does not recurse. An existing file of the same
     * name is replaced, and a file found only in `to` is left in place. A missing or unreadable
     * source directory returns without creating `to`.
     */
    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null)
            return;
        to.mkdirs();
        for (File file : files)
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
