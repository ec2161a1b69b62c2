/*
 * Trims a page cache held in a SparseArray by dropping every entry whose key is at or above a
 * given position.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import android.util.SparseArray;

import cn.com.fenvabex.jee.android.crud.CrudListResult;

public class RemoveRedundantDataUtils {
	/**
	 * 方法用途和描述: 删除多余的缓存数据
	 * @param sparseArray
	 * @param position
	 */
	public static void RemoveRedundantData(SparseArray<CrudListResult> sparseArray, int position) {
		if(sparseArray == null){
			return;
		}
		
		int size = sparseArray.size();
		// Walks backwards so that removals never shift indices still to be visited; keys 1, 3, 5
		// with position 3 leave only 1.
		for(int i=size-1;i>=0;i--){
			int key = sparseArray.keyAt(i);
			if(key >= position){
				sparseArray.remove(key);
			}
		}
	}
}
