/*
 * Registers itself with WJUtils, logs whatever path the AR camera dialog hands back, then opens
 * that dialog from the intent's data URI and "params" extra.
 */
package com.fenvabex.supergirl;

import android.app.Activity;
import android.os.Bundle;

import wj.utils.WJARCameraDialog;
import wj.utils.WJLog;
import wj.utils.WJUtils;

//启动：打开AR相机对话框，记录它交回的照片路径
public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WJUtils.setActivity(this);
		WJUtils.setArdialogListener(path -> WJLog.LOGD("ardialog result: " + path));
		WJARCameraDialog.show(this, getIntent().getData(), getIntent().getStringExtra("params"));
	}
}
