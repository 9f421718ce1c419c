/*
 * Shows toast text posted from any thread: ToastMessage wraps the string in a Message and sends it
 * to a lazily created shared Handler, whose handleMessage shows obj with the stored context.
 * SetContext must be called on that instance before the first message is handled.
 */
package com.cyledor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class HandlerUtilForToast extends Handler{
	
    private Context context;
	private static HandlerUtilForToast _ToastInstance =null;
	
	
    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so the first call
     * must come from a thread that has one, and every toast then runs on that thread.
     */
    public static HandlerUtilForToast getInstance() {
    	if (_ToastInstance == null) {
    		_ToastInstance = new HandlerUtilForToast();	
    	}
		return _ToastInstance;
	}
    
    
	public void SetContext(Context context){
		this.context = context;
	}
	
	public HandlerUtilForToast(){
		
		
	}
	
	
	public HandlerUtilForToast(Context context){
  
		SetContext(context);
	}

	public static Message makeMessage(String text){
		Message message = new Message();
        message.obj = text;
		return message;
	}

	@Override
	public void handleMessage(Message msg){
        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
	}
	
	public static void ToastMessage(String msg){
		HandlerUtilForToast.getInstance().sendMessageDelayed(
				HandlerUtilForToast.makeMessage(msg), 0);
	}
	
}
