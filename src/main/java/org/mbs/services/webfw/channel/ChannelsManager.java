package org.mbs.services.webfw.channel;

import java.util.Vector;

/**
 * The channels service: other bundles reach a browser's channel through it.
 */
public abstract class ChannelsManager {

	/**
	 * Returns the alias of the channel servlet.
	 * @return associated HTTP servlet alias
	 */
	public abstract String getChannelServletAlias();

	/**
	 * Returns the live channels; changes to it are made holding its lock.
	 * @return the channels vector
	 */
	protected abstract Vector getChannels();

	/**
	 * Finds a channel by its id, the id of its HTTP session.
	 * @param channelID the channel id
	 * @return the channel, or null if there is none
	 */
	public Channel getChannel(String channelID) {
		Vector channels = getChannels();
		synchronized (channels) {
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = (Channel) channels.elementAt(i);
				if (channel.getChannelID().equals(channelID)) {
					return channel;
				}
			}
		}
		return null;
	}
}
