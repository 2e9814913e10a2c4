package app.connection;

import java.util.ArrayList;

/**
 * Keeps channels in insertion order, so an index from addChannel stays valid for getChannel.
 */
public class ChannelList {
	public ArrayList<Channel> channels = new ArrayList<>();

	public int addChannel(Channel channel) {
		int result;

		if (channels.add(channel)) {
			result = channels.size() - 1;
		} else {
			result = -1;
		}

		return result;
	}

	public Channel getChannel(int index) {
		Channel result;

		// Only the upper bound is checked: an index past the end gives null, but a negative index
		// throws from ArrayList.get.
		if (index < channels.size()) {
			result = channels.get(index);
		} else {
			result = null;
		}

		return result;
	}
}
