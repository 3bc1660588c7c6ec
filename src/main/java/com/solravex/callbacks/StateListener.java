package com.solravex.callbacks;

/**
 * Reports, with no payload, that a request succeeded or failed.
 */
public interface StateListener {

	void onSuccess();

	void  onFailure();

}
