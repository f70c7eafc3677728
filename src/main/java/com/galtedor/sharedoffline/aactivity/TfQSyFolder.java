/*
 * Shows the files of one folder, named by the "folderID" extra, in a RecyclerView with paged
 * loading. When online, getFolderInfo() first fetches folder metadata, puts the folder name in the
 * toolbar and calls getData() only when numFiles is above zero. getData() fetches 20 entries from
 * the current offset, adds each entry that has an id to AdapterFolder and advances offset. The
 * loadmore and onLoading flags are shared by the scroll listener and both request callbacks, so a
 * new page is asked for only at idle scroll near the end, after a non-empty page and with no
 * request in flight. Each request is signed through NetUtils.oauth and sends its headers via
 * NetInterceptor.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.AdapterFolder;
import com.galtedor.sharedoffline.network.NetInterface;
import com.galtedor.sharedoffline.network.NetUtils;
import com.galtedor.sharedoffline.network.NetInterceptor;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TfQSyFolder extends ActivityHeader{
/**
 * Start index of the next page; grows by 20 after each non-empty page.
 */
private int offset= 0;
/**
 * loadmore is true only after a page returned entries; onLoading is true while a getData request
 * is outstanding.
 */
private boolean loadmore= false, onLoading= false; // Load more.

private LinearLayoutManager linearLayoutManager;
private Context context;
private Toolbar toolbar;
private CircularProgressBar progressBar;
private String folderID;
private AdapterFolder adapterFolder;
private NetUtils netUtils;
private JsonUtil jUtil;
private Preference preference;

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

setContentView(R.layout.folder);

context= TfQSyFolder.this;

Resources resources= getResources();

// Toolbar ...
toolbar= findViewById(R.id.toolbar);
toolbar.setTitle(resources.getString(R.string.fol_folder_title));
setSupportActionBar(toolbar);

// Tombol Back (bisa diklik).
ActionBar ab= getSupportActionBar();
if (ab != null){
ab.setDisplayHomeAsUpEnabled(true);
ab.setDisplayShowHomeEnabled(true);
}

View koneksi= findViewById(R.id.connection); // No Connection.
LinearLayout adView= findViewById(R.id.adView); // Banner iklan.
progressBar= findViewById(R.id.progressBar); // Progress Bar.

RecyclerView recyclerView= findViewById(R.id.recyclerView);

// Vertical and not reversed; its positions drive the end-of-list test in the scroll listener.
linearLayoutManager= new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

recyclerView.setLayoutManager(linearLayoutManager);

netUtils= new NetUtils(this);
preference= new Preference(this);
jUtil= new JsonUtil();

// Cek dulu koneksi internetnya ...
if (!netUtils.isOnline()){
// Ntar tekan tombol back di gawai kamu.
koneksi.setVisibility(View.VISIBLE);
// Gawai terkoneksi dengan internet.
} else {
// Show banner iklan.
adSakti.smartBanner(adView);
adSakti.getInterstitial();

// Adapter.
adapterFolder= new AdapterFolder(this, adSakti);
// Set.
recyclerView.setAdapter(adapterFolder);

// Dapatkan folderID.
Intent intent= getIntent();
// Concatenated straight into both request URLs.
folderID= intent.getStringExtra("folderID");
getFolderInfo();

// Load More.
recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
@Override
public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
super.onScrolled(recyclerView, dx, dy);
}

@Override
public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
// Checked only when scrolling stops, so one test per fling instead of one per scrolled pixel.
if(newState == RecyclerView.SCROLL_STATE_IDLE){
int childCount= linearLayoutManager.getChildCount();
int itemCount= linearLayoutManager.getItemCount();
int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();

// Triggers one item before the end: firstVisible 12, childCount 7, itemCount 20 gives 12+7+1 = 20
// >= 20 while item 19 is not yet shown.
boolean noScrolling= firstVisible + childCount + 1 >= itemCount; // Sudah sampai akhir daftar.
// onLoading stops a second request for the same offset while one is pending.
if (noScrolling && loadmore && !onLoading){
getData();
}
}
}
});
}
}

