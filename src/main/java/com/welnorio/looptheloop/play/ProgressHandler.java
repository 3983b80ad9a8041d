/*
 * Passes each message handled on its thread to a MessageHandler held by weak reference, so it
 * never keeps that receiver alive; once that receiver is collected, messages are dropped.
 */
package com.welnorio.looptheloop.play;

import android.os.Handler;
import android.os.Message;

import com.welnorio.looptheloop.util.MessageHandler;

import java.lang.ref.WeakReference;

public class ProgressHandler extends Handler {

	private final WeakReference<MessageHandler> messageHandler;

	public ProgressHandler(MessageHandler messageHandler) {
		this.messageHandler = new WeakReference<MessageHandler>(messageHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		MessageHandler main = messageHandler.get();
		if (main == null) {
			return;
		}
		main.handleMessage(msg);
	}
}
