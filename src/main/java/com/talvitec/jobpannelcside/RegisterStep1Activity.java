/*
 * Runs the first registration step: it collects a phone number, verification code and password
 * into shared Util fields and starts RegisterStep2Activity. A separate button POSTs the phone
 * number to /getverifycode so the server sends a code. Any OK result from the next step is passed
 * up and closes this screen. Leaving, by the back key or the left bar button, needs a confirmation
 * and then clears the draft user, code and password.
 */
package com.talvitec.jobpannelcside;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talvitec.jobpannelcside.model.User;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep1Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step1);
		
		setupNavigationBar("注册", true);
		final EditText phoneEt = (EditText)this.findViewById(R.id.phone_et);
		getNavigationBarLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.showStandardDialog(RegisterStep1Activity.this, "确认退出注册？", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears everything this step stored, so a later registration starts
						// empty.
						Util.draftUser = new User();
						Util.verifyCode= "";
						Util.regPassword = "";
						RegisterStep1Activity.this.finish();
					}
				});
			}
		});
		// reset user
		Util.draftUser = new User();
		
		// right button
		TextView tv = getNavigationBarRightButton();
		tv.setText("下一步");
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phone = phoneEt.getText().toString();
				String verify = ((EditText)findViewById(R.id.verify_code_et)).getText().toString();
				String password = ((EditText)findViewById(R.id.password_et)).getText().toString();

				// Checks only that each field is non-empty, in the order phone, code, password;
				// the first empty one shows its message.
				if (phone.length() == 0) {
					Toast.makeText(RegisterStep1Activity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (verify.length() == 0) {
					Toast.makeText(RegisterStep1Activity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (password.length() == 0) {
					Toast.makeText(RegisterStep1Activity.this, "请输入密码", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Util.draftUser.setPhone(phone);
				Util.verifyCode = verify;
				Util.regPassword = password;
				
				Intent intent = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
				// Values are kept in Util, not in the intent, so the next step reads them from
				// there.
				startActivityForResult(intent, 0);
			}
		});
		

		View sendVerifyCodeButton = this.findViewById(R.id.send_verifycode_button);
		sendVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String phone = phoneEt.getText().toString();
				// A code can be requested only once a phone number is entered; its format is left
				// for the server to judge.
				if (phone.length() == 0) {
					Toast.makeText(RegisterStep1Activity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					JSONObject body = new JSONObject();
					try {
						body.put("phone", phone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					request(Request.Method.POST, "/getverifycode", body, new NetworkListener() {
						
						public void onSuccess(JSONObject json) {
							Toast.makeText(RegisterStep1Activity.this, "发送成功", Toast.LENGTH_SHORT).show();
						}
						
						public void onFailure(int errorCode, String errorMsg) {
							Toast.makeText(RegisterStep1Activity.this, errorMsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked: any OK result from a screen started here ends
		// registration with RESULT_OK.
		if (resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	/**
	 * super.onBackPressed is not called, so the back key closes the screen only after the dialog
	 * is confirmed, using the same cleanup as the left bar button.
	 */
	@Override
	public void onBackPressed() {
		Util.showStandardDialog(RegisterStep1Activity.this, "确认退出注册？", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.draftUser = new User();
				Util.verifyCode= "";
				Util.regPassword = "";
				RegisterStep1Activity.this.finish();
			}
		});
	}
	
}
