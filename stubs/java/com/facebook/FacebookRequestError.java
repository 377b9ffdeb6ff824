// Stand-in for the Facebook SDK: a Graph error; code 190 (bad token) is recoverable by logging in again.
package com.facebook;

public class FacebookRequestError {
    public enum Category { LOGIN_RECOVERABLE, OTHER }

    private final int code, subCode;

    public FacebookRequestError(int code, int subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    public Category getCategory() { return code == 190 ? Category.LOGIN_RECOVERABLE : Category.OTHER; }

    public int getErrorCode() { return code; }

    public int getSubErrorCode() { return subCode; }
}
