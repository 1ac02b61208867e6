/*
 * Enumerates three event kinds. Each lowercase constant name is also its name() string.
 */
package com.lorredex.push;

enum EventKind {
	message,
	event,
	track
}
