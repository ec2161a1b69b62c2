/*
 * Shows the current account's finished downloads in a list, opens a tapped item in the courseware
 * activity that matches its type, and deletes selected items through a multi-select action mode.
 * onAttach registers the fragment as a refresh listener on the host DownloadManagerActivity, and
 * refresh() reloads the list through refreshData. refreshData queries the host's download manager
 * on an AsyncTask worker, then hands the result to both the tasks field and the adapter on the UI
 * thread. Deletion runs on a plain thread, patches tasks on the UI thread and then reloads. The
 * adapter's editable flag is true while the action mode is open, and item taps open nothing during
 * that time.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.adapter.DownloadManagerAdapter;
import cn.com.fenvabex.jee.android.app.OnFragmentActivityRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**已下载标签页
 * 
 */
public class DownloadedFragment extends Fragment implements
		OnFragmentActivityRefreshListener {

	public static final String TAG = "DownloadedFragment";
	private ListView listView;
	private View view;
	private DownloadManagerAdapter adapter;
	/**
	 * Holds the last list loaded by refreshData and is shared with the adapter. It stays null
	 * until the first load finishes.
	 */
	public List<DownloadTask> tasks;
	/**
	 * This is set only when the host is a DownloadManagerActivity. The rest of the fragment
	 * dereferences it without checks, so another kind of host would fail at the first use.
	 */
	public DownloadManagerActivity activity;

	public static DownloadedFragment newInstance() {
		return new DownloadedFragment();
	}

	public DownloadedFragment() {
		// Enabled in the constructor so that each instance, including one the framework recreates,
		// takes part in the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The instanceof guard skips registration and leaves activity null for any other host.
		if (activity instanceof DownloadManagerActivity) {
			this.activity = (DownloadManagerActivity) activity;
			this.activity.addRefreshListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_loaded, container, false);
		listView = (ListView) view.findViewById(R.id.listview1);
		// Modal multiple choice makes a long press open the contextual action mode handled by the
		// listener below.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				onCtxOptionSelected(item.getItemId());
				// mode.finish() clears the list's checked positions. onCtxOptionSelected therefore
				// has to take its copy before this line runs.
				mode.finish();
				return true; // 返回true表示此回调方法已完成消息处理.
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.download_manager_ctx1, menu);
				// This marks the adapter as being in selection mode. The item-click handler reads
				// the flag to ignore taps during selection.
				adapter.editable = true;
				return true; // 返回false表示不创建QAB上下文操作菜单
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the flag when the mode closes, whether it closes through an action or
				// through back, so taps open items again.
				adapter.editable = false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// 返回false,不刷新上下文操作菜单
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// 无需处理
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				if (!adapter.editable) {
					DownloadTask task = ((DownloadTask) listView
							.getItemAtPosition(position));
					// Only tasks with STATUS_DOWNLOADED are opened. refreshData lists only that status.
					if (task.status == DownloadManager.STATUS_DOWNLOADED) {
						// The category is slash-separated. For example, "3/42/7/item1" gives type
						// 3, courseware id 42, module user id 7 and item "item1". It needs at
						// least four parts, or the s[3] reads fail.
						String[] s = task.category.split("/");
						// 获取课件名
						String courseware_name = task.title.substring(0,
								task.title.indexOf(";"));
						// Types 3, 2 and 1 open the video, HTML and Flash activities. Any other
						// type falls through and nothing opens.
						int type = Integer.valueOf(s[0]);
						if (type == 3) {
							Intent intent = new Intent(activity,
									VideoCWPlayerActivity.class);
							intent.putExtra("module_user_id",
									Long.valueOf(s[2]));
							intent.putExtra("courseware_type",
									Integer.valueOf(s[0]));
							intent.putExtra("courseware_id",
									Long.valueOf(s[1]));
							intent.putExtra("courseware_name", courseware_name);
							intent.putExtra("courseware_manifest_item",
									s[3]);
							// Request code 20 is the one onActivityResult checks to refresh the
							// lists after the courseware page returns.
							startActivityForResult(intent, 20);
						} else if (type == 2) {
							// 准备跳转到HTML页面
							Intent intent = new Intent(activity,
									HtmlCWActivity.class);
							// 为“module_user_id”赋值
							intent.putExtra("module_user_id",
									Long.valueOf(s[2]));
							// 为“courseware_type”赋值
							intent.putExtra("courseware_type",
									Integer.valueOf(s[0]));
							// 为“courseware_id”赋值
							intent.putExtra("courseware_id", Long.valueOf(s[1]));
							// 为“courseware_item_id”赋值
							intent.putExtra("courseware_item_id", s[3]);
							// 为“courseware_name”赋值
							intent.putExtra("courseware_name", courseware_name);
							// 启动HtmlCWActivity
							startActivityForResult(intent, 20);
						} else if (type == 1) {
							// 准备跳转到Flash页面
							Intent intent = new Intent(activity,
									FlashCWActivity.class);
							// 为“module_user_id”赋值
							intent.putExtra("module_user_id",
									Long.valueOf(s[2]));
							// 为“courseware_type”赋值
							intent.putExtra("courseware_type",
									Integer.valueOf(s[0]));
							// 为“courseware_id”赋值
							intent.putExtra("courseware_id", Long.valueOf(s[1]));
							// 为“courseware_item_id”赋值
							intent.putExtra("courseware_item_id", s[3]);
							// 为“courseware_name”赋值
							intent.putExtra("courseware_name", courseware_name);
							// 启动FlashCWActivity
							startActivityForResult(intent, 20);
						}
					}
				}
			}
		});
		// The adapter starts with no data. refreshData fills in its tasks once the query
		// completes.
		adapter = new DownloadManagerAdapter(null, activity);
		listView.setAdapter(adapter);
		refreshData();
		return view;
	}

	protected void onCtxOptionSelected(final int menuItemId) {
		// The checked positions are copied on the UI thread before the worker starts, since
		// mode.finish() clears them. Entries can be false, hence the valueAt check.
		final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions().clone();
		final int len = checkedPositions.size();
		final List<DownloadTask> deletedTasks = new ArrayList<DownloadTask>();
		new Thread(new Runnable() {

			public void run() {
				// The waiting indicator is shown from the worker thread. It is closed either by
				// refreshData's onPostExecute or by the no-update branch below.
				activity.showWaiting(-1);
				if (len < 1) {
					return;
				}
				boolean update = false;
				// The copied array can hold unchecked entries, so valueAt filters them. keyAt
				// gives the list position. For example, {2:true, 5:false} deletes only the task at
				// position 2.
				for (int i = 0; i < len; i++) {
					if (checkedPositions.valueAt(i)) {
						int pos = checkedPositions.keyAt(i);
						final DownloadTask task = (DownloadTask) listView
								.getItemAtPosition(pos);
						switch (menuItemId) {
						case R.id.menu_del:
							update = true;
							activity.downloadManager
									.deleteDownloadTask(task.id);
							deletedTasks.add(task);
							break;
						default:
							break;
						}
					}
				}
				// update is set only by a delete. When it is false, nothing changed and the only
				// work left is closing the indicator.
				if (update) {
					activity.runOnUiThread(new Runnable() {

						public void run() {
							for (int i = 0; i < deletedTasks.size(); i++) {
								DownloadTask task = deletedTasks.get(i);
								// Tasks with STATUS_DOWNLOADED are dropped from the list. Others are
								// replaced at their current index.
								if (task.status == DownloadManager.STATUS_DOWNLOADED) {
									tasks.remove(task);
								} else {
									int position = tasks.indexOf(task);
									tasks.set(position, task);
								}
							}
							// Rebinding the patched list gives immediate feedback. refreshData
							// then replaces it with the authoritative query result.
							adapter.tasks = tasks;
							adapter.notifyDataSetChanged();
							refreshData();
						}
					});
				} else {
					activity.closeWaiting();
				}
			}
		}).start();
	}

	protected void refreshData() {
		new AsyncTask<Context, Void, List<DownloadTask>>() {

			@Override
			protected List<DownloadTask> doInBackground(Context... params) {
				// This runs off the UI thread. When the host has no download manager, the result
				// is null, and the adapter and tasks both receive null.
				activity.showWaiting(-1);
				// 使用当前账户id作为用户id查询
				return activity.downloadManager == null ? null
						: activity.downloadManager
								.listAllTasksByStatus(
										AccountHolder.getAccountUserId(), null,
										DownloadManager.STATUS_DOWNLOADED);
			}

			@Override
			protected void onPostExecute(List<DownloadTask> result) {
				// The empty view is attached only after the first load, so the placeholder does
				// not show before the data arrives.
				if (listView.getEmptyView() == null && view != null)
					listView.setEmptyView(view.findViewById(R.id.empty));
				// tasks and adapter.tasks share one list instance, so later in-place edits to
				// tasks are seen by the adapter.
				tasks = result;
				adapter.tasks = result;
				adapter.notifyDataSetChanged();
				activity.closeWaiting();
				// refreshSDCard is called after every load, so the host's storage display follows
				// deletions.
				activity.refreshSDCard();
			}
		}.execute(activity);
	}

	@Override
	public void refresh() {
		refreshData();
	}

	//从课件页返回后刷新列表
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request 20 asks the host to notify every registered listener, including
		// this fragment, to reload.
		if (requestCode == 20) {
			activity.notifyRefresh();
		}
	}
}
