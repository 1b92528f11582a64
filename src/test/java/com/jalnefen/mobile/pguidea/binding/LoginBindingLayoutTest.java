/*
 * Inflates two layouts through DataBindingUtil under Robolectric and checks which binding classes
 * and included bindings result.
 */
package com.jalnefen.mobile.pguidea.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingUtil;

import com.jalnefen.mobile.pguidea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginBindingLayoutTest {

    @Test
    public void loginLayoutBindsThroughTheMapperWithItsIncludedFooter() {
        // Wraps the application in AppTheme, because AppCompat widgets in the layout need an
        // AppCompat theme to inflate.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.AppTheme));

        LoginBinding binding = DataBindingUtil.inflate(inflater, R.layout.mbi_login, null, false);

        assertTrue(binding instanceof LoginBindingImpl);
        // the footer include (tag layout/footer_0 inside binding_1) gets its own binding
        assertTrue(binding.footerBinding instanceof SecurityTermsBindingImpl);
        // The included footer's root must sit directly inside rootLayout.
        assertSame(binding.rootLayout, binding.footerBinding.getRoot().getParent());
        // Looking up the binding by the root view gives back the same object, so the root is
        // tagged with this binding.
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
        assertTrue(binding.getRoot().findViewById(R.id.et_pw) instanceof AppCompatEditText);
    }

    @Test
    public void theAgreementLayoutBindsBeforeItsMessageIsSet() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.AppTheme));

        AgreementBinding binding = DataBindingUtil.inflate(inflater, R.layout.permission_dialog, null, false);
        // Flushes the bindings while no message variable has been set. The content text is
        // expected to be empty.
        binding.executePendingBindings();
        assertEquals("", binding.contentText.getText().toString());
    }
}
