// Stand-in for the outside camera SDK: the SDK cannot be used here, written from its caller (SIris:
// type 0 not the maker's device, 1 no iris hardware).
package sdk.common.support.check;

public class UnsupportedSdkException extends Exception {
    private final int type;

    public UnsupportedSdkException(String message, int type) {
        super(message);
        this.type = type;
    }
}
