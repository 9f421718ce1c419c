/*
 * Lets a user initialize a payment SDK and then start one of three payment channels by tapping
 * four views of one layout. onCreate makes the activity the click listener for all four views and
 * stores itself in the static instance, which every toast callback uses as its Context. A tap on
 * the init view calls payInit, and the callback from that call sets the static INIT flag. Each
 * payment tap checks that flag, fills its own field map with fixed order values, wraps the map in
 * a ProductInfo and hands it to a new PayHelper. The shared listener then shows success, failure
 * or cancel as a toast, and a payment tap made before a successful init only shows a reminder
 * toast.
 */
package com.ck.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.punchbox.sdk.R;

import java.util.HashMap;

public class CKPayPlatformDemo extends Activity implements View.OnClickListener {

	/**
	 * Null until onCreate runs; the init and payment listeners use it as the Context for their
	 * toasts, so they rely on onCreate having run first.
	 */
	private static CKPayPlatformDemo instance;
	
	/**
	 * Passed together with Secret_key to initSDK in payInit.
	 */
	private static String App_key = "YOUR_APP_KEY";
	
	private static String Secret_key = "YOUR_SECRET_KEY";
	
	/**
	 * Static, so the result of one init outlives this activity object; only InitSuccess sets it
	 * true, only InitFail sets it false, and every payment branch of onClick reads it.
	 */
	public static boolean INIT = false;
	
	private ProductInfo ProductInfo_alipay;
	private ProductInfo productInfo_szf;
	private ProductInfo productInfo_Upomp;
	
	/**
	 * One map per channel, kept across taps; each tap puts the same keys again, so values are
	 * overwritten rather than piling up.
	 */
	private HashMap<String, String> ProductInfo_alipay_map = new HashMap<String, String>();
	private HashMap<String, String> ProductInfo_Upomp_map = new HashMap<String, String>();
	private HashMap<String, String> ProductInfo_szf_map = new HashMap<String, String>();
	
	/**
	 * Replaced by a new PayHelper on every payment tap; the previous one is simply dropped.
	 */
	private PayHelper payHelper;
	
