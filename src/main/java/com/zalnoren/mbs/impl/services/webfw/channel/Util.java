/*
 * Static helpers that read int settings from a configuration dictionary or a servlet request,
 * falling back to a given default, and read a stream into a String.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import javax.servlet.ServletRequest;

class Util {

	private Util() {
		//no instantiation here
	}
	static final int getInt(Dictionary props, String key, int defaultValue) {

		int ret = defaultValue;
		
		Object value = props.get(key);
		
		// Only an Integer counts; a String such as "5" yields the default.
		if (value != null && value instanceof Integer) {
			ret = ((Integer)value).intValue();
		}		

		return ret;
	}
	public static final String loadString(InputStream is) {
		StringBuffer sb = new StringBuffer();

		if (is != null) {
			byte [] buf = new byte[4096];
			try {
				// A read error stops reading and returns the text read so far.
				for (int len; (len = is.read(buf)) != -1;) {
					// Bytes are decoded with the platform default charset.
					sb.append(new String(buf, 0, len));
				}
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}
		
		return sb.toString();
	}	
	
	static final int getInt(ServletRequest req, String key, int defaultValue) {

		int ret = defaultValue;
		
		String value = req.getParameter(key);
		
		if (value != null) {
			try {
				// A malformed value such as "12a" keeps the default.
				ret = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				ret = defaultValue;
			}
		}		

		return ret;
	}

}
