/*
 * Builds and runs a modal registration form with phone number, security code, nickname and
 * password fields plus a message line. Callers set prefill text, button labels and listeners on
 * the nested Builder, and create() then inflates the layout, copies the prefills into the fields,
 * gives the field and message views to the dialog, and wires the buttons. Once the dialog is
 * shown, the callers' listeners read the entered values through the dialog's getters and report
 * errors through setMessage. The back key and the return view both run the optional back-key
 * listener and then dismiss.
 */
package com.autonavi.tvapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RegisterDialog extends Dialog {

	/**
	 * Called with which 0 just before dismissal when back is pressed; stays null unless the
	 * builder was given a back-key listener.
	 */
	private DialogInterface.OnClickListener cancelListener = null;

	/**
	 * These views are assigned only in Builder.create(); the getters and setMessage dereference
	 * them without a check, so they need a dialog built by the builder.
	 */
	private EditText phoneNumEntry;
	private EditText secCodeEntry;
	private EditText nickNameEntry;
	private EditText passwordEntry;
	private TextView msgTextView;

	public RegisterDialog(Context context) {
		super(context);
	}

	public RegisterDialog(Context context, int theme) {
		super(context, theme);
	}

	private void setPhoneNumEntry(EditText phoneNumEntry) {
		this.phoneNumEntry = phoneNumEntry;
	}

	private void setSecCodeEntry(EditText secCodeEntry) {
		this.secCodeEntry = secCodeEntry;
	}

	private void setNickNameEntry(EditText nickNameEntry) {
		this.nickNameEntry = nickNameEntry;
	}

	private void setPasswordEntry(EditText passwordEntry) {
		this.passwordEntry = passwordEntry;
	}

	private void setMessageTextView(TextView msgTextView) {
		this.msgTextView = msgTextView;
	}

	private void setCancelListener(DialogInterface.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * Returns the text as typed, untrimmed, so input of only spaces counts as non-empty in the
	 * builder's checks.
	 */
	public String getPhoneNum() {
		return phoneNumEntry.getText().toString();
	}

	public String getSecCode() {
		return secCodeEntry.getText().toString();
	}

	public String getNickName() {
		return nickNameEntry.getText().toString();
	}

	public String getPassword() {
		return passwordEntry.getText().toString();
	}

	/**
	 * Replaces the message line; the builder's validation writes here to name the first empty
	 * field, and callers can use it for their own errors.
	 */
	public void setMessage(String errorMsg) {
		msgTextView.setText(errorMsg);
	}

	public String getMessage() {
		return msgTextView.getText().toString();
	}

	/**
	 * Handles only the back key: runs the cancel listener, if any, with which 0, then dismisses
	 * and returns true; every other key returns false as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 销毁
			if (cancelListener != null) {
				cancelListener.onClick(this, 0);
			}
			// Dismisses even though create() makes the dialog non-cancelable, so back always
			// closes it.
			this.dismiss();
			bResult = true;
			break;
		default:
			break;
		}

		return bResult;
	}

	/**
	 * Collects prefill text, labels and listeners; each setter returns this for chaining, and the
	 * int overloads resolve a string resource through the context. A button whose text is left
	 * null is hidden by create().
	 */
	public static class Builder {
		private OnClickListener positiveButtonClickListener;
		private OnClickListener neutralButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		/**
		 * Shared by the back key and the return view, which both call it with which 0.
		 */
		private OnClickListener backKeyListener;
		private Context context;
		/**
		 * Prefills default to empty; authCode, nickName and password must stay non-null because
		 * create() calls length() on them, while the phone field's cursor uses the field's own
		 * length.
		 */
		private String title = "";
		private String phoneNum = "";
		private String authCode = "";
		private String nickName = "";
		private String password = "";
		private String message = "";
		private String positiveButtonText;
		private Button positiveButton = null;
		private String neutralButtonText;
		private Button neutralButton = null;
		private String negativeButtonText;
		private Button smsButton = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPhoneNum(String phoneNum) {
			this.phoneNum = phoneNum;
			return this;
		}

		public Builder setPhoneNum(int resid) {
			this.phoneNum = (String) this.context.getText(resid);
			return this;
		}

		public Builder setAuthCode(String authCode) {
			this.authCode = authCode;
			return this;
		}

		public Builder setAuthCode(int resid) {
			this.authCode = (String) this.context.getText(resid);
			return this;
		}

		public Builder setNickName(String nickName) {
			this.nickName = nickName;
			return this;
		}

		public Builder setNickName(int resid) {
			this.nickName = (String) this.context.getText(resid);
			return this;
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		public Builder setPassword(int resid) {
			this.password = (String) this.context.getText(resid);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int resid) {
			this.message = (String) this.context.getText(resid);
			return this;
		}

		public Builder setTitle(int resId) {
			this.title = (String) context.getText(resId);

			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int resId,
				OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(resId);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Fills the negative text and listener fields, which drive the button found as smsBtn; its
		 * listener is reported with BUTTON_NEGATIVE.
		 */
		public Builder setSmsButton(int resId,
				OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(resId);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setSmsButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(int resId,
				OnClickListener listener) {
			this.neutralButtonText = (String) context.getText(resId);
			this.neutralButtonClickListener = listener;
			return this;
		}

		public Builder setNeutralButton(String neutralButtonText,
				OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			return this;
		}

		public Builder setBackKeyListener(DialogInterface.OnClickListener listener) {
			this.backKeyListener = listener;
			return this;
		}

		/**
		 * Reads the builder's values once, so setters must be called first and later changes do
		 * not reach the returned dialog; each call makes a new dialog and layout but overwrites
		 * the builder's button fields.
		 */
		public RegisterDialog create() {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final RegisterDialog dialog = new RegisterDialog(context,
					R.style.Dialog);
			// Inflated with no parent; the dialog window becomes its parent when it is added as
			// content.
			View layout = inflater.inflate(R.layout.register_dialog, null);
			// allow the dialog to take focus and show the soft keyboard
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// Outside touches do not close it; the back key is handled by onKeyDown instead.
			dialog.setCancelable(false);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.reg_title)).setText(title);

			EditText tmpEditText = (EditText) layout.findViewById(R.id.phoneNumtext);
			tmpEditText.setText(phoneNum);
			// Puts the cursor after the prefilled text, e.g. an 11-digit prefill leaves it at
			// position 11.
			tmpEditText.setSelection(tmpEditText.length());
			dialog.setPhoneNumEntry(tmpEditText);
			tmpEditText = (EditText) layout.findViewById(R.id.secCodeText);
			tmpEditText.setText(authCode);
			tmpEditText.setSelection(authCode.length());
			dialog.setSecCodeEntry(tmpEditText);
			tmpEditText = (EditText) layout.findViewById(R.id.nickNameText);
			tmpEditText.setText(nickName);
			tmpEditText.setSelection(nickName.length());
			dialog.setNickNameEntry(tmpEditText);
			tmpEditText = (EditText) layout.findViewById(R.id.pwdText);
			tmpEditText.setText(password);
			tmpEditText.setSelection(password.length());
			dialog.setPasswordEntry(tmpEditText);

			TextView messageView = (TextView) layout.findViewById(R.id.errormsg);
			// A null or empty message leaves the layout's own text in the view.
			if (message != null) {
				if (message.length() > 0) {
					messageView.setText(message);
				}
			}
			dialog.setMessageTextView(messageView);

			// set the confirm button
			positiveButton = (Button) layout
					.findViewById(R.id.registerButton);
			if (positiveButtonText != null) {
				positiveButton.setText(positiveButtonText);

				if (positiveButtonClickListener != null) {
					positiveButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Checks stop at the first empty field in the order phone,
									// security code, nickname, password and show that field's
									// message; e.g. phone filled and code empty shows the code
									// message. The listener runs only when all four are non-empty,
									// and the dialog is not dismissed here, so the listener must
									// close it if wanted.
									if (dialog.getPhoneNum().length() == 0) {
										dialog.setMessage("手机号不能为空！");
									} else if (dialog.getSecCode().length() == 0) {
										dialog.setMessage("验证码不能为空！");
									} else if (dialog.getNickName().length() == 0) {
										dialog.setMessage("昵称不能为空！");
									} else if (dialog.getPassword().length() == 0) {
										dialog.setMessage("密码不能为空！");
									} else {
										positiveButtonClickListener
												.onClick(dialog,
														DialogInterface.BUTTON_POSITIVE);
									}
								}
							});
				} else {
					// With no listener the button only closes the dialog, without the empty-field
					// checks.
					positiveButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				}
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			// set the neutral button
			neutralButton = (Button) layout.findViewById(R.id.policyButton);
			if (neutralButtonText != null) {
				neutralButton.setText(neutralButtonText);
				if (neutralButtonClickListener != null) {
					neutralButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Unlike the positive button, the neutral listener is always
									// followed by a dismiss.
									neutralButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEUTRAL);

									dialog.dismiss();
								}
							});
				} else {
					neutralButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				}
			} else {
				neutralButton.setVisibility(View.GONE);
			}

			// set the negative button
			smsButton = (Button) layout
					.findViewById(R.id.smsBtn);

			if (negativeButtonText != null) {
				smsButton.setText(negativeButtonText);

				if (negativeButtonClickListener != null) {
					smsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// No dismiss follows this callback, so the form stays open after it
							// runs.
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				} else {
					smsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			} else {
				smsButton.setVisibility(View.GONE);
			}
			// Applied whether or not the button is shown; moving focus left from it goes to the
			// phone field.
			smsButton.setNextFocusLeftId(R.id.phoneNumtext);

			if (backKeyListener != null) {
				dialog.setCancelListener(backKeyListener);
			}

			// Mirrors the back key: optional listener with which 0, then dismiss.
			layout.findViewById(R.id.returnView).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (backKeyListener != null) {
								backKeyListener.onClick(dialog, 0);
							}
							dialog.dismiss();
						}
					});

			dialog.setContentView(layout);
			return dialog;
		}
	}

}
