/*
 * Gives ApiTask a yes-or-no decision, based only on how many times a request has failed so far.
 */
package com.pelnonor.lianke.server;

import java.io.IOException;

/**
 * Decides whether ApiTask tries a failed request again.
 */
public class RetryHandler {

	private final int maxRetries;

	public RetryHandler(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * executionCount is 1 after the first failure, so maxRetries 3 gives four attempts.
	 */
	public boolean shouldRetry(IOException e, int executionCount) {
		// The exception is ignored, so every IOException counts the same; with maxRetries 0 the
		// first failure (count 1) is never retried.
		return executionCount <= maxRetries;
	}
}
