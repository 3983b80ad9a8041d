/*
 * Declares a single callback that receives an Android Message.
 */
package com.welnorio.looptheloop.util;

import android.os.Message;

public interface MessageHandler {
    void handleMessage(Message message);
}
