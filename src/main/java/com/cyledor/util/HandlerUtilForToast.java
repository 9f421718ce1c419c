package com.cyledor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows each message's obj as a short toast. The single instance binds to the Looper of the thread
 * that first calls getInstance. SetContext must run before any message is handled.
 */
public class HandlerUtilForToast extends Handler{
	
    private Context context;
	private static HandlerUtilForToast _ToastInstance =null;
	
	
    public static HandlerUtilForToast getInstance() {
    	if (_ToastInstance == null) {
    		_ToastInstance = new HandlerUtilForToast();	
    	}
		return _ToastInstance;
	}
    
    
	public void SetContext(Context paramContext){
		context = paramContext;
	}
	
	public HandlerUtilForToast(){
		
		
	}
	
	
	public HandlerUtilForToast(Context paramContext){
  
		SetContext(paramContext);
	}

	public static Message makeMessage(String paramString){
		Message localMessage = new Message();
        localMessage.obj = paramString;
		return localMessage;
	}

	@Override
	public void handleMessage(Message paramMessage){
        Toast.makeText(context, paramMessage.obj.toString(), Toast.LENGTH_SHORT).show();
	}
	
	public static void ToastMessage(String msg){
		HandlerUtilForToast.getInstance().sendMessageDelayed(
				HandlerUtilForToast.makeMessage(msg), 0);
	}
	
}
