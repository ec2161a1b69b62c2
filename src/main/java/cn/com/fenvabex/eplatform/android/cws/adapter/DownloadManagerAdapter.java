/*
 * Binds a list of DownloadManager tasks to rows of R.layout.download_list_item, recycling row
 * views through a ViewHolder stored as the view tag. Each row splits the task title into a label
 * and a title, and shows a checkbox only while editable is true. A finished task shows its total
 * size; any other task shows a status icon, a progress bar and downloaded/total text. Callers
 * change tasks or editable directly and then refresh the list themselves.
 */
package cn.com.fenvabex.eplatform.android.cws.adapter;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.widget.CheckableLinearLayout;

import java.util.List;

public class DownloadManagerAdapter extends BaseAdapter {
	public List<DownloadManager.DownloadTask> tasks;
	public boolean editable = false;

	private Activity activity;

	public DownloadManagerAdapter(List<DownloadManager.DownloadTask> tasks, Activity activity) {
		this.tasks = tasks;
		this.activity = activity;
	}

	public void setDownLoadTasks(List<DownloadManager.DownloadTask> tasks){
		// The old list is cleared before the swap, so passing the list already held empties it;
		// observers are not notified here.
		if(this.tasks != null)
			this.tasks.clear();
		this.tasks = tasks;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return (tasks == null) ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is narrowed to int before it is widened back to long, so ids beyond the int range
		// wrap.
		return tasks.get(position).id.intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The cast below requires the layout's root to be a CheckableLinearLayout.
			convertView = activity.getLayoutInflater().inflate(R.layout.download_list_item, null);
			((CheckableLinearLayout) convertView).setCheckableResId(R.id.checkBox1);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text1);			
			holder.label=(TextView) convertView.findViewById(R.id.text3);
			holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.progressbar1);
			holder.size = (TextView) convertView.findViewById(R.id.text2);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageview1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DownloadManager.DownloadTask task = (DownloadManager.DownloadTask)getItem(position);
		String titleName=task.title;
		if(StringUtils.isEmpty(titleName)){
			holder.label.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
		}else{
			// Title format is label;title: "Unit 2;Loops" shows both, "Loops" shows only the
			// title, and ";Loops" hides the label. Because split drops trailing empty parts, "Unit
			// 2;" has one part and is shown as the title. Three or more parts, or ";" alone, hide
			// both.
			String[] sp=titleName.split(";");
			if(sp.length==2){
				if(StringUtils.isEmpty(sp[0]))
					holder.label.setVisibility(View.GONE);
				else{
					holder.label.setVisibility(View.VISIBLE);
					holder.label.setText(sp[0]);
				}
				if(StringUtils.isEmpty(sp[1]))
					holder.title.setVisibility(View.GONE);
				else{
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(sp[1]);
				}
			}else if(sp.length==1){
				holder.label.setVisibility(View.GONE);
				if(StringUtils.isEmpty(sp[0]))
					holder.title.setVisibility(View.GONE);
				else{
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(sp[0]);
				}
			}else{
				holder.label.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			}
		}

		if (editable) {
			holder.cb.setVisibility(View.VISIBLE);
		} else {
			holder.cb.setVisibility(View.GONE);
		}

		// A finished task shows only its total size with the leaf icon; the progress bar is
		// hidden.
		if (task.status == DownloadManager.STATUS_DOWNLOADED) {
			holder.pb.setVisibility(View.GONE);
			holder.size.setText(Formatter.formatFileSize(activity, task.totalBytes));

			holder.iv.setImageResource(R.drawable.ic_cw_leaf);
		} else {
			if (task.status == DownloadManager.STATUS_DOWNLOADING) {
				holder.iv.setImageResource(R.drawable.ic_menu_download);
			} else if (task.status == DownloadManager.STATUS_PAUSE) {
				holder.iv.setImageResource(R.drawable.ic_pause);
			} else if (task.status == DownloadManager.STATUS_WAIT) {
				holder.iv.setImageResource(R.drawable.ic_menu_download);
			}

			holder.pb.setVisibility(View.VISIBLE);
			// setMax only runs when the total has changed, so rebinding the same task leaves the
			// bar's maximum alone.
			if (holder.pb.getMax() != task.totalBytes) {
				holder.pb.setMax(task.totalBytes);
			}
			holder.pb.setProgress(task.downloadBytes);

			String totalSizeString = null;
			String downloadBytesSizeString = null;
			// For FLAG_MULTIPLE, the counts are shown as items with the "个" suffix, for example 5 of 20
			// gives "5个/20个". Otherwise both values are formatted as file sizes.
			if (task.flag == DownloadManager.FLAG_MULTIPLE) {
				totalSizeString = task.totalBytes + "个";
				downloadBytesSizeString = task.downloadBytes + "个/";
			} else {
				totalSizeString = Formatter.formatFileSize(activity, task.totalBytes);
				downloadBytesSizeString = Formatter.formatFileSize(activity, task.downloadBytes) + "/";
			}

			holder.size.setText(downloadBytesSizeString + totalSizeString);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	public class ViewHolder {
		public TextView label;
		public TextView title;
		public CheckBox cb;
		public ProgressBar pb;
		public TextView size;
		public ImageView iv;
	}
}
