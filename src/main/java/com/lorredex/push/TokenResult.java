/*
 * A value object for the outcome of a token request: the token, a status, and an error code and
 * message.
 */
package com.lorredex.push;

public final class TokenResult {

    private String token;
    private String tokenStatus;

    private int errorCode;
    private String errorMessage;


	public TokenResult(String token) {
		this.token = token;
	}

	public TokenResult(String token, String tokenStatus) {
		this.token = token;
        this.tokenStatus = tokenStatus;
	}

	/**
	 * Fixes the status to ERR. The other constructors leave errorCode at 0 and errorMessage null,
	 * and the one-argument form also leaves tokenStatus null.
	 */
	public TokenResult(String token, String errorMessage, int errorCode) {
		this.token = token;
		this.tokenStatus = "ERR";
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public final String getToken() {
		return token;
	}

	public final String getTokenStatus() {
		return tokenStatus;
	}

	public final String getTokenErr() {
		return errorMessage;
	}

	public final int getTokenErrCode() {
		return errorCode;
	}
}
