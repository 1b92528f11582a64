/*
 * Checks that ChannelInfo.fromJson turns Gson's failure on truncated JSON into an
 * IllegalArgumentException that keeps the JsonSyntaxException as its cause.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonSyntaxException;

import org.junit.Test;

public class ChannelInfoTest {
    @Test
    public void fromJsonOfBrokenJsonThrowsIllegalArgumentWithTheGsonErrorAsCause() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ChannelInfo.fromJson("{\"channelId\":"));
        assertTrue(e.getCause() instanceof JsonSyntaxException);
    }
}
