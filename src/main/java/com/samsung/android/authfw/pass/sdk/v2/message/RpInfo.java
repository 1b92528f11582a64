/*
 * Identifies a calling app by app id, version and package name, all three of which must be
 * non-empty strings. An instance is made either with newBuilder(...).build() or with fromJson, and
 * each path calls validate(). validate() uses Guava's checkArgument and therefore fails with
 * IllegalArgumentException, the same type fromJson rethrows parse errors as. toJson and toString
 * both return the Gson form.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class RpInfo implements Message {
    private final String appId;
    private final String appVersion;
    private final String packageName;

    public static final class Builder implements Message.Builder {
        private final String appId;
        private final String appVersion;
        private final String packageName;

        /**
         * Private; newBuilder is the entry point.
         */
        private Builder(String appId, String appVersion, String packageName) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.packageName = packageName;
        }

        @Override
        public RpInfo build() {
            RpInfo instance = new RpInfo(this);
            instance.validate();
            return instance;
        }
    }

    private RpInfo(Builder builder) {
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.packageName = builder.packageName;
    }

    public static RpInfo fromJson(String json) {
        RpInfo instance;
        try {
            // Gson constructs the object without the Builder, so the later validate() call is what
            // applies the field checks to parsed input.
            instance = GsonHelper.fromJson(json, RpInfo.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        instance.validate();
        return instance;
    }

    public static Builder newBuilder(String appId, String appVersion, String packageName) {
        return new Builder(appId, appVersion, packageName);
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // Checks run in declaration order and stop at the first failure. A null appId yields
        // "AppID is invalid [null]", since string concatenation renders null as the word null.
        Preconditions.checkArgument(!TextUtils.isEmpty(this.appId), "AppID is invalid [" + this.appId + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.appVersion), "AppVersion is invalid [" + this.appVersion + "]");
        Preconditions.checkArgument(!TextUtils.isEmpty(this.packageName), "PackageName is invalid [" + this.packageName + "]");
    }
}