	/**
	 * All three channels share this listener, so a result toast does not say which channel
	 * produced it, even though PaymentSuccess receives the channel.
	 */
	public PaymentResultListener listener = new PaymentResultListener() {
		@Override
		public void PaymentSuccess(String product,int channel, String price) {
			Toast.makeText(instance, "支付成功！", Toast.LENGTH_SHORT).show();	
		}
		@Override
		public void PaymentFail() {
			Toast.makeText(instance, "支付失败！", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void PaymentCancel() {
			Toast.makeText(instance, "取消支付！", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout's title, message, content and dialog_edittext views serve as the four
		// buttons.
		setContentView(R.layout.exchange_dialog);
		
		// Set before any listener can fire, since every toast below reads this static field as its
		// Context.
		instance = this;
		
		findViewById(R.id.title).setOnClickListener(this); // 按钮1
		
		findViewById(R.id.message).setOnClickListener(this); // 按钮2
		
		findViewById(R.id.content).setOnClickListener(this); // 按钮3
		
		findViewById(R.id.dialog_edittext).setOnClickListener(this); // 按钮4
	}
	
	/**
	 * payInit sets no state itself; INIT changes only when initSDK calls one of the two callback
	 * methods.
	 */
	public void payInit() {
		InitHelper initHelper = new InitHelper(instance);
		initHelper.initSDK(App_key, Secret_key,new InitResultListener() {

			@Override
			public void InitSuccess() {
				
				INIT = true;
				
				Toast.makeText(instance, "初始化成功！", Toast.LENGTH_SHORT).show();	
			}

			@Override
			public void InitFail() {
				
				INIT = false;
				
				Toast.makeText(instance, "初始化失败！", Toast.LENGTH_SHORT).show();	
			}
		});
	}

	@Override
	public void onClick(View v) {
		// title runs init, content starts Alipay, message starts Shenzhoufu and dialog_edittext
		// starts UnionPay; any other id is ignored.
		switch (v.getId()) {
		case R.id.title:
			
			payInit();
			
			break;
			
		case R.id.content:
			
			//支付宝支付
			if(INIT){
				
				ProductInfo_alipay_map.put("product_name", "啊呀哈0.01");
				// Amounts travel as strings: 0.01 here and in the UnionPay branch, 1 in the
				// Shenzhoufu branch.
				ProductInfo_alipay_map.put("money", "0.01");
				ProductInfo_alipay_map.put("product_desc", "这次我传中文啦");
				
				ProductInfo_alipay_map.put("coin_type_id", "哇哈哈");   //金币种类id
				ProductInfo_alipay_map.put("coin_num", "1000");    //   游戏币数量
				
				ProductInfo_alipay_map.put("game_id", "GM119");   //游戏id
				ProductInfo_alipay_map.put("game_user_id", "HELLOWORD"); //游戏玩家id
				ProductInfo_alipay_map.put("game_server_id", "SEVER110");  //游戏服务器id
				
				ProductInfo_alipay_map.put("world_id", "2");    //游戏分区id
				ProductInfo_alipay_map.put("product_id","1246546546");    //   游戏道具id
				ProductInfo_alipay_map.put("user_id","HELLOWORD119");    //   用户id
				
				ProductInfo_alipay_map.put("app_order_id", "DD1321325461324");    //此次游戏订单id
				ProductInfo_alipay_map.put("private_data","CUSTOM32132132432132431321");   //  透传参数
				
				ProductInfo_alipay_map.put("callback", "http://www.baidu.com");   //接受支付通知的接口
				
				// The ProductInfo is built from the field map itself, and later taps refill that
				// same map.
				ProductInfo_alipay = new ProductInfo(ProductInfo_alipay_map);				
                payHelper = new PayHelper(instance);
            	payHelper.startAliPay(ProductInfo_alipay, listener);
            	
			} else {
				Toast.makeText(this, "未初始化，请先初始化插件", Toast.LENGTH_SHORT).show();	
            }
			
			break;
		case R.id.message:
			
			//神州付支付
			if(INIT){
			
				ProductInfo_szf_map.put("product_name", "union");      //商品名称
				ProductInfo_szf_map.put("money", "1");         //所需金额
				ProductInfo_szf_map.put("product_desc", "神州付测试");      //描述
				
				ProductInfo_szf_map.put("coin_type_id", "这是神州付测试");   //金币种类id
				ProductInfo_szf_map.put("coin_num", "1001");    //   游戏币数量
				
				ProductInfo_szf_map.put("game_id", "GM120");   //游戏id
				ProductInfo_szf_map.put("game_user_id", "HELLOWORD"); //游戏玩家id
				ProductInfo_szf_map.put("game_server_id", "SEVER111");  //游戏服务器id
				
				ProductInfo_szf_map.put("world_id", "3");    //游戏分区id
				ProductInfo_szf_map.put("product_id","1246546sss546");    //   游戏道具id
				ProductInfo_szf_map.put("user_id","HELLOWORD120");    //   用户id
				
				ProductInfo_szf_map.put("app_order_id", "DD1321325461324");    //此次游戏订单id
				ProductInfo_szf_map.put("private_data","CUSTOM3213213241321asdasd21");   //  透传参数
				ProductInfo_szf_map.put("callback", "http://pay-notify.example/callbacktest/callback.php");   //接受支付通知的接口
				
				
				productInfo_szf = new ProductInfo(ProductInfo_szf_map);
				
				payHelper = new PayHelper(instance);
				// Same listener as the other channels; only the start method differs: startSZFPay
				// here, startAliPay and startUnion in the other branches.
				payHelper.startSZFPay(productInfo_szf, listener);
            	
			} else {
				Toast.makeText(this, "未初始化，请先初始化插件", Toast.LENGTH_SHORT).show();	
            }
			
			break;
			
		case R.id.dialog_edittext:
			
			//银联支付
			if(INIT){
				ProductInfo_Upomp_map.put("product_name", "union");      //商品名称
				ProductInfo_Upomp_map.put("money", "0.01");       //所需金额
				ProductInfo_Upomp_map.put("product_desc", "我又传中文啦");      //描述
				
				ProductInfo_Upomp_map.put("coin_type_id", "哇哈哈哈哈");   //金币种类id
				ProductInfo_Upomp_map.put("coin_num", "1001");    //   游戏币数量
				
				ProductInfo_Upomp_map.put("game_id", "GM120");   //游戏id
				ProductInfo_Upomp_map.put("game_user_id", "HELLOWORD"); //游戏玩家id
				ProductInfo_Upomp_map.put("game_server_id", "SEVER111");  //游戏服务器id
				
				ProductInfo_Upomp_map.put("world_id", "3");    //游戏分区id
				ProductInfo_Upomp_map.put("product_id","1246546sss546");    //   游戏道具id
				ProductInfo_Upomp_map.put("user_id","HELLOWORD120");    //   用户id
				
				ProductInfo_Upomp_map.put("app_order_id", "DD1321325461324");    //此次游戏订单id
				ProductInfo_Upomp_map.put("private_data","CUSTOM3213213241321asdasd21");   //  透传参数
				ProductInfo_Upomp_map.put("callback", "http://www.baidu.com");   //接受支付通知的接口

				productInfo_Upomp = new ProductInfo(ProductInfo_Upomp_map);
				
				payHelper = new PayHelper(instance);
				payHelper.startUnion(productInfo_Upomp, listener);
				
			} else {
				Toast.makeText(this, "未初始化，请先初始化插件", Toast.LENGTH_SHORT).show();	
            }
			
			break;
		default:
			break;
		}
	}
}
