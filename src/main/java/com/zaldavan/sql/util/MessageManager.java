/*
 * Loads the message bundle once, for the default locale, when the class loads. If loading fails,
 * every lookup yields an empty string. Otherwise the literal "\r" and "\n" escape text in stored
 * messages becomes real line breaks, and any arguments are filled in with MessageFormat.
 */
package com.zaldavan.sql.util;

import com.zaldavan.log.Logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 用来获得各种语言的国际化消息: DBCommand的错误消息和transaction log
 */
public class MessageManager {

    static ResourceBundle bundle = null;

    static {
        try{
            bundle = ResourceBundle.getBundle("com.zaldavan.sql.Messages", Locale.getDefault() );
            Logger.getLogger().info("Locale: " + Locale.getDefault());
        }catch(Exception e) {
            bundle = null;
        }
    }

    static private String getString(String key) {
        
        String s = null;
        if(bundle == null) return null;
            //上次初始化时,失败了, 不要再尝试
        s = bundle.getString(key);

        if( s != null){
            s = StringHelper.replaceString(s, "\\r", "\r");
            s = StringHelper.replaceString(s, "\\n", "\n");
        }
        return s;
    }

    public static String getMessage(String key) {
        // A key missing from a loaded bundle makes ResourceBundle.getString throw
        // MissingResourceException rather than return "".
        String msg = getString(key);
        if( msg == null ) return "";
        return msg;
    }

    public static String getMessage(String key, Object[] arguments) {
        String msg = getString(key);
        if( msg == null ) return "";
        if( arguments == null ) return msg;
        // With null arguments the pattern is returned unchanged, so quotes and braces in it are
        // not processed.
        return MessageFormat.format(msg, arguments);
    }
}
