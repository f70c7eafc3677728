/*
 * Lets the user view and change the download save folder kept in Preference. When online, the
 * current save path is shown and the Change button launches either the system document-tree picker
 * (Lollipop and later) or DirectoryChooserActivity on older versions or when starting the picker
 * throws. onActivityResult tells the two results apart by request code: a chooser path is saved
 * only if FileUtils reports it writable, while a tree URI gets a persistable permission and is
 * saved as its string. The two branches pass different flags to updateSavePath. When offline only
 * the connection view shows and the button gets no listener.
 */
package com.galtedor.sharedoffline.aactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.uutils.Preference;
import com.galtedor.sharedoffline.uutils.FileUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class S7XSetting extends ActivityHeader {
/**
 * Request code compared in onActivityResult to recognise the directory chooser result.
 */
private static final int REQUEST_DIRECTORY= 0;
/**
 * onActivityResult never compares against this value; any result that does not use
 * REQUEST_DIRECTORY and comes back RESULT_OK is handled as a document tree.
 */
private static final int READ_REQUEST_CODE= 42;

private Button folder;
private TextView savefolder, kitkatWarning;

private Resources resources;
private Preference preference;
private Context context;
private FileUtils fileUtils;

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

setContentView(R.layout.setting);

// Context.
context= S7XSetting.this;

// Resource.
resources=getResources();

// Toolbar ...
Toolbar toolbar= findViewById(R.id.toolbar);
toolbar.setTitle(resources.getString(R.string.setset));
setSupportActionBar(toolbar);

// Tombol Back (bisa diklik).
ActionBar ab= getSupportActionBar();
if (ab != null) {
ab.setDisplayHomeAsUpEnabled(true);
ab.setDisplayShowHomeEnabled(true);
}

// Setting.
preference= new Preference(this);

NetUtils netUtils= new NetUtils(this);
fileUtils= new FileUtils(this);

View koneksi = findViewById(R.id.connection); // No Connection.
LinearLayout adView = findViewById(R.id.adView); // Banner iklan.
folder= findViewById(R.id.buttonChange); // Change.
savefolder= findViewById(R.id.savefolder); // Tampilkan folder yg sedang dipilih.
kitkatWarning= findViewById(R.id.kitkatWarning); // Tampilkan warning untuk Kitkat.

// Cek dulu koneksi internetnya ...
if(!netUtils.isOnline()){
// Ntar tekan tombol back di gawai kamu.
koneksi.setVisibility(View.VISIBLE);
// Gawai terkoneksi dengan internet.
} else {
// Show banner iklan.
adSakti.smartBanner(adView);
adSakti.getInterstitial();

// Tampilkan folder yang sedang dipilih ...
String savePath= preference.getSavePath();
savefolder.setText(savePath);

// Exact match, so the warning appears on API 19 only, not on later versions.
if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
kitkatWarning.setVisibility(View.VISIBLE);
}

folder.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// Dua cara: document tree atau directory chooser.
try {
// ACTION_OPEN_DOCUMENT_TREE exists from API 21, so older devices go straight to the chooser.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
startActivityForResult(intent, READ_REQUEST_CODE);
} else selectFolder();
}
catch (Exception e) {
// startActivityForResult throws ActivityNotFoundException when no activity handles the tree
// intent; this falls back to the chooser.
selectFolder();
}
}
});
}

}

private void selectFolder() {
Intent chooseDirIntent= new Intent(this, DirectoryChooserActivity.class);

// The chooser offers a default name for a new folder, lets the user edit it, and allows read-only
// directories to be picked, hence the writable check on return.
DirectoryChooserConfig config= DirectoryChooserConfig.builder()
.newDirectoryName("4shared XK7Download")
.allowReadOnlyDirectory(true)
.allowNewDirectoryNameModification(true)
.build();

chooseDirIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
startActivityForResult(chooseDirIntent, REQUEST_DIRECTORY);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);

// Directory chooser.
if (requestCode == REQUEST_DIRECTORY) {
// Any other result code, such as a cancel, leaves the path unchanged without a message.
if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
String folder = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
// The path is stored and shown only after it proves writable; otherwise a toast names the rejected
// folder.
if (fileUtils.writable(folder)){
savefolder.setText(folder);
preference.updateSavePath(folder, false);
} else Toast.makeText(context, resources.getString(R.string.setsetting_writable_failed, folder), Toast.LENGTH_LONG).show();
}
// Document tree.
} else if (resultCode == Activity.RESULT_OK) {
Uri uriTree= data.getData(); // URI.
if (uriTree != null) {
// Keeps only the read and write grant bits from the returned flags, the ones
// takePersistableUriPermission accepts; other set bits are dropped.
final int FLAGS= data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
// Persisting the grant keeps access to the tree after restarts; the call exists only from API 19.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getContentResolver().takePersistableUriPermission(uriTree, FLAGS);

String uriString= uriTree.toString();

// Tampilkan tree uri.
savefolder.setText(uriString);

// The second argument is true here and false in the chooser branch, so the two kinds of stored
// value are distinguished.
preference.updateSavePath(uriString, true);
}
}
}

// Home.
@Override
public boolean onOptionsItemSelected(MenuItem item) {
switch (item.getItemId()) {
case android.R.id.home:
// Same exit rule as Back: finish with the slide animation only when showInterstitial() returns
// false.
if (!adSakti.showInterstitial()){
finish();
overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
}
return true;
}
return super.onOptionsItemSelected(item);
}

// Onback
@Override
public void onBackPressed(){
if (!adSakti.showInterstitial()){
finish();
overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
}
}

}
