/*
 * Registers a fake pass service with Robolectric's service manager and checks that
 * ProcessPass.p7Sign reports that service's status answer as a PassCertificateException instead of
 * returning it as signature bytes. PassConnector is a shared singleton, so binderDied is called
 * both after each test and before the call here; that way ProcessPass connects to the service this
 * test registered rather than to one an earlier test left behind.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import com.samsung.android.authfw.pass.sdk.service.PassConnector;

import ipc.pass.RemotePassService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import standin.DevicePassService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessPassTest {
    @After
    public void forgetTheService() {
        PassConnector.getInstance().binderDied(); // later tests connect to their own service
    }

    @Test
    public void p7SignAnsweredWithAStatusCodeThrowsInsteadOfReturningItAsASignature() {
        // a pass service of an older framework, where p7Sign signs, that refuses: user verification mismatch (71)
        ShadowServiceManager.addBinderService("com.samsung.android.pass.IPassService", RemotePassService.class, new DevicePassService() {
            @Override
            public int getVersion() {
                return AuthFwVersion.V20010.getVersion();
            }

            @Override
            public byte[] p7Sign(String algorithm, byte[] plainData, byte[] certificate, String certificationToken,
                            boolean hasDetachedData, ParcelFileDescriptor fd) {
                // The answer is a status word, not a signature: read as a big-endian int, these
                // four bytes are 71.
                return new byte[]{0, 0, 0, 71};
            }
        });
        PassConnector.getInstance().binderDied(); // forget a service an earlier test connected to
        Application app = RuntimeEnvironment.getApplication();

        // Only the exception type is asserted, so which PassCertificateException code the refusal
        // maps to is not checked here.
        assertThrows(PassCertificateException.class,
                () -> ProcessPass.p7Sign(app, "plain".getBytes(), null, "token", false));
    }
}
