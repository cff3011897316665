/*
 * Builds an alert dialog from the alert_dialog layout. The constructor looks up every child view
 * once, wires the two buttons, then applies the type. Every later setter works on those cached
 * views and returns the dialog, so calls can be chained. The type decides which one of the error,
 * success, warning, custom image and progress frames is visible. Together with the two show flags,
 * it also decides button visibility in updateButtons. Content is either text or a custom view in a
 * frame, and once a view is added the text stays hidden.
 */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midetix.gmp2.R;

/**
 * 提示框: 标志(按类型)、标题、内容文字或内容视图、确定/取消按钮。
 */
public class SweetAlertDialog extends Dialog {
	/**
	 * Type codes accepted by changeAlertType. NORMAL_TYPE, or any value not listed, hides all five
	 * icon frames.
	 */
	public static final int NORMAL_TYPE = 0;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;
	public static final int WARNING_TYPE = 3;
	public static final int CUSTOM_IMAGE_TYPE = 4;
	public static final int PROGRESS_TYPE = 5;

	/**
	 * Current type, read by updateButtons so that PROGRESS_TYPE hides the confirm button whatever
	 * mShowConfirm says.
	 */
	private int mAlertType;
	/**
	 * Visibility requests for the buttons: cancel starts hidden and confirm starts shown.
	 * updateButtons turns them into view visibility.
	 */
	private boolean mShowCancel = false;
	private boolean mShowConfirm = true;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private FrameLayout mContentView;
	private ImageView mCustomImage;
	private View mErrorFrame;
	private View mSuccessFrame;
	private View mWarningFrame;
	private View mProgressFrame;
	private Button mConfirmButton;
	private Button mCancelButton;
	/**
	 * When null, the matching button dismisses the dialog. When set, the listener runs instead and
	 * must dismiss the dialog itself if it should close.
	 */
	private OnSweetClickListener mConfirmClickListener;
	private OnSweetClickListener mCancelClickListener;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context, R.style.alert_dialog);
		// With this off, a tap beside the dialog is ignored, so the buttons are the touch path
		// that closes it.
		setCanceledOnTouchOutside(false);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.alert_dialog);
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mContentTextView = (TextView) findViewById(R.id.content_text);
		mContentView = (FrameLayout) findViewById(R.id.content_view);
		mCustomImage = (ImageView) findViewById(R.id.custom_image);
		mErrorFrame = findViewById(R.id.error_frame);
		mSuccessFrame = findViewById(R.id.success_frame);
		mWarningFrame = findViewById(R.id.warning_frame);
		mProgressFrame = findViewById(R.id.progress_dialog);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConfirmClickListener != null) {
					mConfirmClickListener.onClick(SweetAlertDialog.this);
				} else {
					dismiss();
				}
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelClickListener != null) {
					mCancelClickListener.onClick(SweetAlertDialog.this);
				} else {
					dismiss();
				}
			}
		});
		// Runs last because changeAlertType reads the cached frames and buttons; called earlier,
		// it would hit null views.
		changeAlertType(alertType);
	}

	/**
	 * Exactly one frame is shown for types 1 to 5, and none for NORMAL_TYPE or an unknown code.
	 * For example, PROGRESS_TYPE shows the progress frame and, through updateButtons, hides the
	 * confirm button. It can be called again later to switch the dialog's look.
	 */
	public void changeAlertType(int alertType) {
		mAlertType = alertType;
		mErrorFrame.setVisibility(alertType == ERROR_TYPE ? View.VISIBLE : View.GONE);
		mSuccessFrame.setVisibility(alertType == SUCCESS_TYPE ? View.VISIBLE : View.GONE);
		mWarningFrame.setVisibility(alertType == WARNING_TYPE ? View.VISIBLE : View.GONE);
		mCustomImage.setVisibility(alertType == CUSTOM_IMAGE_TYPE ? View.VISIBLE : View.GONE);
		mProgressFrame.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
		updateButtons();
	}

	public int getAlerType() {
		return mAlertType;
	}

	/**
	 * A null title hides the title view instead of showing empty text.
	 */
	public SweetAlertDialog setTitleText(String text) {
		mTitleTextView.setText(text);
		mTitleTextView.setVisibility(text != null ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		return setContent(text);
	}

	public SweetAlertDialog setContentText(Spanned text) {
		return setContent(text);
	}

	/**
	 * Shared by both setContentText overloads. Null hides the text, and so does an existing custom
	 * content view, detected by child count. As a result, calling setContentText after
	 * setAlertContentView keeps the custom view shown.
	 */
	private SweetAlertDialog setContent(CharSequence text) {
		mContentTextView.setText(text);
		// 已设内容视图时文字不再显示
		boolean show = text != null && mContentView.getChildCount() == 0;
		mContentTextView.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * Any earlier custom view is replaced, since removeAllViews runs first, and the text is
	 * hidden. The new view takes the full width and its own height. Call order with setContentText
	 * does not matter, because either way the view is what shows.
	 */
	public SweetAlertDialog setAlertContentView(View view) {
		mContentView.removeAllViews();
		mContentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentView.setVisibility(View.VISIBLE);
		mContentTextView.setVisibility(View.GONE);
		return this;
	}

	/**
	 * The image is only visible when the type is CUSTOM_IMAGE_TYPE; the drawable stays on the
	 * image view across type changes.
	 */
	public SweetAlertDialog setCustomImage(Drawable drawable) {
		mCustomImage.setImageDrawable(drawable);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmButton.setText(text);
		return this;
	}

	/**
	 * A non-null text also shows the cancel button. Null leaves the current visibility unchanged
	 * rather than hiding it.
	 */
	public SweetAlertDialog setCancelText(String text) {
		mCancelButton.setText(text);
		if (text != null) {
			showCancelButton(true);
		}
		return this;
	}

	public SweetAlertDialog showConfirmButton(boolean show) {
		mShowConfirm = show;
		updateButtons();
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean show) {
		mShowCancel = show;
		updateButtons();
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	/**
	 * Called after any change to the type or either flag, so visibility always reflects the latest
	 * of all three.
	 */
	private void updateButtons() {
		// 进度框不显示确定按钮
		mConfirmButton.setVisibility(mShowConfirm && mAlertType != PROGRESS_TYPE ? View.VISIBLE : View.GONE);
		mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);
	}
}
