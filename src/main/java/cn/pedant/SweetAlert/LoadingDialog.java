/*
 * A dialog built from the shared alert_dialog style whose whole content is the loding_dialog
 * layout.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;

import com.midetix.gmp2.R;

/**
 * 加载框: 转动的加载标志和"加载中"文字。
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.alert_dialog);
		setContentView(R.layout.loding_dialog);
	}
}
