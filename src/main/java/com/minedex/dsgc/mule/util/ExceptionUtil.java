/*
 * Renders a throwable's full stack trace into a String through an in-memory buffer, so it can be
 * logged or returned as text.
 */
package com.minedex.dsgc.mule.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionUtil {

    /**
     *  获取异常的具体信息
     */
    public static String getExceptionMessage(Throwable ex) {
        String exceptionMessage = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // With autoflush on, the println calls inside printStackTrace flush the text into the
            // buffer before toString reads it.
            ex.printStackTrace(new PrintWriter(buf, true));
            // Bytes are turned into text with the platform default charset.
            exceptionMessage = buf.toString();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  exceptionMessage;
    }
}
