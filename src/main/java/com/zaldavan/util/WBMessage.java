/*
 * Message subclass that stores a named value as two entries, name then value, and prints its
 * entries in a readable form for debug logging.
 */
package com.zaldavan.util;

import com.zaldavan.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * HttpAgent的消息。命名的值按名称、值两项依次加入消息。
 */
public class WBMessage extends Message {

	public void add(String name, Object value) {
		add(name);
		add(value);
	}

	/**
	 * Logs the readable form at debug level.
	 */
	public void log() {
		Logger.getLogger(WBMessage.class).debug(this);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("WBMessage[");
		for (int i = 0; i < size(); i++) {
			Object value = get(i);
			if (i > 0)
				buf.append(", ");
			// Arrays are printed element by element, nested arrays included, instead of as an
			// identity hash.
			buf.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
		}
		return buf.append("]").toString();
	}

	public static WBMessage unpack(InputStream in) throws IOException {
		// The cast holds because read returns the WBMessage it was given.
		return (WBMessage) read(new WBMessage(), in);
	}
}
