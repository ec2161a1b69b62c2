/*
 * Shows one learning module's coursewares as a list, where each row sums up teacher, progress and
 * learning time and has buttons that open a player, reader or outline screen picked by the
 * courseware's numeric type. onCreate takes the module from the launching intent, builds an
 * adapter over the shared coursewaresResult list and puts the module description in a
 * non-selectable list header. refreshCoursewareData loads the list from cache and then from the
 * server, filling coursewaresResult and the coursewares response map. play, enterCourseware and
 * enterAppModule later read moduleUserId from that map. Coming back from any screen started for a
 * result triggers another refresh.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.model.LearnRecordDBHelper;
import cn.com.fenvabex.eplatform.android.cws.util.AsyncTaskUtil;
import cn.com.fenvabex.jee.android.app.OnUserChangedRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.crud.CrudListResult;
import cn.com.fenvabex.jee.android.crud.CrudListRowResult;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * this activity to show a module's coursewares
 * 
 */
public class ModuleDetailActivity extends CWSBaseActivity {
	public static final String TAG = "ModuleDetailActivity";
	private ListView listView;

	/**
	 * Id of the courseware last started through play. onActivityResult reads it for request code
	 * 100 to report that courseware's viewing time.
	 */
	private long cwId;
	/**
	 * moduleCode is used in the request URL only when moduleId is not positive, so it matters only
	 * for intents without a module_info row.
	 */
	private String moduleCode, moduleName, moduleDesc;
	/**
	 * A value of 0 means no numeric id came in, and refreshCoursewareData then builds a "code/"
	 * URL from moduleCode instead.
	 */
	private long moduleId = 0;
	/**
	 * Holds the whole last successful response. Every launch that passes module_user_id parses it
	 * from this map, so those launches rely on a load having succeeded first.
	 */
	private Map<String, Object> coursewares = null;
	/**
	 * Id of a courseware to open automatically after a load. It is consumed once:
	 * refreshCoursewareData sets it back to null before searching.
	 */
	private String activityId = null;
	private BaseAdapter adapter = null;
	private LearnRecordDBHelper helper = null;
	private AsyncTaskUtil asynTask;
	/**
	 * Millisecond timestamp taken just before a type 4 courseware is opened. It is sent with cwId
	 * to asyncTime when that screen returns.
	 */
	private long currentTime;
	/**
	 * onCreate always overwrites this from the "_exp" extra, which defaults to false. When true,
	 * it appends "?_exp=true" to the request URL.
	 */
	private boolean _exp = true;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_module_detail);

		ActionBar ab = getActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);

		helper = new LearnRecordDBHelper(this);
		listView = (ListView) this.findViewById(R.id.listview1);

		Intent intent = getIntent();
		_exp = intent.getBooleanExtra("_exp", false);
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();

			// A module_info row takes priority. The module.* string extras are read only when that
			// row is absent, and the other module.* keys only when module.code is present.
			CrudListRowResult moduleInfo = (CrudListRowResult) extras
					.get("module_info");
			if (moduleInfo != null) {
				moduleId = CrudListResult.getField(moduleInfo, "moduleId")
						.getLong();
				moduleName = CrudListResult.getField(moduleInfo, "moduleName").value;
				moduleDesc = CrudListResult.getField(moduleInfo,
						"moduleShortDesc").value;
			} else {
				if (extras.containsKey("module.code")) {
					moduleCode = extras.getString("module.code");
					moduleName = extras.getString("module.name");
					if (extras.containsKey("module.desc"))
						moduleDesc = extras
								.getString("module.desc");
					if (extras.containsKey("module.activity.id"))
						activityId = extras
								.getString("module.activity.id");
				}
			}

			// The title changes only when some branch above found a non-empty module name.
			if (ab != null && !StringUtils.isEmpty(moduleName))
				setTitle(moduleName);
		}

		// Reads the activity's coursewaresResult field directly, so the count stays 0 until a load
		// succeeds and notifyDataSetChanged is called.
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return coursewaresResult == null ? 0 : coursewaresResult.size();
			}

			@Override
			public Object getItem(int position) {
				return coursewaresResult.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Row views may be recycled, which is why the play button is re-enabled further
				// down on every bind: the fallback type branch disables it.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.courseware_list_item, null);
				}

				// Each row map m carries the progress counters, while its nested "courseware" map
				// c carries type, teacherName and learnTime.
				Map<String, Object> m = (Map<String, Object>) this
						.getItem(position);
				Map<String, Object> c = (Map<String, Object>) m
						.get("courseware");

				TextView name = (TextView) convertView.findViewById(R.id.text1);
				name.setText("" + m.get("name"));

				TextView desc = (TextView) convertView.findViewById(R.id.text2);
				StringBuffer descTxt = new StringBuffer();
				// i is one more than the number of pairable entries written so far. After an
				// entry, an even i adds a line break and an odd i adds two spaces, so entries sit
				// two per line. Trace: teacher present gives i=2, learnTime then ends with <br/>
				// and makes i=3, completion ends with spaces, mastery ends with <br/>.
				int i = 1;
				Activity activity = ModuleDetailActivity.this;
				// Concatenating with "" turns a missing value into the text "null", which is why
				// the check below compares against "null" as well as empty.
				String teacherName = "" + c.get("teacherName");
				if (!StringUtils.isEmpty(teacherName)
						&& !"null".equals(teacherName)) {
					descTxt.append(activity.getString(R.string.teacher_label));
					descTxt.append(":<font color=\"@android:color/holo_orange_dark\">");
					descTxt.append("" + c.get("teacherName"));
					descTxt.append("</font>");
					descTxt.append("&nbsp;&nbsp;");
					++i;
				}
				String learnTime = "" + c.get("learnTime");
				if (!StringUtils.isEmpty(learnTime)
						&& !"null".equals(learnTime)) {
					descTxt.append(activity
							.getString(R.string.learn_duration_label));
					descTxt.append(":<font color=\"@android:color/holo_orange_dark\">");
					descTxt.append(learnTime);
					descTxt.append(activity.getString(R.string.munites_label));
					descTxt.append("</font>");
					if (i % 2 == 0)
						descTxt.append("<br/>");
					else
						descTxt.append("&nbsp;&nbsp;");
					++i;
				}

				// Counters are parsed from their string form. A missing key becomes "null" and
				// parseInt throws NumberFormatException, which ends the bind.
				int totalItems = Integer.parseInt("" + m.get("totalItems"));
				int completedItems = Integer.parseInt("" + m.get("completedItems"));
				int passedObjectives = Integer.parseInt("" + m.get("passedObjectives"));

				int learnedMinutes = Integer.parseInt(""  + m.get("learnedMinutes"));
				int totalObjectives = Integer.parseInt("" + m.get("totalObjectives"));

				int type = Integer.parseInt("" + c.get("type"));

				if (totalItems > 0) {
					descTxt.append(activity
							.getString(R.string.complete_status_label));
					descTxt.append(":<font color=\"@android:color/holo_orange_dark\">");
					// Completion is capped at the total, so 7 of 5 items is shown as 5/5. The
					// block is left out when the total is 0.
					if (completedItems > totalItems)
						completedItems = totalItems;
					descTxt.append(completedItems);
					descTxt.append("/");
					descTxt.append(totalItems);
					descTxt.append("</font>");
					if (i % 2 == 0)
						descTxt.append("<br/>");
					else
						descTxt.append("&nbsp;&nbsp;");
					++i;
				}

				// Same capping for objectives: 4 passed of 3 shows as 3/3, and nothing is shown
				// when there are no objectives.
				if (totalObjectives > 0) {
					descTxt.append(activity
							.getString(R.string.master_status_label));
					descTxt.append(":<font color=\"@android:color/holo_orange_dark\">");
					if (passedObjectives > totalObjectives)
						passedObjectives = totalObjectives;
					descTxt.append(passedObjectives);
					descTxt.append("/");
					descTxt.append(totalObjectives);
					descTxt.append("</font>");
					if (i % 2 == 0)
						descTxt.append("<br/>");
					else
						descTxt.append("&nbsp;&nbsp;");
					++i;
				}

				descTxt.append(activity.getString(R.string.learn_time_label));
				descTxt.append(":<font color=\"@android:color/holo_orange_dark\">");
				// Integer division by 60 before the minutes label, so a learnedMinutes value of
				// 150 is shown as 2.
				descTxt.append(learnedMinutes / 60);
				descTxt.append(activity.getString(R.string.munites_label));
				descTxt.append("</font>");

				Button pBtn = (Button) convertView.findViewById(R.id.button1);
				pBtn.setEnabled(true);
				Button mBtn = (Button) convertView.findViewById(R.id.button2);
				// Both buttons carry the row map m as their tag. onPlay and onManifest read it
				// back to know which row was clicked.
				pBtn.setTag(m);
				mBtn.setTag(m);

				// Types 1 and 2 show play plus the outline button. Type 3 shows both buttons
				// without resetting the second button's text. Type 4 shows play only. Types 5 and
				// 6 show a read button. Any other type disables play, hides the second button and
				// appends the "none" label.
				if (type == 2
						|| type == 1) {
					pBtn.setText(R.string.play_label);
					mBtn.setText(R.string.coureware_outline_label);
					mBtn.setVisibility(View.VISIBLE);
				} else if (type == 3) {
					pBtn.setText(R.string.play_label);
					mBtn.setVisibility(View.VISIBLE);
				} else if (type == 4) {
					pBtn.setText(R.string.play_label);
					mBtn.setVisibility(View.GONE);
				} else if (type == 5
						|| type == 6) {
					pBtn.setText(R.string.read_label);
					mBtn.setVisibility(View.GONE);
				} else {
					descTxt.append(
							":<font color=\"@android:color/holo_orange_dark\">")
							.append("<br/>");
					descTxt.append(activity.getString(R.string.none_label))
							.append("</font>");

					pBtn.setEnabled(false);
					mBtn.setVisibility(View.INVISIBLE);
				}
				// Html.fromHtml renders the font tags, <br/> and &nbsp; collected above into
				// styled text.
				desc.setText(Html.fromHtml(descTxt.toString()));
				return convertView;
			}
		};

		// set module desc in first row
		View descView = getLayoutInflater().inflate(
				R.layout.list_text_header, null);
		// The description header is built in both branches below with the same non-selectable
		// FixedViewInfo. Only its text changes, from the placeholder tip to the module description
		// parsed as HTML.
		TextView descText = (TextView) descView.findViewById(R.id.text1);
		descText.setText(R.string.no_module_desc_tip);
		if (!StringUtils.isEmpty(moduleDesc)) {
			descText.setText(Html.fromHtml(moduleDesc));

			ListView.FixedViewInfo hViewInfo = listView.new FixedViewInfo();
			hViewInfo.isSelectable = false;
			hViewInfo.view = descView;

			ArrayList<ListView.FixedViewInfo> hViewInfos = new ArrayList<ListView.FixedViewInfo>();
			hViewInfos.add(hViewInfo);
			listView.setAdapter(new HeaderViewListAdapter(hViewInfos, null,
					adapter));
		} else {
			descText.setText(R.string.no_module_desc_tip);

			ListView.FixedViewInfo hViewInfo = listView.new FixedViewInfo();
			hViewInfo.isSelectable = false;
			hViewInfo.view = descView;

			ArrayList<ListView.FixedViewInfo> hViewInfos = new ArrayList<ListView.FixedViewInfo>();
			hViewInfos.add(hViewInfo);
			listView.setAdapter(new HeaderViewListAdapter(hViewInfos, null,
					adapter));
		}

		// When the signed-in user has changed, the list is reloaded starting from the cache.
		logoutOldUser(new OnUserChangedRefreshListener() {

			@Override
			public void userChanged() {
				refreshCoursewareData(true);
			}
		});

		asynTask = new AsyncTaskUtil(ModuleDetailActivity.this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.module_detail, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation and the back key both finish with RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.menu_refresh) {
			refreshCoursewareData(true);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The tag is the row map set in getView, not the nested courseware map.
	 */
	public void onPlay(View view) {
		Map<String, Object> c = (Map<String, Object>) view.getTag();
		play(c);
	}

	/**
	 * Chooses the target screen by courseware type. For types 1 to 3, the first local learning
	 * record for this user and courseware supplies element 1 as the item to resume and element 2
	 * as last_play_time. The request codes used (3, 1, 2, 100) all lead to a refresh in
	 * onActivityResult.
	 */
	public void play(Map<String, Object> m) {
		Map<String, Object> c = (Map<String, Object>) m.get("courseware");
		if (c != null) {
			int type = Integer.parseInt("" + c.get("type"));
			// Stored in the field so the type 4 path can report time for this courseware after it
			// returns.
			cwId = Long.parseLong("" + m.get("id"));

			List<Object[]> list = helper.listHtmlItemTime(
					AccountHolder.account.userid, cwId);

			if (type == 1) {
				Intent in = new Intent(this, FlashCWActivity.class);
				if (list != null && list.size() > 0) {
					Object[] obj = list.get(0);
					in.putExtra("courseware_item_id", "" + obj[1]);
					in.putExtra("last_play_time", Integer.valueOf(obj[2]+""));
				}
				in.putExtra("courseware_id", cwId);
				in.putExtra("courseware_type", type);
				in.putExtra("courseware_name", "" + m.get("name"));
				in.putExtra("module_user_id",
						Long.parseLong(coursewares.get("moduleUserId") + ""));
				in.putExtra("to_init_record", true);
				startActivityForResult(in, 3);
			} else if (type == 3) {
				Intent intent = new Intent(this, VideoCWPlayerActivity.class);
				if (list != null && list.size() > 0) {
					Object[] obj = list.get(0);
					// The cast selects the Serializable overload of putExtra, so the receiver
					// reads this extra as a Serializable holding a String.
					intent.putExtra("courseware_manifest_item", (Serializable) (""
							+ obj[1]));
					intent.putExtra("last_play_time", Integer.valueOf(obj[2]+""));
				}
				intent.putExtra("courseware_id", cwId);
				intent.putExtra("courseware_type", type);
				// Unlike the type 1 and 2 branches, the name here comes from the nested courseware
				// map c rather than the row map m.
				intent.putExtra("courseware_name", "" + c.get("name"));
				intent.putExtra("module_user_id",
						Long.parseLong(coursewares.get("moduleUserId") + ""));
				intent.putExtra("to_init_record", true);
				startActivityForResult(intent, 1);
			} else if (type == 2) {
				Intent in = new Intent(this, HtmlCWActivity.class);
				if (list != null && list.size() > 0) {
					Object[] obj = list.get(0);
					in.putExtra("courseware_item_id", "" + obj[1]);
					in.putExtra("last_play_time", Integer.valueOf(obj[2]+""));
				}
				in.putExtra("courseware_id", cwId);
				in.putExtra("courseware_type", type);
				in.putExtra("courseware_name", "" + m.get("name"));
				in.putExtra("module_user_id",
						Long.parseLong(coursewares.get("moduleUserId") + ""));
				in.putExtra("to_init_record", true);
				startActivityForResult(in, 2);
			} else if (type == 4) {
				// The start time is recorded before launch and paired with cwId in
				// onActivityResult for request code 100.
				currentTime = System.currentTimeMillis();
				Intent it = new Intent(this,
						ViewOtherTypeCousewareActivity.class);
				it.putExtra("courseware_name", "" + m.get("name"));
				it.putExtra("html.url", "" + c.get("htmlUrl"));
				startActivityForResult(it, 100);
			} else if (type == 5
					|| type == 6) {
				// Types 5 and 6 are handed to a separate installed app rather than to a screen in
				// this one.
				enterAppModule(cwId, c);
			} else
				ToastUtils.showToast(this, R.string.none_label);
		} else {
			// A row with no nested courseware map cannot be played, so only a toast is shown.
			ToastUtils.showToast(this, R.string.book_no_course);
		}
	}

	public void onManifest(View view) {
		Map<String, Object> c = (Map<String, Object>) view.getTag();
		enterCourseware(c);
	}

	/**
	 * Opens the outline or manifest screen for types 1 to 3, all with request code 4. Other types
	 * do nothing. The same method is used for the automatic open after a load.
	 */
	public void enterCourseware(Map<String, Object> m) {
		Log.d("TAG", "ModuleActivity  :" + m);
		Map<String, Object> c = (Map<String, Object>) m.get("courseware");
		int type = Integer.parseInt("" + c.get("type"));
		if (type == 2) {
			Intent intent = new Intent(this, CoursewarePlayActivity.class);
			intent.putExtra("courseware_id",
					Long.parseLong("" + m.get("id")));
			intent.putExtra("courseware_type", type);
			intent.putExtra("courseware_name", "" + m.get("name"));
			intent.putExtra("module_user_id",
					Long.parseLong(coursewares.get("moduleUserId") + ""));
			startActivityForResult(intent, 4);
		} else if (type == 3) {
			Intent intent = new Intent(this, CoursewareManifestActivity.class);
			intent.putExtra("courseware_id",
					Long.parseLong("" + m.get("id")));
			intent.putExtra("courseware_type", type);
			intent.putExtra("courseware_name", "" + m.get("name"));
			intent.putExtra("module_user_id",
					Long.parseLong(coursewares.get("moduleUserId") + ""));
			startActivityForResult(intent, 4);
		} else if (type == 1) {
			Intent intent = new Intent(this, CoursewareFlashActivity.class);
			intent.putExtra("courseware_id",
					Long.parseLong("" + m.get("id")));
			intent.putExtra("courseware_type", type);
			intent.putExtra("courseware_name", "" + m.get("name"));
			intent.putExtra("module_user_id",
					Long.parseLong(coursewares.get("moduleUserId") + ""));
			startActivityForResult(intent, 4);
		}
	}

	@Override
	public void onUserChanged(String old) {
		super.onUserChanged(old);
		refreshCoursewareData(true);
	}

	/**
	 * The list shared with the adapter. It is replaced only by a successful response and keeps its
	 * old contents after a failed load.
	 */
	protected List<Map<String, Object>> coursewaresResult;

	/**
	 * With fromCache true, the cached copy is read first and the live request follows in either
	 * callback. With false, only the live request runs, so each call makes at most two loads.
	 */
	protected void refreshCoursewareData(boolean fromCache) {
		showWaiting(-1);

		String exp = "";
		if (_exp)
			exp = "?_exp=true";

		// Example: moduleId 12 with _exp gives "home/my/modules/coursewares/mobile/12?_exp=true".
		// moduleId 0 with code M1 gives ".../mobile/code/M1".
		String requestUrl = "home/my/modules/coursewares/mobile/"
				+ (moduleId > 0 ? moduleId : "code/" + moduleCode) + exp;
		HttpRequestFactory.HttpRequest req = Constants.createHttpRequest(this, requestUrl,
				"get_module_detail");
		// 1: read the cache first, 2: request from the server
		req.readCachePolicy = fromCache ? HttpRequestFactory.HttpRequest.RCP_ALWAYS : HttpRequestFactory.HttpRequest.RCP_LIVE_FAIL;

		startAsyncRequest(false, req, new HttpRequestFactory.HttpAsyncRequestListener() {

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequestFactory.HttpRequest request) {

				// The empty view is attached only after a response, so the placeholder does not
				// appear while the first load is pending. A failed cache read falls through to a
				// live request, and a failed live request shows a toast.
				closeWaiting();

				if (listView.getEmptyView() == null)
					listView.setEmptyView(findViewById(R.id.empty));
				if (request.readCachePolicy == HttpRequestFactory.HttpRequest.RCP_ALWAYS)
					refreshCoursewareData(false);
				else
					ToastUtils.showToastInUIQueue(ModuleDetailActivity.this,
							R.string.request_data_from_svr_fail);
			}

			@Override
			public void onRequestSuccess(InputStream is, HttpRequestFactory.HttpRequest request,
					boolean fromCache) {
				final Map<String, Object> r = JsonUtils
						.parseMap(is);

				// All list and dialog changes are posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						closeWaiting();

						// Success needs a "success" value whose text parses as true and a non-null
						// "coursewares" entry. The label lets a matched automatic open leave the
						// whole block with break outer.
						outer: if (r != null
								&& Boolean.parseBoolean(""
										+ String.valueOf(r.get("success")))
								&& r.get("coursewares") != null) {
							coursewaresResult = (List<Map<String, Object>>) r
									.get("coursewares");
							if (coursewaresResult.size() == 0)
								ToastUtils.showToastInUIQueue(
										ModuleDetailActivity.this,
										R.string.book_no_course);
							coursewares = r;
							adapter.notifyDataSetChanged();

							// activityId is cleared before searching, so the live reload that
							// follows a cache load does not open the same courseware a second
							// time. It is cleared even when no row matches.
							if (activityId != null) {
								String id = activityId;
								activityId = null;
								for (Map<String, Object> cw : coursewaresResult) {
									// Ids are compared as strings because the parsed JSON id may
									// be numeric while the extra is a String, for example 42 and
									// "42".
									if (("" + cw.get("id")).equals(id)) {
										enterCourseware(cw);
										break outer;
									}
								}
							}
						} else {
							request.readFromCache();
							// A server error message ends the screen with RESULT_OK after the
							// toast. Without a message, only the failure toast is shown.
							if (r != null && r.get("errMsg") != null) {
								ToastUtils.showToastInUIQueue(
										ModuleDetailActivity.this,
										"" + String.valueOf(r.get("errMsg")));
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								ToastUtils.showToastInUIQueue(
										ModuleDetailActivity.this,
										R.string.request_data_from_svr_fail);
							}
						}

						if (listView.getEmptyView() == null)
							listView.setEmptyView(findViewById(R.id.empty));
						// A result that came from the cache (RCP_ALWAYS) is always followed by a
						// server request (RCP_LIVE_FAIL). The list shows cached rows first and is then
						// replaced. An RCP_LIVE_FAIL result never triggers another request, so this
						// stops after two loads.
						if (request.readCachePolicy == HttpRequestFactory.HttpRequest.RCP_ALWAYS)
							refreshCoursewareData(false);
					}
				});

			}
		}, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Codes 1 to 4 come from the player and outline screens. Code 100 comes from the type 4
		// viewer and also reports elapsed time through asyncTime before reloading.
		if (requestCode == 1  || requestCode == 2 || requestCode == 3 || requestCode == 4) {
			refreshCoursewareData(true);
		} else if (requestCode == 100) {
			System.out.println("onActivityResult : 100");
			asynTask.asyncTime(cwId, currentTime);
			refreshCoursewareData(true);
		}
	}

	/**
	 * Builds an intent with a fixed action and a fixed target package. Only when that package is
	 * installed does it add module_user_id, cwsId, the htmlUrl and the type, and start it.
	 * Otherwise the user is told the app is needed.
	 */
	private void enterAppModule(long cwId, Map<String, Object> c) {
		String packageName = "cn.com.fenvabex.eplatform.android.ebook";
		Intent it = new Intent("android.intent.action.module.ebook.read");
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.setPackage(packageName);
		if (querySupportIntent(this, it)) {
			String rootUrl = "" + c.get("htmlUrl");
			it.putExtra("module_user_id",
					Long.parseLong(coursewares.get("moduleUserId") + ""));
			it.putExtra("cwsId", cwId);
			it.putExtra("url", rootUrl);
			it.putExtra("type",
					Integer.valueOf(c.get("type") + ""));
			startActivity(it);
		} else {
			showModuleDownloadDialog(packageName);
		}
	}

	/**
	 * The dialog has only an OK button, which dismisses it. No download is started from here.
	 */
	private void showModuleDownloadDialog(String packageName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.JeeTheme_Green_Dialog_Alert);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.app_cws_ebag_label));
		builder.setMessage(R.string.app_download_new_desc);
		builder.setPositiveButton(R.string.ok_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Presence is decided by getPackageInfo on a fixed package name. NameNotFoundException means
	 * the package is not installed and leaves the result false.
	 */
	private boolean querySupportIntent(Context ctx, Intent intent) {
		boolean found = false;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(
					"cn.com.fenvabex.eplatform.android.ebook", 0);
			if (info != null) {
				found = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return found;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
