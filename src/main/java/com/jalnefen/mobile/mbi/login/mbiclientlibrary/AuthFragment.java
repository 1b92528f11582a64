/*
 * Shows three tappable sign-in panels and passes each tap to an AuthListener that the host
 * supplies. onCreateView finds the panels, sets their first state from the "FINGER" argument,
 * attaches the click handlers and registers for CodeLabel events; onDestroy unregisters. Whether
 * the release panel is visible is the shared state: onBioClicked reads it, and both the argument
 * and a code 3 event change it.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.CodeLabel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthFragment extends Fragment {

    /**
     * Read only in restoreFingerState; after that, the panels' visibility carries the state.
     */
    private boolean fingerEnabled;
    ConstraintLayout spassLayout, bioLayout, releaseLayout;
    AuthListener listener;

    public interface AuthListener{
        void onSpassClick();
        void onBioAuth(String bioLoginType);
        void onReleaseClick();
    }

    /**
     * Call this before any panel can be tapped, because every click handler calls the listener
     * without a null check.
     */
    public void setAuthListener(AuthListener listener){
        this.listener = listener;
    }

    private void onSpassClicked(View v){
        listener.onSpassClick();
    }

    private void onBioClicked(View v){
        // For example, with "FINGER" true the release panel is visible and this passes "G"; once a
        // code 3 event hides the panel, the same tap passes "F".
        listener.onBioAuth(releaseLayout.getVisibility()==View.VISIBLE?"G":"F");
    }

    private void onReleaseClicked(View v){
        listener.onReleaseClick();

    }

    /**
     * A disabled view does not fire its click listener, so a dimmed spass panel no longer reaches
     * onSpassClick.
     */
    private void dimSpassLayout()
    {
        spassLayout.setAlpha(0.4f);
        spassLayout.setEnabled(false);
    }

    private void setListeners()
    {
        spassLayout.setOnClickListener((view)->onSpassClicked(view));

        bioLayout.setOnClickListener((view)->onBioClicked(view));

        releaseLayout.setOnClickListener((view)->onReleaseClicked(view));

    }

    private void restoreFingerState(Bundle data)
    {
        // A missing key reads as false, which gives the not-enabled layout.
        fingerEnabled = data.getBoolean("FINGER", false);

        if(fingerEnabled) {
            releaseLayout.setVisibility(View.VISIBLE);
            dimSpassLayout();
        } else {
            releaseLayout.setVisibility(View.GONE);
            // Without the finger flag, spass is dimmed only when BaseApplication.passUnsupported
            // is set.
            if(BaseApplication.passUnsupported) dimSpassLayout();
        }
    }

    private void initViews(View rootView)
    {
        spassLayout = rootView.findViewById(R.id.auth_spass_layout);
        bioLayout = rootView.findViewById(R.id.auth_bio_layout);
        releaseLayout = rootView.findViewById(R.id.auth_release_layout);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Code 3 returns to the not-enabled state. Spass is restored first, so the later dimming for
     * passUnsupported wins. The sticky event is removed whatever its code.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(CodeLabel event) {
        if(event.getCode() == 3) {
            releaseLayout.setVisibility(View.GONE);
            spassLayout.setAlpha(1.0f);
            spassLayout.setEnabled(true);
            if(BaseApplication.passUnsupported) dimSpassLayout();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.loginfragment2, container, false);

        initViews(rootView);

        Bundle bundle = getArguments();
        // Arguments are optional; with none, the panels keep the state they were inflated with.
        if(bundle != null) {
            restoreFingerState(bundle);
        }

        setListeners();

        // Registration comes after initViews because handleEvent touches the panels, and a stored
        // sticky event can be delivered soon after registering.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
