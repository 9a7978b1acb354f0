/*
 * Holds an ordered list of values and turns it into a byte array and back: pack writes a header,
 * then one length-prefixed record per value, and unpack, or the protected read used by subclasses,
 * rebuilds the list, decoding strings with the encoding found in the header.
 */
package com.zaldavan.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * HTTP消息：一列有序的值。<br>
 * pack()的格式：编码名(writeUTF)、值的个数，然后每个值一个类型字节、长度和内容。
 * 字符串按消息的编码转成字节，其它值（包括null）按Java序列化传送。unpack读回pack写出的内容。
 */
public class Message {
	private static final int STRING = 1;

	private static final int OBJECT = 2;

	protected Vector values = new Vector();

	/**
	 * Used for strings only; pack writes it first so the reader can decode with it, and read
	 * overwrites it from the stream.
	 */
	private String encoding = "UTF-8";

	public void add(Object value) {
		values.addElement(value);
	}

	public void add(int value) {
		values.addElement(new Integer(value));
	}

	public Object get(int index) {
		return values.elementAt(index);
	}

	public int size() {
		return values.size();
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public byte[] pack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(encoding);
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			Object value = values.elementAt(i);
			byte[] data;
			if (value instanceof String) {
				out.writeByte(STRING);
				data = ((String) value).getBytes(encoding);
			} else {
				out.writeByte(OBJECT);
				ByteArrayOutputStream object = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(object);
				oos.writeObject(value);
				// Closing flushes the object stream, so toByteArray below holds the complete
				// serialized form.
				oos.close();
				data = object.toByteArray();
			}
			// Example: a message holding only "ab" in UTF-8 packs to 18 bytes: 7 for the writeUTF
			// header, 4 for the count, 1 type byte, 4 for the length 2 and the 2 content bytes.
			out.writeInt(data.length);
			out.write(data);
		}
		out.flush();
		return bytes.toByteArray();
	}

	public static Message unpack(InputStream in) throws IOException {
		return read(new Message(), in);
	}

	/**
	 * Fills the given message rather than a new one so WBMessage.unpack gets its own type back;
	 * values are appended after any msg already holds.
	 */
	protected static Message read(Message msg, InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		msg.encoding = data.readUTF();
		int size = data.readInt();
		for (int i = 0; i < size; i++) {
			int type = data.readByte();
			// readFully waits for the whole announced length and throws EOFException if the stream
			// ends first.
			byte[] content = new byte[data.readInt()];
			data.readFully(content);
			if (type == STRING) {
				msg.add(new String(content, msg.encoding));
			} else {
				try {
					msg.add(new ObjectInputStream(new ByteArrayInputStream(content)).readObject());
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown class in message: " + e.getMessage());
				}
			}
		}
		return msg;
	}
}
