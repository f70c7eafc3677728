/*
 * Runs the app's launch sequence as a chain of asynchronous steps: a connectivity and devSakti
 * check, a server ping, storage permissions, a signed configuration request, then a token request.
 * Each step starts only from the success path of the step before it. Any failure ends in
 * showDialog, whose retry code decides which step a "try again" press restarts. On success the
 * configuration and token are stored in Preference and control passes to HaYMainPage. The fields
 * are all assigned in onCreate before any step runs, and every later callback relies on them.
 */
package com.galtedor.sharedoffline.aactivity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.nnativeLibs.NganjukSakti;
import com.galtedor.sharedoffline.uutils.Preference;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Zpu9SplashScreen extends ActivityHeader {
	private NganjukSakti nganjukSakti;
	private NetUtils netUtils;
	private Resources resources;
	private Preference preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		resources  = getResources();
		netUtils = new NetUtils(this);
		nganjukSakti = new NganjukSakti(this);
		preference = new Preference(this);

		TextView version = findViewById(R.id.version);
		// The version label combines the app name with the fixed string "1.4".
		String versionName = resources.getString(R.string.version, resources.getString(R.string.ia3u_app_name), "1.4");
		version.setText(versionName);

		// Being offline or failing devSakti shows a dialog with code 0, which offers only Exit, so
		// no network call is made.
		if (!netUtils.isOnline()){
			showDialog(resources.getString(R.string.noi_noinet), 0);
		} else {
			if (!nganjukSakti.devSakti()) {
				showDialog(resources.getString(R.string.una_unautorized), 0);
			} else {
				checkServer();
			}
		}
	}

	/**
	 * The ping uses the plain builder with no interceptor. Only a trimmed body exactly equal to
	 * "PONG" moves on to the permission step. An empty body, any other text or a transport failure
	 * shows the blocked dialog with no retry.
	 */
	private void checkServer(){
		OkHttpClient.Builder builder = netUtils.builder();
		Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
		NetInterface gAPIInterface = retrofit.create(NetInterface.class);
		Call<String> call = gAPIInterface.checkServer();
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
				String body = netUtils.getBody(response);
				if (body != null && !body.isEmpty()){
					body = body.trim();
					if (StringUtils.equals(body,"PONG")){
						requestPermission();
					} else {
						showDialog(resources.getString(R.string.ser_server_blocked), 0);
					}
				} else {
					showDialog(resources.getString(R.string.ser_server_blocked), 0);
				}
			}
			@Override
			public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
				showDialog(resources.getString(R.string.ser_server_blocked), 0);
			}
		});
	}

	private void requestPermission(){
		// Runtime permissions exist from API 23 on; below that they are granted at install, so the
		// code goes straight to appConfig.
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionState1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int permissionState2 = ContextCompat.checkSelfPermission(Zpu9SplashScreen.this, Manifest.permission.READ_EXTERNAL_STORAGE);
			// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero when
			// either permission is missing. For example, write granted and read denied gives 0 +
			// -1 = -1, which triggers the request. Request code 112 must match the check in
			// onRequestPermissionsResult.
			if (permissionState1 + permissionState2 != 0) {
				ActivityCompat.requestPermissions(Zpu9SplashScreen.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
						112);
			} else {
				appConfig();
			}
		} else {
			appConfig();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean rejected = false;
		// Results for any other request code leave rejected false and fall through to appConfig,
		// as does an empty grantResults. The first denial shows retry dialog 1 and breaks the
		// loop, so only one dialog appears.
		if (requestCode == 112){
			if (grantResults.length > 0) {
				for (int gr : grantResults) {
					if (gr == PackageManager.PERMISSION_DENIED) {
						rejected = true;
						String msg =  resources.getString(R.string.per_permission_rejected);
						showDialog(msg, 1);
						break;
					}
				}
			}
		}
		if (!rejected){
			appConfig();
		}
	}

	private void appConfig(){
		// The nonce is the Unix time in seconds. It is signed and sent alongside its signature, so
		// both must come from this same value.
		String nonce = String.valueOf(System.currentTimeMillis()/1000);
		String signature = nganjukSakti.sign(nonce);
		TreeMap<String, String> params = netUtils.params();
		params.put("User-Agent", netUtils.ua());
		params.put("X-Client-Name", getPackageName());

		OkHttpClient.Builder builder = netUtils.builder();
		// The headers are applied by a NetInterceptor on a fresh builder, so they affect only this
		// request's client.
		builder.addInterceptor(new NetInterceptor(params));

		Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), builder);
		NetInterface gAPIInterface = retrofit.create(NetInterface.class);

		Call<String> call = gAPIInterface.appConfig(signature, nonce);
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
				// error is cleared as soon as the body is non-empty, and set again if it does not parse.
				boolean error = true;
				try {
					String body = netUtils.getBody(response);
					if (body != null && !body.isEmpty()){
						error = false;
						JSONObject json = new JSONObject(body);
						// The configuration is stored before "email" and "pwd" are read. If either
						// key is absent, getString throws JSONException after storing, and retry
						// dialog 2 is shown.
						preference.configuration(json);
						String e = json.getString("email");
						String p = json.getString("pwd");
						String decryptEmail = nganjukSakti.decrypt(e);
						String decryptPassword = nganjukSakti.decrypt(p);
						getToken(decryptEmail,decryptPassword);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
				}
				if (error){
					String msg = resources.getString(R.string.con_config_failed);
					showDialog(msg, 2);
				}
			}

			@Override
			public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
				String msg = resources.getString(R.string.con_config_failed);
				showDialog(msg, 2);
			}
		});
	}

	private void getToken(String email, String password) {
		// The same endpoint string feeds both netUtils.oauth for the Authorization header and the
		// fourApi call. X-Client-Version comes from Preference, which appConfig filled in just
		// before.
		String endpoint = netUtils.serverUrl() + "/oauth/token?sauth_login=" + email + "&sauth_password=" + password + "&locale=en-US";
		String oauth = netUtils.oauth(endpoint);
		TreeMap<String,String> params = netUtils.params();
		params.put("X-Client-Version", preference.getXclient());
		params.put("Authorization", oauth);

		OkHttpClient.Builder builder = netUtils.builder();
		builder.addInterceptor(new NetInterceptor(params));

		Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
		NetInterface gAPIInterface = retrofit.create(NetInterface.class);

		Call<String> call = gAPIInterface.fourApi(endpoint);
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
				boolean error = true;
				String body = netUtils.getBody(response);
				if (body != null && !body.isEmpty()){
					body = body.trim();
					if (StringUtils.contains(body,"oauth_token") && StringUtils.contains(body,"oauth_token_secret")){
						error = false;
						// Splitting on & and = turns "oauth_token=abc&oauth_token_secret=xyz" into
						// [oauth_token, abc, oauth_token_secret, xyz], which is then read two at a
						// time as name and value; an odd trailing element is dropped.
						String splits[] = body.trim().split("[&=]");
						Map<String, String> token = new HashMap<>();
						for (int i = 0; i < splits.length - 1; i+=2){
							token.put(splits[i], splits[i+1]);
						}
						String t = token.get("oauth_token");
						String ts = token.get("oauth_token_secret");
						t = t.trim();
						ts = ts.trim();
						preference.updateToken(t,ts);
						goToMain();
					}
				}
				if (error){
					String msg = resources.getString(R.string.con_config_failed);
					showDialog(msg, 2);
				}
			}
			@Override
			public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
				String msg = resources.getString(R.string.con_config_failed);
				showDialog(msg, 2);
			}
		});
	}

	private void goToMain(){
		Intent goMain = new Intent(this, HaYMainPage.class);
		startActivity(goMain);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		// finish removes the splash screen from the back stack, so pressing Back in the main page
		// does not return here.
		finish();
	}

	/**
	 * reqRetry selects the positive button: 1 reruns requestPermission, 2 reruns appConfig, and
	 * any other value leaves only the Exit button, which is always added.
	 */
	private void showDialog(String message, int reqRetry){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(resources.getString(R.string.pp4_exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				exit();
			}
		});

		switch (reqRetry){
			case 1:
				builder.setPositiveButton(resources.getString(R.string.tr_tryagain), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						requestPermission();
					}
				});
				break;
			case 2:
				builder.setPositiveButton(resources.getString(R.string.tr_tryagain), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						appConfig();
					}
				});
				break;
		}
		AlertDialog dialog = builder.create();
		// The listener returns true for every key, so no key dismisses the dialog on its own; Back
		// calls exit instead.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					exit();
				}
				return true;
			}});

		// Network callbacks can arrive after the activity is finishing or destroyed, and showing a
		// dialog then would attach it to a window that is going away.
		if (!isDestroyed()){
			if (!isFinishing()){
				dialog.show();
			}
		}
	}

	/**
	 * Back on the splash screen calls the inherited exit() instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		exit();
	}
}
