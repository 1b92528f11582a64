/*
 * Supplies the login pager's pages: position 0 is a LoginFragment and position 1 an AuthFragment.
 * Each is built once and given the same argument bundle, from which they read "IDCHECK" and
 * "FINGER".
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class LoginPagerAdapter extends FragmentPagerAdapter {

    private int pageCount = 0;
    LoginFragment loginFragment;
    AuthFragment authFragment;
    Bundle args;

    /**
     * getCount returns pageCount as given. Positions above 1 get null from getItem.
     */
    LoginPagerAdapter(FragmentManager fm, int behavior, int pageCount, Bundle args) {
        // behavior goes straight to FragmentPagerAdapter, which uses it to decide how far the
        // lifecycle of off-screen fragments advances.
        super(fm, behavior);
        this.pageCount = pageCount;
        this.args =  args;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Each fragment is created once per adapter, and setArguments(args) is called only on
                // creation.
                if(loginFragment == null) {
                    loginFragment = new LoginFragment();
                    loginFragment.setArguments(args);
                }
                return loginFragment;
            case 1:
                if(authFragment == null) {
                    authFragment = new AuthFragment();
                    authFragment.setArguments(args);
                }
                return authFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
