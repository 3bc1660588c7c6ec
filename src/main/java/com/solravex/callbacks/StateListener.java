package com.solravex.callbacks;

/**
 * Two payload-free notifications, onStart and onFinish.
 */
public interface StateListener {

	void onStart();

	void  onFinish();

}
