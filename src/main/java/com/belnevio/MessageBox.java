/*
 * Static UI helpers: init stores the activity and builds an SVProgressHUD, and progress needs that
 * activity first to open one shared dialog.
 */
package com.belnevio;

import android.app.Activity;
import android.view.View;

import com.bigkoo.svprogresshud.SVProgressHUD;

public class MessageBox {
	public static SVProgressHUD instance;
	private static Activity act;
	private static CommProgressDialog pd=null;
	private static View _progress;
	public static void init(Activity a)
	{
		act=a;
		instance=new SVProgressHUD(a);
	}
	public static void progress(boolean show)
	{
		// A true call while a dialog is already showing falls to the else branch and dismisses it.
		if(show&&pd==null)
		{
			pd=CommProgressDialog.createDialog(act);
			pd.show();
		}else if(pd!=null)
		{
			pd.dismiss();
			pd=null;
		}
	}

}
