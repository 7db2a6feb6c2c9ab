/*
 * Manages the Android views drawn over the GL view. Both exit dialogs finish the activity on
 * confirm. A single reusable EditText is shown at the rectangle, type and length the engine asks
 * for, and its text is sent back to the engine on each change. The edit box is created and added
 * to the main layout on its first show, and later calls only reconfigure it. Hiding sets it to
 * GONE and closes the soft keyboard. The constructor publishes itself as viewmanager_instance.
 */
package com.tencent.qqxl2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * The Android views over the game's OpenGL view: the exit dialogs and the edit box the engine asks for.
 */
public class ViewManager
{
	/**
	 * Set by each constructor call, so it holds the latest manager and is null until one is built.
	 */
	public static ViewManager viewmanager_instance = null;

	// 输入框类型: 0 文本, 1 数字, 2 密码
	public static final int TEXTEDIT_TYPE_NUMBER = 1;
	public static final int TEXTEDIT_TYPE_PASSWORD = 2;

	private QQXLHD m_activity;
	private RelativeLayout m_mainlayout;
	private EditText m_textEdit = null;
	/**
	 * Upper bound for numeric input, refreshed by every SetTextEditVisible call; only checked
	 * while the input type is plain number.
	 */
	private int m_maxValue = 0;

	public ViewManager(QQXLHD activity, RelativeLayout mainlayout)
	{
		m_activity = activity;
		m_mainlayout = mainlayout;
		viewmanager_instance = this;
	}

	/**
	 * Shared by both exit dialogs: a positive click finishes the activity.
	 */
	private DialogInterface.OnClickListener m_exitGame = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			m_activity.finish();
		}
	};

	// 退出游戏确认框: 确定退出, 取消继续游戏
	public void callExitDialog()
	{
		new AlertDialog.Builder(m_activity)
			.setTitle(R.string.alert_exit_title)
			.setMessage(R.string.alert_exit_game)
			.setPositiveButton(R.string.alert_dialog_ok, m_exitGame)
			.setNegativeButton(R.string.alert_dialog_cancel, null)
			.show();
	}

	// 屏幕不支持, 确定后退出游戏
	public void callScreenNotFixExitDialog()
	{
		// setCancelable(false) means back or an outside tap can't dismiss it, so OK, which exits,
		// is the only way out.
		new AlertDialog.Builder(m_activity)
			.setTitle(R.string.alert_exit_title)
			.setMessage(R.string.alert_screennotfix_exit_game)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_ok, m_exitGame)
			.show();
	}

	public void SetTextEditVisible(int type, int maxLength, int maxValue, int x, int y, int width, int height, String text)
	{
		// The EditText and its watcher are built only on the first call. Later calls reuse them,
		// so the listener and the view are each added once.
		if (m_textEdit == null)
		{
			m_textEdit = new EditText(m_activity);
			m_textEdit.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void afterTextChanged(Editable s)
				{
					// 数字输入不超过最大值
					if (m_textEdit.getInputType() == InputType.TYPE_CLASS_NUMBER && s.length() > 0
							&& Long.parseLong(s.toString()) > m_maxValue)
					{
						// Replacing the text fires afterTextChanged again with the clamped value,
						// which passes the check and reaches the engine; the return keeps the
						// too-large value from being sent. With a max of 99, typing "150" becomes
						// "99", and the engine sees only "99".
						s.replace(0, s.length(), String.valueOf(m_maxValue));
						return;
					}
					QQXLHDNativeLib.lib_instance.OnTextEditChanged(s.toString());
				}
			});
			m_mainlayout.addView(m_textEdit);
		}
		// Stored before setText below, because setText runs the watcher, which clamps against this
		// value.
		m_maxValue = maxValue;
		if (type == TEXTEDIT_TYPE_NUMBER)
		{
			m_textEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if (type == TEXTEDIT_TYPE_PASSWORD)
		{
			// The text class with the password variation masks the typed characters.
			m_textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			m_textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// Replaces any earlier filter list, so this call's maxLength is the only limit, and it
		// also cuts the starting text given to setText.
		m_textEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		// LayoutParams and margins take pixels, placing the box at the engine's rectangle inside
		// the RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		m_textEdit.setLayoutParams(params);
		// setText runs the watcher, so the engine is sent the starting text, or its clamped value,
		// right away.
		m_textEdit.setText(text);
		m_textEdit.setVisibility(View.VISIBLE);
		m_textEdit.requestFocus();
		// Focus is requested first so the soft keyboard has a focused view; SHOW_IMPLICIT asks for
		// the keyboard without forcing it.
		getInputMethodManager().showSoftInput(m_textEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	public void SetTextEditInVisible()
	{
		// Does nothing before the first show; the hidden view stays in the layout to be reused.
		if (m_textEdit != null)
		{
			m_textEdit.setVisibility(View.GONE);
			getInputMethodManager().hideSoftInputFromWindow(m_textEdit.getWindowToken(), 0);
		}
	}

	private InputMethodManager getInputMethodManager()
	{
		return (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Forwards the four values unchanged to the activity's MidasPay.
	 */
	public void MidasPay(String openId, String openKey, String zoneId, String pf)
	{
		m_activity.MidasPay(openId, openKey, zoneId, pf);
	}
}
