/*
 * Lists all of the current account's download tasks and lets a multi-select action mode resume,
 * pause or delete the selected ones. The fragment uses two channels: the host activity's download
 * manager, and a binder from CCDownloadService that it binds in onCreateView, stores when the
 * connection arrives and unbinds in onDestroy. After the list is posted, it loads the data,
 * installs a listener that swaps progress updates into the shared tasks list, and starts the
 * manager's timer. Finished tasks make the host call notifyRefresh on the UI thread, and refresh()
 * reloads through refreshData.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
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
import android.widget.ListView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.adapter.DownloadManagerAdapter;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService.DownloadBinder;
import cn.com.fenvabex.jee.android.app.OnFragmentActivityRefreshListener;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadListener;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;

import java.util.List;

/**正在下载标签页
 * 
 */
public class DownloadingFragment extends Fragment implements
		OnFragmentActivityRefreshListener {

	public static final String TAG = "DownloadingFragment";

	private DownloadManagerAdapter adapter;
	private ListView listView;
	private View view;

	public DownloadManagerActivity activity;

	/**
	 * This list is shared between refreshData, which replaces it, and the progress listener, which
	 * edits it in place. The adapter is pointed at the same instance.
	 */
	public List<DownloadTask> tasks;

	/**
	 * This stays null until onServiceConnected runs. Any pause, resume or delete that goes through
	 * the binder needs the connection to be complete first.
	 */
	private DownloadBinder downloadBinder;

	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownloadBinder) service;
		}
	};

	public static DownloadingFragment newInstance() {
		return new DownloadingFragment();
	}

	public DownloadingFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the bindService call in onCreateView. The unbind uses the same conn object.
		activity.unbindService(conn);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof DownloadManagerActivity) {
			this.activity = (DownloadManagerActivity) activity;
			this.activity.addRefreshListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_loading, container, false);
		listView = (ListView) view.findViewById(R.id.listview1);

		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		listView.setMultiChoiceModeListener(new MultiChoiceModeListener() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				onCtxOptionSelected(item.getItemId());
				mode.finish();
				return true; // 返回true表示此回调方法已完成消息处理.
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				// This uses a different menu resource from the downloaded tab, because it offers
				// download, pause and delete actions.
				inflater.inflate(R.menu.download_manager_ctx, menu);
				adapter.editable = true;
				return true; // 返回false表示不创建QAB上下文操作菜单
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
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

		adapter = new DownloadManagerAdapter(null, activity);
		listView.setAdapter(adapter);
		// Posting defers the work until the list is attached and laid out, when activity is
		// already set from onAttach.
		listView.post(new Runnable() {
			@Override
			public void run() {
				activity.showWaiting(-1);
				refreshData();
				activity.refreshSDCard();
				// 可以监听下载，然后对界面进行刷新，这里采用的是通过更新task数据刷新界面。
				if (activity.downloadManager != null) {
					activity.downloadManager
							.setOnDownloadListener(new DownloadListener() {

								@Override
								public void updateProgress(
										SparseArray<DownloadTask> download) {
									if (tasks != null) {
										for (DownloadTask t : tasks) {
											for (int i = 0; i < download.size(); i++) {
												DownloadTask task = download
														.valueAt(i);
												// Tasks are matched by id. The incoming task keeps
												// the list entry's status but takes over every other
												// field, and it replaces the entry at the same
												// index, so the row order stays stable.
												if (t.id.equals(task.id)) {
													task.status = t.status;
													int position = tasks
															.indexOf(t);
													tasks.set(position, task);
												}
											}
										}
										adapter.tasks = tasks;
										adapter.notifyDataSetChanged();
									}
								}

								// 无需下载列表为空的处理。
								public void onTasksQueueEmpty() {

								}

								// 任务结束后通知刷新
								public void onTaskFinished(DownloadTask task) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											activity.notifyRefresh();
										}
									});
								}
							});
					// The timer is started only after the listener is installed, so its first
					// callbacks already have a receiver.
					activity.downloadManager.startTimer();
				}
			}
		});

		Intent it = new Intent(activity, CCDownloadService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives
		// asynchronously through conn.
		activity.bindService(it, conn, Context.BIND_AUTO_CREATE);
		return view;
	}

	protected void onCtxOptionSelected(final int menuItemId) {
		// The clone is taken on the UI thread, before mode.finish() clears the checks, so the
		// worker reads a stable selection.
		final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions().clone();
		final int len = checkedPositions.size();
		new Thread(new Runnable() {

			public void run() {
				activity.showWaiting(-1);
				if (len < 1) {
					activity.closeWaiting();
				} else {
					boolean update = false;
					for (int i = 0; i < len; i++) {
						if (checkedPositions.valueAt(i)) {
							int pos = checkedPositions.keyAt(i);

							final DownloadTask task = (DownloadTask) listView
									.getItemAtPosition(pos);

							switch (menuItemId) {
							case R.id.menu_download:
								// STATUS_PAUSE may be resumed, and STATUS_DOWNLOADING or STATUS_WAIT
								// may be paused. Type 1 goes through downloadManager by id, other
								// types through the binder by URL.
								if (task.status == DownloadManager.STATUS_PAUSE) {
									update = true;
									// Type 1 tasks are driven by id through the download manager.
									// All other types are driven by URL through the service
									// binder.
									if (task.type == 1) {
										activity.downloadManager
												.resumeDownloadTask(task.id);
									} else {
										downloadBinder.download(task.url);
									}
								}
								break;
							case R.id.menu_pause:
								if (task.status == DownloadManager.STATUS_DOWNLOADING
										|| task.status == DownloadManager.STATUS_WAIT) {
									update = true;
									if (task.type == 1) {
										activity.downloadManager
												.pauseDownloadTask(task.id);
									} else {
										downloadBinder.pause(task.url);
									}
								}
								break;
							case R.id.menu_del:
								update = true;
								// A delete goes to both channels whatever the type, so the task is
								// removed from the manager and from the service.
								activity.downloadManager
										.deleteDownloadTask(task.id);
								downloadBinder.delete(task.url);
								break;
							default:
								break;
							}

						}
					}
					// Only actions that passed their status checks set update. For example,
					// choosing pause on a task that is already paused changes nothing, and the
					// only work left is closing the indicator.
					if (update) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshData();
								activity.refreshSDCard();
							}
						});
					} else {
						activity.closeWaiting();
					}
				}
			}
		}).start();
	}

	protected void refreshData() {
		new AsyncTask<Context, Void, List<DownloadTask>>() {

			@Override
			protected List<DownloadTask> doInBackground(Context... params) {
				// 使用当前账户id作为用户id查询
				return activity.downloadManager == null ? null
						: activity.downloadManager.listAllTasksByStatus(
								AccountHolder.getAccountUserId(), null, -1);
			}

			@Override
			protected void onPostExecute(List<DownloadTask> result) {
				if (listView.getEmptyView() == null && view != null)
					listView.setEmptyView(view.findViewById(R.id.empty));
				tasks = result;
				adapter.tasks = result;
				// Unlike the downloaded tab, this load does not open the waiting indicator itself.
				// Callers show it beforehand, and this line closes it.
				activity.closeWaiting();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.execute(activity);
	}

	@Override
	public void refresh() {
		refreshData();
	}

}
