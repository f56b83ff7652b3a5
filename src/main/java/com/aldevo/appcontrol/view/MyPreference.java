/*
 * Preference whose row view can get a touch listener and a title colour. Each setter stores its
 * value and calls notifyChanged, so the list binds the row again and onBindView applies what was
 * stored.
 */
package com.aldevo.appcontrol.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可以设置触摸监听和标题颜色的设置项
 */
public class MyPreference extends Preference {
	private View.OnTouchListener onTouchListener;
	private Integer titleColor;

	public MyPreference(Context context) {
		super(context);
	}

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
		notifyChanged();
	}

	public void setTitleColor(int color) {
		titleColor = color;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if (onTouchListener != null) {
			view.setOnTouchListener(onTouchListener);
		}
		// While no colour is set, the title keeps the theme's colour.
		if (titleColor != null) {
			((TextView) view.findViewById(android.R.id.title)).setTextColor(titleColor);
		}
	}
}
