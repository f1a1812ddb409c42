package org.mbs.services.webfw.channel;

/**
 * Thrown when a script cannot be queued on a channel.
 */
public class ChannelException extends Exception {

	public ChannelException(String message) {
		super(message);
	}
}
