package com.zaldavan.sql.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * String Helper<br>
 * <br>
 * String Help class, include some static utill method to deal with string.
 *
 */
public class StringHelper {

    /**
     * Creates a new StringHelper object.
     */
    public StringHelper() {
    }

    /**
     * 判断字符串是否为空, 空的定义为 null, ""
     * 
     * @param s
     *            字符串
     */
    public static boolean isEmpty(String s) {
        return (s == null || s.equals(""));
    }

    /**
     * 删除字符串中的空格
     * 
     * @param source
     *            String 字符串
     * @return String， 删除字符串原有空格后的字符串
     */
    public static String deleteSpace(String source) {
        String tmp = "";
        // Only the ' ' character is removed; tabs and other whitespace are kept. A null source
        // throws NullPointerException.
        for (int i = 0; i < source.length(); i++)
            if (source.charAt(i) != ' ')
                tmp = tmp + source.charAt(i);

        return tmp;
    }

    /**
     * 将一个字符串重复若干次。
     *
     * @param repeat
     *            String 填充用的字符串
     * @param count
     *            int 重复个数
     */
    public static String repeatString(String repeat, int count) {
        String result = "";
        // A count of zero or less gives "".
        for (int i = 0; i < count; i++)
            result += repeat;
        return result;
    }

    /**
     * 把一段普通文字转化为 HTML格式. 主要是<, >, &等不能按照正常格式显示的文字<br>
     * 例如: "&"是 "&amp;" ...
     * 
     * @param input
     * @return 输入字符串的 HTML格式
     */
    public static String plainToHtml(String input) {
       // A null input gives "", not "null".
       if (input == null) return "";
       char[] array = input.toCharArray();
       // The buffer is sized at 1.5 times the input, since entities make the output longer than
       // the input.
       StringBuffer buf = new StringBuffer(array.length + array.length / 2);
       for(int i = 0; i < array.length; i ++) {

           switch( array[i] ) {
               case '\n': buf.append("<br>"); break;
               case ' ' : buf.append("&nbsp;"); break;
               case '&' : buf.append("&amp;"); break;
               case '\'' : buf.append("''"); break;
               default: buf.append(array[i]); break;
               case '<' : buf.append("&lt;"); break;
               case '>' :  buf.append("&gt;"); break;
           }
       }

       return buf.toString();
    }

    /**
     * 获得日期时间字符串，格式为 "yyyy.MM.dd HH.mm.ss"，例如： 2002.06.05 12.30.00
     */
    public static String getDateString(Date date) {
        // A null date gives "" instead of reaching SimpleDateFormat.
        if(date == null) return "";
        return getDateString("yyyy.MM.dd HH.mm.ss", date);
    }

    /**
     * 根据格式pattern, 返回代表指定时间的字符串
     *
     * @param pattern 日期字符串的格式, 参照 Format from SimpleDateFormat
     * @return String 格式化的日期字符串
     */
    public static String getDateString(String pattern, Date date){
        // A new formatter is made on each call because SimpleDateFormat holds state and is not
        // shared across threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        String dateString = formatter.format(date);

        return dateString;
    }

    /**
     * 过滤字符串中不需要的字符
     * @param s String, 需要被过滤的字符串
     * @param chars char[] ,字符序列
     * @return String 删除数组中包含的字符，其余部分的”字符串"。
     */
    public static String filterChars(String s, char[] chars) {
        // A null string gives "". A null chars array throws NullPointerException in inSet.
        if( s == null ) return "";
        String result = "";

        for(int i = 0; i < s.length(); i ++) {
            char ch = s.charAt(i);
            if( ! inSet(chars, ch) )
                result += ch;
        }

        return result;
    }

    /**
     * 确定字符 ch 是否在 chars 集合中 (似乎应该排序后用二分法)
     */
    public static boolean inSet(char[] chars, char ch) {
        for(int i = 0; i < chars.length; i ++) {
            if(chars[i] == ch) return true;
        }
        return false;
    }

    /**
     * 用 newStr替换掉字符串中的 oldStr <font color= "blue">注意：这里的字符串有可能不是 String,
     * 因该找另外的方法</font>
     *
     * @param source
     *            源字符串
     * @param oldStr
     *            旧字符串
     * @param newStr
     *            新字符串
     * @return source中包含的所有 oldString被 newString替换后的字符串
     */
    public static String replaceString(String source, String oldStr, String newStr) {
        StringBuffer result = new StringBuffer();

        String rightStr = source;
        int leftPos = -1, rightPos = 0;

        // Matching goes left to right and never overlaps, and replaced text is not searched again.
        // For example, "aaa" with "aa" replaced by "b" gives "ba".
        while ((leftPos = rightStr.indexOf(oldStr)) != -1) {

            rightPos = leftPos + oldStr.length();
            result.append(rightStr.substring(0, leftPos)).append(newStr);
            rightStr = rightStr.substring(rightPos);
        }
        if (!rightStr.equals("")) result.append(rightStr);
        return result.toString();
    }
    /**
     * 用 newStr替换掉字符串中的 oldStr的第一次匹配
     * <font color= "blue">注意：这里的字符串有可能不是 String,
     * 因该找另外的方法</font>
     *
     * @param source
     *            源字符串
     * @param oldStr
     *            旧字符串
     * @param newStr
     *            新字符串
     * @return source中第一个 oldString被 newString替换后的字符串
     */
    public static String replaceFirst(String source, String oldStr, String newStr) {
        StringBuffer result = new StringBuffer();

        String rightStr = source;
        int leftPos = -1, rightPos = 0;

        // At most one match is replaced; a source without oldStr comes back unchanged.
        if ((leftPos = rightStr.indexOf(oldStr)) != -1) {

            rightPos = leftPos + oldStr.length();
            result.append(rightStr.substring(0, leftPos)).append(newStr);
            rightStr = rightStr.substring(rightPos);
        }
        if (!rightStr.equals("")) result.append(rightStr);
        return result.toString();
    }


