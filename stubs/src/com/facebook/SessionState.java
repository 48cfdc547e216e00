/*
 * Stand-in for the Facebook SDK's SessionState: the states the Session stand-in passes through.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
