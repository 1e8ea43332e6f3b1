/*
 * EditText that shows a clear icon at its right edge only while it holds text, and empties itself
 * when that icon is tapped. Every text change re-runs updateClearIcon, which swaps the right
 * compound drawable in or out. onTouchEvent treats a finger lifted over the right padding strip as
 * a tap on the icon.
 */
package com.chinaums.dhjt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 有内容时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends EditText {

	private Drawable _clearIcon;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A right drawable set in XML becomes the icon; without one, a system icon is used. Bounds
		// are set because setCompoundDrawables draws a drawable only at its own bounds.
		_clearIcon = getCompoundDrawables()[2];
		if (_clearIcon == null) {
			_clearIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		}
		_clearIcon.setBounds(0, 0, _clearIcon.getIntrinsicWidth(), _clearIcon.getIntrinsicHeight());
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
	}

	private void updateClearIcon() {
		if (_clearIcon == null) {
			return; // 父类构造时调用，图标还未准备好
		}
		Drawable[] drawables = getCompoundDrawables();
		// The left, top and bottom drawables are passed back unchanged, so only the right slot
		// toggles.
		setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? _clearIcon : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The test uses the total right padding, which includes the drawable's width, so x at or
		// past width minus that padding lies over the icon. The event is consumed so the tap does
		// not also move the cursor.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
