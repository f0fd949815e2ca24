package com.belrito.android.common.listener;

/**
 * Result of an asynchronous native operation (e.g. TPJniManager.holdCallWithListener). Native
 * code calls these methods by name, "operationSuccessed" and "operationFailed", both "()V".
 */
public interface OperationListener {

	void operationSuccessed();

	void operationFailed();
}
