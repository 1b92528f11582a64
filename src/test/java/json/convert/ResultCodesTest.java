/*
 * Checks ResultCodes.describe for one known code and for a code with no entry, which gets the
 * fallback text.
 */
package json.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultCodesTest {
    @Test
    public void describeGivesTheSuccessTextAndTheFallbackForUnknownCodes() {
        assertEquals("Success", ResultCodes.describe(1000));
        assertEquals("Unknown Code", ResultCodes.describe(3001));
    }
}
