/*
 * Builds a post composer in code: a title, a send button, an editable message, a
 * remaining-characters counter and a preview of a screenshot read from external storage, stacked
 * in one vertical LinearLayout with invisible spacers between them. onCreate must call the setUp
 * methods in this order, because checkEditTextLength reads mEditText, mInputLimitedView and
 * mButton, all of which those methods create. Each text change recomputes the remaining count
 * against POST_MESSAGE_LIMIT and disables the button at zero or below. Pressing the button
 * dismisses the dialog and hands the edited text, the screenshot path and the listener to
 * SinaWeiboApp.postMessageWithPicture.
 */
package com.cyledor.SinaWeibo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SinaWeiboPostDialog extends Dialog{
	private static final String TAG = "SinaWeibo-WebView";

	/**
	 * Width and height in dp, converted to pixels with the display density in onCreate; for
	 * example, portrait at density 2.0 gives 280*2+0.5 = 560 and 420*2+0.5 = 840 pixels.
	 */
	static final float[] DIMENSIONS_LANDSCAPE = new float[] { 460, 260 };
	static final float[] DIMENSIONS_PORTRAIT  = new float[] { 280, 420 };
	static final FrameLayout.LayoutParams FILL =
		new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

	static final int MARGIN = 10;
	static final int PADDING = 2 ;

	private String mUrl;
	private RequestListener mListener;
	private ProgressDialog mSpinner;
	private LinearLayout  mContent;
	private TextView mTitle;
	private TextView mInputLimitedView;
	private String   mScreenshotFullpath;
	
	/**
	 * True when the remaining count is zero or negative; it is kept in step with the button's
	 * enabled state.
	 */
	private boolean  mMesageToLong;
	
	private String   mSubject;
	private String   mMessage;
	private ImageView mImageView;
	private TextView  mTextView;
	private LinearLayout mSubContent;
	private Button   mButton;
	private String   mFilePath;
	private EditText mEditText;
	private SinaWeiboApp mSinaWeibo;

	/**
	 * Only stores the arguments; no views exist until onCreate runs.
	 */
	public SinaWeiboPostDialog(SinaWeiboApp SinaWeibo, Context context, String title, String message, String filePath, RequestListener listener) {
		super(context);
		mSubject  = title;
		mMessage  = message;
		mListener = listener;
		mFilePath = filePath;
		mSinaWeibo = SinaWeibo;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("One moment please...");

		mContent = new LinearLayout(getContext());
		mContent.setBackgroundColor(0xFFBBD7E9);	// 淡蓝色
		mContent.setOrientation(LinearLayout.VERTICAL);
		
		mMesageToLong = false;
		// 整体布局
		setVerticalMargin(20);
		setUpTitle();
		setVerticalMargin(20);
		setUpPostButton();
		setVerticalMargin(30);
		setUpEditTextView();		// 添加发送内容
		setUpInputLimiteView();		// 限制发送字数
		setVerticalMargin(20);
		setUpImageView();

		// 自适应屏幕
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Portrait only when width is strictly less than height; a square display takes the
		// landscape size.
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT :
				   DIMENSIONS_LANDSCAPE;
		// Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
		
		// Runs once so the counter and button match the prefilled message, replacing the
		// placeholder set in setUpInputLimiteView.
		checkEditTextLength();
	}
	
	private void setUpTitle(){
		// Window features must be requested before any content is added, which holds because this
		// runs before addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try{
		    // If the asset cannot be opened, the stack trace is printed and the title is still
		    // built.
		    InputStream iconStream = getContext().getResources().getAssets().open("Textures/icon.png");
		    Drawable.createFromStream(iconStream, null);
		    iconStream.close();
		}catch (IOException e){
			e.printStackTrace();
		}

		mTitle = new TextView(getContext());
		mTitle.setTextSize(16);
		mTitle.setText("SinaWeibo");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFFBBD7E9);
		
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
		rparams.setMargins(MARGIN, MARGIN, MARGIN, 0);
		mTitle.setLayoutParams(rparams);
		
		mContent.setGravity(Gravity.CENTER_HORIZONTAL);
		mContent.addView(mTitle);
		mTitle.setText(mSubject);
	}

    /**
     * Example with a limit of 140: 130 characters shows 10 with the button enabled; 140 shows 0
     * and 150 shows -10, both disabling it. length() counts UTF-16 units.
     */
    private void checkEditTextLength(){
    	String TextContent = mEditText.getText().toString();
		int lastTextLen = SinaWeiboConstant.POST_MESSAGE_LIMIT - TextContent.length();
		
		mMesageToLong = (lastTextLen <= 0 );
    	mInputLimitedView.setText(String.valueOf(lastTextLen));
    	mButton.setEnabled(!mMesageToLong);
    }

    
	/**
	 * The watcher is added after setText, so the prefilled message does not call
	 * checkEditTextLength while mInputLimitedView does not yet exist.
	 */
	private void setUpEditTextView(){
		mEditText = new EditText(getContext());
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
		mEditText.setLayoutParams(rparams);
		mEditText.setGravity(Gravity.TOP);
		mEditText.setTextSize(13);
		mEditText.setText(mMessage);
		
		mEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTextLength();
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mContent.addView(mEditText);
	}
	
	private void setUpInputLimiteView(){
    	mInputLimitedView = new TextView(getContext());
    	mInputLimitedView.setTextSize(16);
    	mInputLimitedView.setTextColor(Color.WHITE);
    	mInputLimitedView.setTypeface(Typeface.DEFAULT_BOLD);
    	mInputLimitedView.setBackgroundColor(0xFFBBD7E9);
		
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
		rparams.setMargins(0, 2, 2, 0);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mInputLimitedView.setLayoutParams(rparams);
		mContent.addView(mInputLimitedView);
		mInputLimitedView.setPadding(0, 0, PADDING, 0);
		// Placeholder only; checkEditTextLength overwrites it at the end of onCreate.
		mInputLimitedView.setText("100");    		
	}
	
	private void setUpTextTextView(){
		mTextView = new EditText(getContext());
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);

		mTextView.setLayoutParams(rparams);
		mTextView.setText(mMessage);
		mTextView.setTextColor(Color.BLACK);
		mTextView.setTypeface(Typeface.DEFAULT);
		mTextView.setTextSize(12);
		mTextView.setBackgroundColor(Color.TRANSPARENT);

		mTitle.setPadding(12, 10, 10, 10);
		mContent.addView(mTextView);
	}
	
	/**
	 * Adds an invisible EditText of the given height as a vertical gap; INVISIBLE still takes up
	 * its space. Each call reassigns mTextView, so that field ends up holding the last spacer.
	 */
	private void setVerticalMargin(int height){
		mTextView = new EditText(getContext());
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT,
			    height);

		mTextView.setLayoutParams(rparams);
		mTextView.setText("  ");
		mTextView.setTextColor(Color.BLACK);
		mTextView.setTypeface(Typeface.DEFAULT);
		mTextView.setTextSize(12);
		mTextView.setVisibility(View.INVISIBLE);
		mTextView.setBackgroundColor(Color.TRANSPARENT);
		
		mContent.addView(mTextView);
	}
	
	private void setUpImageView(){
		mImageView = new ImageView(getContext());
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT,
			    RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		 rparams.setMargins(0, 0, 0, 0);
		 mImageView.setLayoutParams(rparams);
		 
         // The full path is the external storage root followed by SCREENSHOT_PATH, e.g. root +
         // "/screenshot.png".
         String externalFilePath = Environment.getExternalStorageDirectory().getPath();
         File screenshot = new File(externalFilePath + SinaWeiboConstant.SCREENSHOT_PATH);
         // If the file is missing, mScreenshotFullpath stays null and an empty image view is
         // added; a decoding or read error is ignored after the path has been recorded.
         if ( screenshot.exists() ) {
       	  try{
	           mScreenshotFullpath = screenshot.getPath();
	           FileInputStream   in =new FileInputStream((externalFilePath + SinaWeiboConstant.SCREENSHOT_PATH));
               mImageView.setImageBitmap(BitmapFactory.decodeStream(in));
               in.close();
               Log.e("" , "IMAGE VIEW SET!!!");
       	  }catch(Exception e){
       		  
       	  }
         }
         mImageView.setPadding(0, 0, 0, 20);
    	 mContent.addView(mImageView);
	}
	
	/**
	 * The background drawable is looked up by name at runtime; getIdentifier returns 0 when no
	 * such drawable exists, which leaves the button with no background.
	 */
	private void setUpPostButton(){
	   String Bg_resId = "weibo_send_normal"; 
	    	
		mButton = new Button(getContext());
		final float scale = getContext().getResources().getDisplayMetrics().density;
		int resId    = getContext().getResources().getIdentifier(Bg_resId, "drawable", getContext().getPackageName());
		mButton.setBackgroundResource(resId);
				
		// 按钮大小按屏幕密度缩放后取 70%
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
		    (int)((int) (scale + 0.5f) * 90 * 0.7),
		    (int)((int) (scale + 0.5f) * 60 * 0.7));

		// Density is rounded to a whole number before scaling: at density 1.5, (int)(2.0) = 2,
		// giving 2*90*0.7 = 126 by 2*60*0.7 = 84 pixels.
		mButton.setLayoutParams(rparams);
		
		mButton.setPadding(0, 0, 0, 0);
		mButton.setText("");
        mContent.addView(mButton);
        
        mButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post();
			}
		});
	}
	  
	/**
	 * Dismisses first, so the dialog closes whatever happens next; any exception from sending is
	 * swallowed, and results reach the caller only through mListener.
	 */
	private void post()
    {
		this.dismiss();   	
        try {
  		    mSinaWeibo.postMessageWithPicture(mEditText.getText().toString(), mScreenshotFullpath, mListener);
		} catch (Exception e) {
		}
    }
}
