/*
 * Builds a centered, themed progress dialog from the progress layout that ignores the Back key.
 */
package com.belnevio;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;

import com.belnevio.client.R;

class CommProgressDialog extends Dialog {
	
	private static CommProgressDialog commProgressDialog = null;	
	private Context context = null;						
	private int anim;											
	public CommProgressDialog(Context context) {
		super(context);							
		this.context = context;
		anim = 0;			
	}
	public CommProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	public static CommProgressDialog createDialog(Context context){
		// Each call replaces the static reference with a new themed dialog; an earlier instance is
		// not dismissed here.
		commProgressDialog = new CommProgressDialog(context,R.style.CommProgressDialog);
		commProgressDialog.setContentView(R.layout.progress);		
		commProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return commProgressDialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks Back as handled, so the default cancel never runs; other keys get
		// normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {						
			return true;
		} else {
			return super.onKeyDown(keyCode, event);					
		}
	}
}
