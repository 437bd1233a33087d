/*
 * Stand-in for the Google Play in-app billing helper's exception (not served by a registry here).
 */
package jp.co.bravazo.android.fortune_lib.billing;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(int response, String message) {
        super(message);
        this.result = new IabResult(response, message);
    }

    public IabResult getResult() {
        return result;
    }
}
