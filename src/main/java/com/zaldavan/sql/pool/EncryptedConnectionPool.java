/*
 * Builds a connection pool whose configured password is stored as an uppercase hex string of
 * DES-encrypted bytes. init decodes that string and passes the plain text on to the parent's init.
 * decode turns each pair of hex characters into one byte and decrypts it with a key made from a
 * fixed literal. encode does the reverse: it encrypts the bytes and writes each byte as two hex
 * characters. The command-line entry point pads a password to eight bytes, encodes it, and prints
 * both the hex form and the decoded round trip, so the hex output can be copied into
 * configuration.
 */
package com.zaldavan.sql.pool;

import com.zaldavan.encrypt.DesUtil;

import java.sql.SQLException;
import java.util.Properties;

/**
 * 使用DESUtil对密码解密的数据库连接池，功能同 ConnectionPool
 *
 */
public class EncryptedConnectionPool extends DefaultConnectionPool {

	public EncryptedConnectionPool(Properties p) throws SQLException {
		super(p);
	}

	/**
	 * 在DefaultConnectionPool的基础上，加入对密码进行解密。
	 * 
	 */
	protected void init(String driver, String url, String username, String password,
			int initialConnections, int maxConnections, boolean waitIfBusy)
			throws SQLException {
		try {
			// trim removes the space padding that main adds before encoding, so "abc" padded to
			// "abc     " comes back as "abc".
			password = decode(password).trim();
		} catch (Throwable t) {
			System.out.println("Encrypted Password Error.");
			t.printStackTrace();
			// Any failure becomes an SQLException, including a NumberFormatException from a
			// lowercase or non-hex character. The pool setup then stops here and the parent's init
			// is never reached.
			throw new SQLException("Encrypted Password Error." + t);
		}
		super.init(driver, url, username, password, initialConnections, maxConnections, waitIfBusy);
	}

	/**
	 * 对加密后的密码进行解密
	 * @param password 加密后的密码，十六进制表示为字符串
	 * @return 明文密码
	 */
	public static String decode(String password) {

		// An odd-length string drops its last character. For example, "1A" gives one byte: 1 << 4
		// | 10 = 26.
		int len = password.length() / 2;
		byte[] buffer = new byte[len];
		for (int i = 0; i < buffer.length; i++) {
			int b = charToNumber(password.charAt(i * 2));
			b = (b << 4);
			b |= charToNumber(password.charAt(i * 2 + 1));
			buffer[i] = (byte) b;
		}

		byte[] out = new byte[buffer.length];
		DesUtil des = new DesUtil();
		des.DES(buffer, out, "PASSWORD".getBytes(), false);
		return new String(out);
	}

	/**
	 * 对密码进行加密
	 * @param password 明文密码
	 * @return 加密后的密码，十六进制表示为字符串
	 */
	public static String encode(byte[] password) {
		byte[] output = new byte[password.length];
		DesUtil des = new DesUtil();
		des.DES(password, output, "PASSWORD".getBytes(), true);

		StringBuffer buf = new StringBuffer(output.length * 2);
		for (int i = 0; i < output.length; i++) {
			buf.append(numberToHexString(output[i]));
		}

		return buf.toString();
	}

	/** 将一个 byte转换成两个十六进制的字符表示
	* 如果 byte为 0x1a, 则转换成 "1A"两个字符。
	* 
	* @param n 被转换成 16进制数字的 int
	* @return 转换后的字符，字母为大写
	*/

	public static String numberToHexString(int n) {
		char[] str = new char[2];
		// Masking after the shift also handles negative bytes: -1 gives 0x0f for both halves, so
		// the result is "FF".
		str[0] = bit4ToHexChar((n >> 4) & 0x0f); // 0x0f 取出低 4位
		str[1] = bit4ToHexChar(n & 0x0f);
		return new String(str);
	}

    /** 将一个 4位的数字转换成一个十六进制的字符表示，
     * 如果参数为 10, 则转换成 "A"字符。参数范围为 0-15。
     * 
     * @param n 被转换成 16进制数字的 int
     * @return 转换后的字符，字母为大写
     */

    public static char bit4ToHexChar(int n) {
        if (n >=0 && n<=9) return (char) ('0' + n);
        if (n >=10 && n<=15) return (char) ('A' + n-10);
        throw new NumberFormatException("bit4 MUST between (0 , 15): [" + n + "]");
    }

	/** 将一个十六进制字符(字母大写)转化成 int的表示
	* 如 "A" 转变为 10, 要求字符在 '0'-'9' 'A'-'F'之间。
	*
	* @param c 被转变的十六进制字符
	* @return 字符所代表的数字
	*/
	public static int charToNumber(char c) {
		if (c >= '0' && c <= '9') return (int) c - '0';
		if (c >= 'A' && c <= 'F') return (int) c - 'A' + 10;

		throw new NumberFormatException("Hex String must be 0-9 A-F. [" + c + "]");
	}

	/**
	 * 用作对密码进行加密，从命令行程序输入一个明文密码，然后程序用算法加密后，
	 * 打印到控制台。
	 * 
	 * @param argv 由命令行传入的参数，第一个参数为明文密码。
	 */
	public static void main(String[] argv) {
		if (argv == null || argv.length < 1) {
			System.out.println("必须输入密码。");
			System.out.println("java com.zaldavan.sql.pool.EncryptedConnectionPool password");
			return;
		}
		if (argv[0].length() > 8) {
			System.out.println("密码应少于8位。");
			return;
		}

		// 补足 8位字符串。
		StringBuffer buffer = new StringBuffer(8);
		buffer.append(argv[0]);
		for (int i = argv[0].length(); i < 8; i++) {
			buffer.append(' ');
		}

		String password = EncryptedConnectionPool.encode(buffer.toString().getBytes());
		System.out.println("加密后的密码: " + password);
		System.out.println("还原明文: [" + EncryptedConnectionPool.decode(password).trim() + "]");
	}
}
