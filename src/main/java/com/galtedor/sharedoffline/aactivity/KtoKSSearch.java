/*
 * Builds a search screen that, when the device is online, reads the "query" extra, puts it in the
 * toolbar title, and shows two result pages in a ViewPager through AdapterPage. The pages are
 * GoSearchFragment and SearchFragment, each given the same query in its own arguments Bundle and
 * adSakti through setData. Tabs are added in the same order as the fragments, so tab position and
 * page index match, and two listeners keep the pager and tabs in step both ways. When offline only
 * the connection view is shown and no pages are built. Back and Up share one exit path.
 */
package com.galtedor.sharedoffline.aactivity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.AdapterPage;
import com.galtedor.sharedoffline.ffragment.GoSearchFragment;
import com.galtedor.sharedoffline.ffragment.SearchFragment;
import com.galtedor.sharedoffline.network.NetUtils;

import java.util.ArrayList;

public class KtoKSSearch extends ActivityHeader {
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

setContentView(R.layout.search);

Resources resources = getResources();

// Toolbar ...
Toolbar toolbar = findViewById(R.id.toolbar);
// Set before the connection check so the offline screen still has a title; when online it is
// replaced at the query-specific title below.
toolbar.setTitle(resources.getString(R.string.sear_search_title));
setSupportActionBar(toolbar);

// Tombol Back (bisa diklik).
ActionBar ab = getSupportActionBar();
// getSupportActionBar can return null, so the Up arrow is only enabled when a bar exists.
if (ab != null){
ab.setDisplayHomeAsUpEnabled(true);
ab.setDisplayShowHomeEnabled(true);
}

View koneksi = findViewById(R.id.connection); // No Connection.
LinearLayout adView = findViewById(R.id.adView); // Banner iklan.
ViewPager viewPager = findViewById(R.id.viewPager);
TabLayout tabLayout = findViewById(R.id.tabLayout);

NetUtils netUtils = new NetUtils(this);

// Cek dulu koneksi internetnya ...
if (!netUtils.isOnline()){
// Ntar tekan tombol back di gawai kamu.
koneksi.setVisibility(View.VISIBLE);
// Gawai terkoneksi dengan internet.
} else {
// Show banner iklan.
adSakti.smartBanner(adView);
adSakti.getInterstitial();

// Dapatkan kata kunci pencarian.
Intent intent = getIntent();
// Null if the extra is missing; the value is passed unchanged to the title format and to both
// fragments.
String query = intent.getStringExtra("query");
toolbar.setTitle(resources.getString(R.string.sea_search_title_update, query));

// Hasil pencarian ...
ArrayList<Fragment> fragments = new ArrayList<>();

// Fragment 1.
Bundle args = new Bundle();
args.putString("query", query);
GoSearchFragment relevance = new GoSearchFragment();
relevance.setArguments(args);
relevance.setData(adSakti);
// Masukkan ke array.
fragments.add(relevance);
// Tab 0 pairs with fragments index 0, so each tab must be added right after its fragment to keep
// positions aligned.
tabLayout.addTab(tabLayout.newTab().setText("RELEVANCE"));

// Fragment 2.
Bundle args2 = new Bundle();
args2.putString("query", query);

SearchFragment audioSearch = new SearchFragment();
audioSearch.setArguments(args2);
audioSearch.setData(adSakti);
// Masukkan ke array.
fragments.add(audioSearch);
tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.tab_tab_music)));

// Tampilkan hasil pencarian.
AdapterPage viewPagerAdapter = new AdapterPage(getSupportFragmentManager(), fragments);

viewPager.setAdapter(viewPagerAdapter);
// Swiping a page selects the matching tab.
viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

// Tapping a tab moves the pager; with the page listener above this keeps both in step in either
// direction.
tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
@Override
public void onTabSelected(TabLayout.Tab tab) {
viewPager.setCurrentItem(tab.getPosition());
}

@Override
public void onTabUnselected(TabLayout.Tab tab) { }

@Override
public void onTabReselected(TabLayout.Tab tab) { }
});
}
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
switch (item.getItemId()) {
// The Up arrow enabled in onCreate.
case android.R.id.home:
// The activity is finished with the slide animation only when showInterstitial() returns false;
// otherwise it stays open here.
if (!adSakti.showInterstitial()){
finish();
overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
}
// Returns true even when not finishing, so the Up event counts as handled.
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
