/*
 * Classifies the SIM's operator code into one of the PAYMENT_* constants by exact string
 * comparison.
 */
package com.cyledor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMOperator {

	  public static final int PAYMENT_UNDEFINED = -2;
	  
	  public static final int PAYMENT_NO_SIM = -1;
	  
	  public static final int PAYMENT_CMCC = 1;
	  
	  public static final int PAYMENT_CHINANET = 2;
	  
	  public static final int PAYMENT_UNICOM = 3;

	  public static int getSIMOperator(Context ctx){
		  TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);	
		  
		  int simtype = PAYMENT_UNDEFINED;
		  
		  // getSimOperator gives the operator code as digits: "46001" maps to PAYMENT_UNICOM, a
		  // null or empty code gives PAYMENT_NO_SIM, and any code not listed below stays
		  // PAYMENT_UNDEFINED (-2).
		  String operator = tel.getSimOperator();

		  if (operator == null || operator.equals("")) {
		     
		          simtype = PAYMENT_NO_SIM;
		  
		  } else if (operator.equals("46001") || operator.equals("46006")) {/*联通卡 */		  
			  
		          simtype = PAYMENT_UNICOM;
		  
		  } else if (operator.equals("46000")||operator.equals("46002")||operator.equals("46007")||operator.equals("898600")) {
					/* 中国移动 */
			 
		          simtype = PAYMENT_CMCC;
		  
		  } else if (operator.equals("46003") || operator.equals("46005")){/* 中国电信 */
			 
		          simtype = PAYMENT_CHINANET;		 
		  }
		  
		return simtype;
	  }
	
	
	
}