private void getFolderInfo(){
// Tampilkan progress bar.
progressBar.setVisibility(View.VISIBLE);

final String url= netUtils.serverUrl()+ "/v1_2/folders/"+ folderID+ "?locale=en-US";
// The signature is built over the full URL, query string included, so the URL must be final before
// signing.
String oAuth= netUtils.oauth(url);

TreeMap<String, String> map= netUtils.params();
map.put("X-Client-Version", preference.getXclient());
map.put("Authorization", oAuth);

OkHttpClient.Builder builder= netUtils.builder();
builder.addInterceptor(new NetInterceptor(map));
// Redirects are turned off for this metadata request only; getData's client keeps the builder
// default.
builder.followRedirects(false);

NetInterface service= netUtils.retrofit(netUtils.serverUrl(), builder).create(NetInterface.class);
Call<String> call= service.fourApi(url);
// Retrofit on Android delivers these callbacks on the main thread, so views are updated directly.
call.enqueue(new Callback<String>() {
@Override
public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull Response<String> response){
// Sembunyikan progress bar.
progressBar.setVisibility(View.GONE);

boolean gagal= false;
boolean adaId= false;
String sukses;
String pesan= "";
try{
// A null or empty body is treated as a failure.
if ((sukses= netUtils.getBody(response)) != null && !sukses.isEmpty()){
JSONObject jObjectFolders= new JSONObject(sukses);
// ID
if (jUtil.has(jObjectFolders,"id")){
adaId= true;
// Nama folder.
if (jUtil.has(jObjectFolders,"name")) toolbar.setTitle(jObjectFolders.getString("name"));
// Jumlah file.
if (jUtil.has(jObjectFolders,"numFiles")){
int numFile= jObjectFolders.getInt("numFiles");
// Jika jml > 0
if (numFile > 0){
// Kita boleh load data.
getData();
}
else loadmore= false;
}
} else {
// Gagal ...
if (jUtil.has(jObjectFolders,"message") && jUtil.has(jObjectFolders,"code")) pesan= jObjectFolders.getString("message")+ "\nCode : "+ jObjectFolders.getString("code");
gagal= true;
}
}
else gagal= true;

} catch (JSONException e) {
e.printStackTrace();
// Hanya gagal jika respons tidak bisa dibaca.
gagal= !adaId;
}
// Gagal
if (gagal){
// Show ...
Toast.makeText(context, pesan, Toast.LENGTH_LONG).show();
}
}
@Override
public void onFailure(@NonNull retrofit2.Call<String> call,@NonNull Throwable t) {
// Sembunyikan progress bar.
progressBar.setVisibility(View.GONE);
Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
}
});
}

// data ...
private void getData(){
// Tampilkan progress bar.
progressBar.setVisibility(View.VISIBLE);
onLoading= true;

// For offset 40 this asks for entries 40 to 59.
final String url= netUtils.serverUrl()+ "/v1_1/folders/"+ folderID+ "/files?addFields=exif,id3&offset="+ offset+ "&limit=20&locale=en-US";
String oAuth= netUtils.oauth(url);

TreeMap<String, String> map= netUtils.params();
map.put("X-Client-Version", preference.getXclient());
map.put("Authorization", oAuth);

OkHttpClient.Builder builder= netUtils.builder();
builder.addInterceptor(new NetInterceptor(map));

NetInterface service= netUtils.retrofit(netUtils.serverUrl(), builder).create(NetInterface.class);
Call<String> call= service.fourApi(url);
call.enqueue(new Callback<String>() {
@Override
public void onResponse(@NonNull retrofit2.Call<String> call,@NonNull Response<String> response){
// Sembunyikan progress bar.
progressBar.setVisibility(View.GONE);
onLoading= false; // Data sudah ditampilkan ...

// Reset before parsing so every path that finds no entries leaves paging off.
loadmore= false; // Anggap data di server sudah habis sampai ada data baru.

boolean inkonsisten= true;
String sukses;
try{
if ((sukses= netUtils.getBody(response)) != null && !sukses.isEmpty()){
JSONObject jObjectFolders= new JSONObject(sukses.trim());
if (jUtil.has(jObjectFolders, "files")){
// Array.
JSONArray jArrayFolders= jObjectFolders.getJSONArray("files");
// Jumlah data dari server.
int ukuranData= jArrayFolders.length();
// An empty files array leaves inkonsisten true and ends paging.
if (ukuranData > 0){
inkonsisten= false;
// Untuk Load More. Ganti offset dengan nilai ini, berikutnya.
offset+= 20;
// Beri tanda bahwa data di server masih ada.
loadmore= true;
// Tampilkan data di adapter.
for (int i= 0; i < ukuranData; i++){
JSONObject jObject= jArrayFolders.getJSONObject(i);
// Entries without an id are skipped but still count toward the 20-step offset.
if (jUtil.has(jObject,"id")) adapterFolder.add(jObject, jObject.getString("id"));
}
}
}
}

} catch (JSONException e) {
e.printStackTrace();
}
// Tidak ada data baru.
if(inkonsisten) loadmore= false;
}
@Override
public void onFailure(@NonNull retrofit2.Call<String> call,@NonNull Throwable t) {
// Sembunyikan progress bar.
progressBar.setVisibility(View.GONE);
onLoading= false;
// A network failure ends paging; scrolling will not retry it.
loadmore= false;
}
});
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
