/*
 * Edits one string setting in the default SharedPreferences through a one-line text dialog titled
 * with the key. The field starts with the saved value, else the key's entry in
 * Constant.DEFAULT_CODE, else an empty string. OK stores non-empty text and closes; Cancel closes
 * without storing.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlania.satellite_temp.R;

/**
 * 输入对话框：编辑默认配置中key对应的值
 */
public class InputDialog {
	private Activity context;
	private String key;

	public InputDialog(Activity context, String key) {
		this.context = context;
		this.key = key;
	}

	public void showDialog() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String def = Constant.DEFAULT_CODE.get(key);
		final EditText et = new EditText(context);
		et.setText(sp.getString(key, def == null ? "" : def));
		et.setMaxLines(1);
		// Places the cursor after the prefilled text.
		et.setSelection(et.length());
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(key)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(et)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// The positive button exists only once the dialog is shown, so its listener is replaced
		// after show(); the replacement also drops the automatic dismiss, so only the explicit
		// dismiss below closes the dialog.
		dialog.show();
		// 空输入提示，对话框不关闭
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputTxt = et.getText().toString();
				if (TextUtils.isEmpty(inputTxt)) {
					Toast.makeText(context, context.getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
				} else {
					// commit writes synchronously, so the value is stored before the dialog
					// closes.
					sp.edit().putString(key, inputTxt).commit();
					dialog.dismiss();
				}
			}
		});
	}
}
