/*
 * Keeps the live channels in a shared Vector. Each ChannelImpl adds itself when bound to its
 * session and removes itself when unbound, and close destroys them all. Every change locks the
 * vector, and getChannels returns that same vector rather than a copy.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import java.util.Vector;

import org.mbs.services.webfw.channel.ChannelsManager;

/**
 * Maintains the list of currently loaded channels.
 */
class ChannelsManagerImpl extends ChannelsManager {

	/** associated channel servlet url alias (channel.js) */
	private String channelServletAlias;
	/** channels */
	private Vector channels = new Vector(10);

	/**
	 * Returns the associated channel servlet url alias.
	 * @return associated HTTP servlet alias
	 */
	public String getChannelServletAlias() {
		return this.channelServletAlias;
	}

	/**
	 * Package-level method - to be called by Activator
	 * @param channelServletAlias associated HTTP servlet alias
	 */
	void setChannelServletAlias(String channelServletAlias) {
		this.channelServletAlias = channelServletAlias;
	}
	
	/**
	 * Package-level method - to be called by ChannelImpl
	 * @param channel channel object to add to the list
	 */
	void addChannel(ChannelImpl channel) {
		synchronized (channels) {
			channels.addElement(channel);
		}
	}

	/** 
	 * Package-level method - to be called by ChannelImpl
	 * @param channel channel object to remove from the list
	 */
	void removeChannel(ChannelImpl channel) {
		synchronized (channels) {
			channels.removeElement(channel);
		}
	}

	/**
	 * Closes the manager, destroying all channels and freeing up resources
	 */
	void close() {
		synchronized (channels) {
			// The loop runs backwards because destroy can lead to removeChannel on this thread.
			// The lock is re-entrant, and removing element i only shifts indices that were already
			// visited. removeAllElements then clears whatever remains.
			for (int i = channels.size() - 1; i >= 0; i--) {
				ChannelImpl ch = (ChannelImpl) channels.elementAt(i);
				ch.destroy();
			}
			channels.removeAllElements();
		}
		channelServletAlias = null;
	}

	/* (non-Javadoc)
	 * @see org.mbs.services.webfw.channel.ChannelsManager#getChannels()
	 */
	protected Vector getChannels() {
		return this.channels;
	}
}
