/*
 * Small red rounded TextView that shows a count over a corner of its target, starting hidden. The
 * constructor wraps the target and the badge in a new FrameLayout, placed at the target's old
 * index with the target's old layout params. show and toggle change only visibility; the caller
 * sets the count through the TextView text. If the target is null or has no ViewGroup parent,
 * nothing is attached, and setBadgePosition then does nothing because the badge has no FrameLayout
 * params.
 */
package com.chinaums.util.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 显示在目标控件角上的数字角标，初始隐藏
 */
public class BadgeView extends TextView {

	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// 4 dp converted to pixels; at density 2.0 this is 8 px on each side.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		// The corner radius is 8 dp, scaled by density the same way as the padding.
		background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		setBackground(background);
		setVisibility(View.GONE);
		attachToTarget();
	}

	/**
	 * 用一个FrameLayout替换目标控件，把目标和角标都放进去
	 */
	private void attachToTarget() {
		if (target == null || !(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// The params are read before removeView so the container can take the target's exact slot.
		// Inside the frame, the target itself only wraps its content.
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Added second, so the badge draws above the target and is the frame's child at index 1.
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Reinserting at the saved index keeps the original order among the siblings.
		parent.addView(container, index, params);
		// The default placement is the top-right corner.
		setBadgePosition(2);
	}

	/**
	 * 1 左上，2 右上，3 左下，4 右下，其他居中
	 */
	public void setBadgePosition(int position) {
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		switch (position) {
		case 1:
			params.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 2:
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case 3:
			params.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		default:
			params.gravity = Gravity.CENTER;
			break;
		}
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void toggle() {
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
