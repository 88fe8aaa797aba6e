/*
 * Builds a dialog from a fixed layout and theme, for callers to fill its info text and attach
 * handlers to its two buttons. The lookups search the layout set in onCreate, which Dialog runs on
 * first show or create, so call them after that.
 */
package com.quameria.honeyshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quameria.honeyshare.R;

public class CustomDialog extends Dialog {
	public CustomDialog(Context context) {
		super(context,R.style.MyDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_frag);
	}

	/**
	 * Returns the text view so the caller can style it further.
	 */
	public TextView setInfoText(String text) {
		TextView info = (TextView) this.findViewById(R.id.diolog_info);
		info.setText(text);
		return info;
	}

	public Button leftButton() {
		Button negetiveButton = (Button) this.findViewById(R.id.nege_btn);
		return negetiveButton;
	}

	public Button rightButton() {
		Button positiveButton = (Button) this.findViewById(R.id.pose_btn);
		return positiveButton;
	}
}
