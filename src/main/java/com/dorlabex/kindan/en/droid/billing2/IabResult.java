/*
 * Wraps a billing response code with a readable message that always ends in the text
 * IabHelper.getResponseDesc gives for that code; code 0 counts as success.
 */
package com.dorlabex.kindan.en.droid.billing2;

public class IabResult {
    int responseCode;
    String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null or blank message is replaced by the code's description alone; otherwise the
        // caller's text is kept and the description is appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(responseCode);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
        }
    }
    public String getMessage() { return message; }
    // Response code 0 means the request succeeded.
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
