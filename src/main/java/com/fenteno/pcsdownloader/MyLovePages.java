/*
 * Lists the Facebook pages the signed-in user is a fan of and lets the user filter them by name or
 * open one. The pages come from an FQL query sent to the Graph API with the active session's
 * token. Tapping a page opens MyFriendPhoto with the token and the page's name and id. The parsed
 * pages fill fb_page_List, which backs the ArrayAdapter, while tempPagesList keeps the unfiltered
 * set that filter copies back from. A "com.fnx.service" receiver and the same progress panel as
 * the image grid follow the Dwnloadings service, and downloadStart either starts that service with
 * the selected entries or broadcasts them to it if it is already running.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyLovePages extends SherlockActivity {

	View v;
	private AQuery aq;
	/**
	 * Backs the adapter and is cleared and refilled in place by filter. It stays null until the
	 * request callback parses a "data" array.
	 */
	private ArrayList<ArrayInfoClass> fb_page_List = null;
	private ProgressDialog pDialog;
	private AdView mAdView;
	ListView list_view;
	AdapterView.OnItemClickListener listener;
	String token;
	ArrayAdapter<ArrayInfoClass> adapter = null;
	EditText editsearch;
	View view;
	private ViewGroup downloadView;
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	/**
	 * Unfiltered copy of the parsed pages. filter reads from it but never changes it.
	 */
	private List<ArrayInfoClass> tempPagesList = null;
	JSONArray fb_frnd_albums = null;
	private Context context = this;
	/**
	 * Broadcast action used to hand new entries to a Dwnloadings service that is already running.
	 */
	private String LOCALNOTIFICATION = "com.android";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		initOnCreateActivity();
	}

	public void initOnCreateActivity() {

		// Any exception thrown during setup is shown as a toast with its text, and the remaining
		// steps in the block are skipped.
		try {
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			
			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());

			token = Session.getActiveSession().getAccessToken();
			aq = new AQuery(this);
			list_view = (ListView) findViewById(R.id.facebook_pg);
			// The request is asynchronous, so setlistener runs before any pages arrive. The
			// callback later attaches this listener to the list view.
			loadFriendPages();
			setlistener();

		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	public void setlistener() {
		listener = new AdapterView.OnItemClickListener() {
			@Override
			@SuppressLint("InlinedApi")
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				try {
					// Reads from fb_page_List, the possibly filtered list, so the position matches
					// the row the user sees.
					ArrayInfoClass fbPhoto = fb_page_List.get(position);

					Intent intent = new Intent(context, MyFriendPhoto.class);
					intent.putExtra("Access_token", token);
					intent.putExtra("User_Name", fbPhoto.getName());
					intent.putExtra("Owner", fbPhoto.getOwnerID());
					startActivity(intent);
					overridePendingTransition(R.anim.in, R.anim.up);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String percentStr = bundle.getString("Percent");
				String comFile = bundle.getString("CompleteFile");
				String totFile = bundle.getString("TotalFile");
				double propercent = bundle.getDouble("ProgresBarPercent");
				pBar.setProgress((int) propercent);
				txtViewPercent.setText(percentStr + "%");
				txtViewProgress.setText(comFile + "/" + totFile);
				boolean isCompleted = bundle.getBoolean("completed");
				if (isCompleted) {
					downloadView.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		initDownloadVariable();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses INVISIBLE rather than GONE, so the panel keeps its space in the layout while the
		// activity is paused.
		downloadView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void initDownloadVariable() {
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		if (isMyServiceRunning()) {
			String percentStr = Dwnloadings.Percent;
			String comFile = Dwnloadings.CompleteFile;
			String totFile = Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;
			pBar.setProgress((int) propercent);
			txtViewPercent.setText(percentStr + "%");
			txtViewProgress.setText(comFile + "/" + totFile);

			downloadView.setVisibility(View.VISIBLE);
		}
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}

	public void downloadStart() {
		try {
			// Only entries in the current, possibly filtered, fb_page_List are scanned, so
			// selected pages hidden by a search are left out. Selected entries keep their list
			// order. If nothing is selected, an empty list is still sent.
			ArrayList<ArrayInfoClass> url_List = new ArrayList<ArrayInfoClass>();
			for (int i = 0; i < fb_page_List.size(); i++) {
				ArrayInfoClass fb = fb_page_List.get(i);
				if (fb.isSelected()) {
					url_List.add(fb);
				}
			}

			Intent i = new Intent(context, Dwnloadings.class);
			// If the service is already running, the new list goes out as a LOCALNOTIFICATION
			// broadcast instead of a second start, and the method returns.
			if (isMyServiceRunning()) {
				Intent intent = new Intent(LOCALNOTIFICATION);
				intent.putExtra("PICURL", url_List);
				context.sendBroadcast(intent);
				return;
			}
			i.putExtra("PICURL", url_List);
			context.startService(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu first keeps a repeated menu creation from adding a second search item.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		listenerOnMenuItem(menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	public void loadFriendPages() {

		// Selects the name and page_id of every page whose id appears in page_fan for the current
		// user. The query is URL-encoded and the token is appended as the access_token parameter.
		String fql = "SELECT name,page_id FROM page WHERE page_id IN ( SELECT page_id from page_fan where uid = me()) ";
		String page_url = "https://graph.facebook.com/fql?q=" + URLEncoder.encode(fql);
		page_url = page_url + "&access_token=";
		page_url = page_url + token;
		// show progress indicator
		aq.progress(R.id.fb_f_pages_progressBar).ajax(page_url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				// A null object means no JSON came back, and the else branch shows the no-pages
				// toast.
				if (object != null) {
					try {
						JSONArray fb_pages = object.getJSONArray("data");
						if (fb_pages == null) {
							Toast.makeText(MyLovePages.this, R.string.no_pages, Toast.LENGTH_SHORT).show();
						} else if (fb_pages != null) {
							fb_page_List = new ArrayList<ArrayInfoClass>();
							tempPagesList = new ArrayList<ArrayInfoClass>();
							// Each element must have "name" and "page_id". For example, a data
							// array of three pages yields three entries in the same order, each
							// holding the name and an owner id taken from page_id.
							for (int i = 0; i < fb_pages.length(); i++) {
								JSONObject c = fb_pages.getJSONObject(i);
								ArrayInfoClass fb_page = new ArrayInfoClass();
								String name = c.getString("name");
								fb_page.setName(name);
								String page_id = c.getString("page_id");
								fb_page.setOwnerID(page_id);
								fb_page_List.add(fb_page);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// tempPagesList keeps the full unfiltered copy that filter rebuilds
						// from. If parsing fails partway, the entries read so far are still kept.
						if (fb_page_List != null && fb_page_List.size() > 0) {
							tempPagesList.addAll(fb_page_List);
						}
					}

					// response without a "data" array
					if (fb_page_List == null) {
						Toast.makeText(MyLovePages.this, R.string.no_pages, Toast.LENGTH_SHORT).show();
						return;
					}

					// The adapter wraps fb_page_List itself, so filter's in-place changes show up
					// after notifyDataSetChanged. Each row stores its TextView in a holder, so
					// findViewById runs only once per inflated row.
					adapter = new ArrayAdapter<ArrayInfoClass>(MyLovePages.this, R.layout.activity_page_row, fb_page_List) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							ViewHolder holder;

							if (convertView == null) {
								convertView = aq.inflate(convertView, R.layout.activity_page_row, parent);
								holder = new ViewHolder();
								holder.page_name = (TextView) convertView.findViewById(R.id.page_title);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}

							ArrayInfoClass fbPage = fb_page_List.get(position);

							String name = fbPage.getName();
							if (name != null || name != "") {
								holder.page_name.setText(name);
							}
							// A name equal to "" is replaced with the label "Facebook".
							if (name.equals(null) || name.equals("")) {
								holder.page_name.setText("Facebook");
							}

							return convertView;
						}
					};
					// Binds the adapter and the listener from setlistener in one chain, once the
					// data has arrived.
					aq.id(list_view).adapter(adapter).itemClicked(listener);
				} else {
					Toast.makeText(MyLovePages.this, R.string.no_pages, Toast.LENGTH_SHORT).show();
				}

			}

		});

	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

			// The text is lowercased with the default locale, and filter lowercases the page names
			// the same way, so matching ignores case.
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			filter(text);
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

	};

	static class ViewHolder {
		TextView page_name;
	}

	private void listenerOnMenuItem(Menu menu) {

		// The search item's action view must be an EditText. The watcher attached here calls
		// filter on every text change.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text on collapse fires the watcher with "", which restores the full
				// list.
				editsearch.setText("");
				editsearch.clearFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				editsearch.requestFocus();
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the keyboard when the search field expands.
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}
		});

	}

	// Filter
	public void filter(String charText) {
		try {
			// Rebuilds fb_page_List from tempPagesList. Empty text restores every page. Otherwise
			// only names containing the text as a substring are kept, so "ca" keeps "Cats Daily"
			// and "Toucan" but not "Dogs". An exception, such as one thrown when filtering before
			// the pages have loaded and both lists are null, is printed and swallowed.
			charText = charText.toLowerCase(Locale.getDefault());
			fb_page_List.clear();
			if (charText.length() == 0) {
				fb_page_List.addAll(tempPagesList);
			} else {
				for (ArrayInfoClass fb : tempPagesList) {
					if (fb.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
						fb_page_List.add(fb);
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
