/*
 * Forwards each message to a MessageHandler held only weakly, so the handler does not keep its
 * target alive. Once the target is collected, messages are dropped.
 */
package com.welnorio.looptheloop.memo;

import android.os.Handler;
import android.os.Message;

import com.welnorio.looptheloop.util.MessageHandler;

import java.lang.ref.WeakReference;

public class MemoHandler extends Handler { 
	private final WeakReference<MessageHandler> messageHandler; 

	public MemoHandler(MessageHandler handler){
		messageHandler = new WeakReference<MessageHandler>(handler);
	}
   
	@Override 
	public void handleMessage(Message msg) { 
		super.handleMessage(msg); 
		MessageHandler handler = messageHandler.get();
		if(handler == null){
			return;
		}
		handler.handleMessage(msg);
	}
}