    public static void main(String[] args) {

        String s = getDateString(null);
        s = "==\\===\n=====\n";
        System.out.println(StringHelper.originalFormat(s) + "|");
        System.out.println("intern:" + s.intern());
        System.out.println("Test:" + s.replaceAll("\\\\", "\\\\\\\\"));
        byte[] buf = s.getBytes();
        for(int i = 0; i < buf.length; i ++)
        System.out.println( (char)buf[i] );

    }

    /**
     * 判断字符串是否为 trim()操作后产生的空串, 空的定义为 null, ""
     *
     * @param s
     *            字符串
     */
    public static boolean isTrimEmpty(String s) {

        // Null, "", and strings of only whitespace or control chars all count as empty.
        if(isEmpty(s)) return true;
        else return isEmpty(s.trim());
    }

    /**
     * 得到字符串的实际值, 如果为 null 转换为 "", 否则等于字符串本身.
     *
     * @param s
     *            字符串
     */
    public static String realString(String s) {

        return s == null ? "" : s;
    }

    /**
     * 得到字符串的实际值, 如果为 null 转换为 "", 否则等于字符串本身.
     *
     * @param s
     *            字符串
     */
    public static String getString(String s) {

        return s == null ? "" : s;
    }

    /**
     * java/C风格,将原始字符串中特殊字符加上\, 模拟 Java原始级别的字符串 格式化
     * @param msg String
     * @return String
     */
    public static String originalFormat(String msg) {
        // Each special char becomes a backslash pair, so a tab turns into the two chars \ and t.
        StringBuffer msgBuffer = new StringBuffer(msg);
        StringBuffer result = new StringBuffer();
        // current cursor of the message
        int cursor = 0;

        while (cursor < msgBuffer.length()) {
            char nextChar = msgBuffer.charAt(cursor);
            if (nextChar == '\\') {
                result.append('\\');
                result.append('\\');
            } else if (nextChar == '\t') {
                result.append('\\');
                result.append('t');
            } else if (nextChar == '\n') {
                result.append('\\');
                result.append('n');
            } else if (nextChar == '\r') {
                result.append('\\');
                result.append('r');
            } else if (nextChar == '\f') {
                result.append('\\');
                result.append('f');
            } else if (nextChar == '\b') {
                result.append('\\');
                result.append('b');
            } else if (nextChar == '\"') {
                result.append('\\');
                result.append('\"');
            } else if (nextChar == '\'') {
                result.append('\\');
                result.append('\'');
            } else {
                result.append(nextChar);
            }
            cursor++;
        }
        return result.toString();
    }

    /**
     * Build Text Box:<br>
     * <br>
     * A string has hoop around it. 默认用 "#" 围圈。
     * <pre>
     * 返回样例:
     *
     * #############################################
     * #               system is start             #
     * #############################################
     * </pre>
     * @param lines 词条的数组
     * @return 带框的字符串
     */
    public static String buildTextBox(String[] lines)
    {
        String CHAR = "#";
        return buildTextBox(lines, CHAR);
    }

    /**
     * Build Text Box: <br>
     * <br>
     * A string has hoop around it.
     * @param lines 词条的数组
     * @param boxCh 围圈的字符串
     * @return 带框的字符串
     */
    public static String buildTextBox(String[] lines, String boxCh)
    {
        List list = new ArrayList();
        for (int i = 0; i < lines.length; i++)
        {
            list.add(lines[i]);
        }

        return buildTextBox(list, boxCh);
    }

    /**
     * Build Text Box:<br>
     * <br>
     * A string has hoop around it.
     * @param lines 词条的列表
     * @param boxCh 围圈的字符串
     * @return 带框的字符串
     */
    public static String buildTextBox(List lines, String boxCh)
    {

        // The box is the longest line plus 5 columns on each side, and the two border chars sit
        // inside that width.
        final int MARGIN = 5;
        final String SPACE = " ";

        StringBuffer buffer = new StringBuffer();
        int maxLength = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.get(i);
            if(line.length() > maxLength)
                maxLength = line.length();
        }

        // Example: a longest line of 15 gives width 25. A 4-char line then gets (25-4-2)/2 = 9
        // spaces on the left and 25-9-2-4 = 10 on the right, so the odd space goes right.
        maxLength += 2 * MARGIN;
        // The border repeats boxCh maxLength times, so a boxCh longer than one char makes the
        // borders wider than the rows.
        buffer.append(repeatString(boxCh, maxLength)).append("\n");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.get(i);

            int leftMargin = (maxLength - line.length() - 2) / 2;
            int rightMargin = maxLength - leftMargin - 2 - line.length();
            String lineStr = boxCh + repeatString(SPACE, leftMargin) + line + repeatString(SPACE, rightMargin)
            + boxCh;
            buffer.append(lineStr).append("\n");
        }
        buffer.append(repeatString(boxCh, maxLength)).append("\n");

        return buffer.toString();
    }
}
