/*
 * A debug console screen: the user types a ";"-separated command into editText1 and presses the
 * main button, which runs submit(). submit() splits the text and picks a branch by the first
 * token. Most branches send one HTTP request through RequestClient and read the JSON reply with
 * Gson. On ret 0 the reply is saved to AccountManager or a toast is shown; any other ret, or a
 * network failure, shows the server_error string. One branch sends over the socket client instead,
 * and two only log stored account or order state. Two extra buttons stash and restore the typed
 * text through the shared content and precontent fields.
 */
package com.jalrarex.master.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import base.Base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.model.RptListData;
import com.jalrarex.master.R;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.ResultInfo;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.OrderManager;
import com.jalrarex.master.order.RptRelInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class UiSplash extends Activity {
	public static final String TAG = UiSplash.class.getSimpleName();
	EditText editText1;
	EditText editText2;
	/**
	 * Mirrors the whole text of editText1 through the TextWatcher, so submit() reads this field
	 * rather than the view.
	 */
	private String content = "";
	private String result = "";
	/**
	 * Holds the text that was in the field when button2 last cleared it, so button3 can put it
	 * back.
	 */
	private String precontent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_splash);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.i(TAG, "onclick:" + DateUtil.getCurrentDate());

				submit();
			}
		});
		editText1 = (EditText) findViewById(R.id.editText1);
		editText1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// onTextChanged receives the full text after each edit, so content always equals
				// the current field text, not just the changed span.
				content = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text must be copied before the field is cleared, because setText("") fires
				// the watcher and resets content anyway.
				precontent = content;
				content = "";
				editText1.setText("");
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the text fires the watcher, so content becomes precontent again and the
				// restored command can be resubmitted at once.
				editText1.setText(precontent);
			}
		});

	}

	// Parses a ";"-separated debug command from the input field and runs it
	private void submit() {

		String input = content;
		// An empty field makes the press do nothing, with no request and no toast.
		if (input.equals("")) {
			return;
		}
		RequestParams params = new RequestParams();
		// String.split drops trailing empty strings. So "login;a;" gives two parts and fails the
		// login branch's length check, while an input of only separators such as ";;" gives an
		// empty array.
		String[] parts = input.split(";");
		if (parts.length == 0) {
			return;
		}
		// finish() does not return here, but "finish" matches none of the later branches, so
		// nothing else runs.
		if (parts[0].equals("finish")) {
			finish();
		}
		// For example, "login;p;w" posts phone=p, pw=w and os=2. Tokens after the third are
		// ignored.
		if (parts[0].equals("login") && parts.length >= 3) {
			params.put("phone", parts[1]);
			params.put("pw", parts[2]);
			params.put("os", "2");
			RequestClient.request(Constant.REQUEST_POST, C.php.login, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[login] content: " + content);
							try {
								Gson gson = new Gson();
								UserInfo result = gson.fromJson(content,
										UserInfo.class);
								// Only ret 0 stores the parsed user. Every other ret value gets
								// the same generic error toast.
								if (result.ret == 0) {
									AccountManager.getInstance().saveUserInfo(
											result);
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[login] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("register") && parts.length >= 2
				&& parts.length < 4) {
			// This branch takes two or three parts. With "register;p;x" the third token is dropped
			// and only phone plus op=1 are sent; four or more parts go to the next branch instead.
			params.put("phone", parts[1]);
			params.put("op", "1");
			RequestClient.request(Constant.REQUEST_POST, C.php.register, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[register] content: " + content);
							try {
								Gson gson = new Gson();
								UserInfo result = gson.fromJson(content,
										UserInfo.class);
								if (result.ret == 0 && result.data != null) { // the code reply carries no user
									AccountManager.getInstance().saveUserInfo(
											result);
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[register] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("register") && parts.length >= 4) {
			// With four or more parts, for example "register;p;w;c", the request carries phone,
			// password and verification code, and any later tokens are ignored.
			params.put("phone", parts[1]);
			params.put("pw", parts[2]);
			params.put("verfcode", parts[3]);
			RequestClient.request(Constant.REQUEST_POST, C.php.register, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[register] content: " + content);
							try {
								Gson gson = new Gson();
								UserInfo result = gson.fromJson(content,
										UserInfo.class);
								// Unlike the two-part register reply, this one is saved on ret 0
								// without checking data.
								if (result.ret == 0) {
									AccountManager.getInstance().saveUserInfo(
											result);
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[register] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("setpro") && parts.length >= 4) {
			// "setpro;n;s;d" maps the three tokens in order to nick, sex and descript. The reply
			// is read only as a ResultInfo, so only ret is used.
			params.put("nick", parts[1]);
			params.put("sex", parts[2]);
			params.put("descript", parts[3]);
			RequestClient.request(Constant.REQUEST_POST, C.php.set_profile, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[setpro] content: " + content);
							try {
								Gson gson = new Gson();
								ResultInfo result = gson.fromJson(content,
										ResultInfo.class);
								if (result.ret == 0) {
									AppUtil.makeText(UiSplash.this, "成功");
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[setpro] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("getrpts") && parts.length >= 3) {
			// The page and status tokens are passed as strings; no number check happens on the
			// client, and this query uses GET rather than POST.
			params.put("page", parts[1]);
			params.put("status", parts[2]);
			RequestClient.request(Constant.REQUEST_GET, C.php.get_rptrecords,
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[getrpts] content: " + content);
							try {
								Gson gson = new Gson();
								RptListData result = gson.fromJson(content,
										RptListData.class);
								// Success shows nothing beyond the log line; only a non-zero ret
								// toasts.
								if (result.ret != 0) {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[getrpts] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("getrptis") && parts.length >= 2) {
			// Fetches details for one record id with GET. A ret of 0 shows the success toast, and
			// the parsed data is not kept.
			params.put("rptid", parts[1]);
			RequestClient.request(Constant.REQUEST_GET, C.php.get_rptinfos, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[getrptis] content: " + content);
							try {
								Gson gson = new Gson();
								RptRelInfo result = gson.fromJson(content,
										RptRelInfo.class);
								if (result.ret == 0) {
									AppUtil.makeText(UiSplash.this, "成功");
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[getrptis] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("postcor") && parts.length >= 3) {
			// The order is longitude first, then latitude, so "postcor;x;y" sends longitude=x and
			// latitude=y without any range check.
			params.put("longitude", parts[1]);
			params.put("latitude", parts[2]);
			RequestClient.request(Constant.REQUEST_POST, C.php.upload_cord, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[postcor] content: " + content);
							try {
								Gson gson = new Gson();
								ResultInfo result = gson.fromJson(content,
										ResultInfo.class);
								if (result.ret == 0) {
									AppUtil.makeText(UiSplash.this, "成功");
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[postcor] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("getsp") && parts.length >= 2) {
			// Only the page token is sent. The reply is read as a plain ResultInfo, so any item
			// list in it is discarded after the ret check.
			params.put("page", parts[1]);
			RequestClient.request(Constant.REQUEST_GET, C.php.get_shop_goods,
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.d(TAG, "[getsp] content: " + content);
							try {
								Gson gson = new Gson();
								ResultInfo result = gson.fromJson(content,
										ResultInfo.class);
								if (result.ret == 0) {
									AppUtil.makeText(UiSplash.this, "成功");
								} else {
									AppUtil.makeText(
											UiSplash.this,
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								LogUtil.e(TAG, "[getsp] Exception");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							AppUtil.makeText(
									UiSplash.this,
									getResources().getString(
											R.string.server_error));
						}
					});
		} else if (parts[0].equals("rptcr") && parts.length >= 2) {
			String mid = parts[1];
			// This command uses the socket client instead of HTTP, sending parts[1] to Send_rob;
			// the reply arrives through SocketCallback rather than a JSON handler.
			ClientManage.getInstance().Send_rob(parts[1], new SocketCallback() {
				@Override
				public void onSuccess(GeneratedMessage head, byte[] body) {
					final Base.gybs_rsp_head info = (Base.gybs_rsp_head) head;
				}

				@Override
				public void onSended() {

				}

				@Override
				public void onFailure(int error) {

					// Error 2 shows server_hint6 and error 1 shows server_error; any other code is
					// silently ignored.
					if (error == 2) {
						AppUtil.makeText(
								UiSplash.this,
								getResources().getString(
										R.string.server_hint6));
					}
					if (error == 1) {
						AppUtil.makeText(
								UiSplash.this,
								getResources().getString(
										R.string.server_error));
					}
				}
			});
		} else if (parts[0].equals("puser")) {
			// Dumps the user currently held by AccountManager as JSON to the info log, with no
			// network call.
			LogUtil.i(TAG, new Gson().toJson(AccountManager.getInstance()
					.getUser()));
		} else if (parts[0].equals("prob")) {
			// Logs the unconfirmed order held by OrderManager as JSON, which makes it possible to
			// inspect local order state without a request.
			LogUtil.i(TAG, new Gson().toJson(OrderManager.getInstance()
					.getUnconfirmedOrder()));
		}
	}
}
