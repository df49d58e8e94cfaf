/*
 * A confirm dialog with a message and OK and cancel buttons that reports the choice to an
 * OnConfirmResult listener. The static show builds it with the WaittingDialog style, sets title,
 * message and listener, and displays it. Views are looked up only in onCreate, so setMessage
 * called earlier just stores the text and onCreate applies it. OK, cancel and a back-key cancel
 * each dismiss the dialog first and then notify.
 */
package wsd.common.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import wsd.common.base.R;

/**
 * 确认提示框
 *
 */
public class DialogConfirm extends Dialog {

	public interface OnConfirmResult {
		/** 确认取消按钮点击 */
		void onConfirmCancle(DialogConfirm dlg);

		/** 确认确认按钮点击 */
		void onConfirmOK(DialogConfirm dlg);
	}

	public DialogConfirm(Context context) {
		super(context);
		doInit();
	}

	public DialogConfirm(Context context, int theme) {
		super(context, theme);
		doInit();
	}

	private void doInit() {
	}

	/**
	 * These views stay null until onCreate runs on first show.
	 */
	TextView titile;
	TextView message;

	View bt_ok;
	View bt_cancle;

	String mStrMsg;
	String mStrTitle;
	OnConfirmResult mListener;

	/** 设置按钮事件监听 */
	public void setConfirmResultListener(OnConfirmResult listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);

		titile = (TextView) findViewById(R.id.titile);
		message = (TextView) findViewById(R.id.message);
		bt_ok = findViewById(R.id.bt_ok);
		bt_cancle = findViewById(R.id.bt_cancle);

		// A null listener is allowed; the button then only closes the dialog.
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onConfirmOK(DialogConfirm.this);
				}
			}
		});

		bt_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onConfirmCancle(DialogConfirm.this);
				}
			}
		});

		// 因为要监听返回按钮，cancel设置为true
		setCancelable(true);
		// Cancelling, such as with the back key, reports to the listener exactly as the cancel
		// button does.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
				if (mListener != null) {
					mListener.onConfirmCancle(DialogConfirm.this);
				}
			}
		});

		// A null or empty message hides the message view instead of showing a blank line.
		if (TextUtils.isEmpty(mStrMsg))
			message.setVisibility(View.GONE);
		else {
			message.setVisibility(View.VISIBLE);
			message.setText(mStrMsg);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/** 设置提示信息 */
	public void setMessage(String message) {
		mStrMsg = message;
		// Before onCreate the view does not exist yet, so only the string is kept for onCreate to
		// apply.
		if (this.message != null) {
			if (!TextUtils.isEmpty(mStrMsg)) {
				this.message.setVisibility(View.VISIBLE);
				this.message.setText(mStrMsg);
			} else
				this.message.setVisibility(View.GONE);
		}
	}
	
    /** 显示确认框 */
	public static DialogConfirm show(Context context, CharSequence title,
			String message, OnConfirmResult listener) {
		DialogConfirm dialog = new DialogConfirm(context,
				R.style.WaittingDialog);
		// A null or empty title is replaced with an empty string.
		if (!TextUtils.isEmpty(title))
			dialog.setTitle(title);
		else
			dialog.setTitle("");
		dialog.setMessage(message);
    	dialog.setConfirmResultListener(listener);
		dialog.show();
		return dialog;
	}
}
