/*
 * Merges watched time spans, stored as strings like "10-40/60-90/", into a sorted list of disjoint
 * intervals and sums their lengths. The getTimeSpan overloads parse spans into Interval objects,
 * call calc to union them, and write the result back with a "/" after each span. calc builds the
 * union in the static value list, locating each span's ends with getPosition and collapsing
 * covered neighbours with refresh. value must be empty when calc starts, so both getTimeSpan
 * overloads clear it after reading the result.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import cn.com.fenvabex.eplatform.android.cws.model.Interval;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生观看视频时间计算
 *
 */
public class CaclLearnTime {

	private static List<Interval> value = new ArrayList<Interval>();

	/**
	 * Adds the absolute difference of each "start-end" piece without merging overlaps, so
	 * "10-40/60-50/" gives 30+10=40. Pieces without a "-" are skipped.
	 */
	public static int getVideoPlayTime(String timeSpan) {
		String[] pieces = timeSpan.split("/");

		int dur = 0;

		for (int i = 0; i < pieces.length; i++) {
			String[] s = pieces[i].split("-");
			if (s != null && s.length > 1) {
				dur += Math.abs(Integer.valueOf(s[1]) - Integer.valueOf(s[0]));
			}
		}
		return dur;
	}

	/**
	 * Spans from fromString are reordered so the smaller number comes first. Start/stop pairs are
	 * added as given, so a pair with its stop before its start is dropped by check. stopPoints
	 * must hold at least as many entries as startPoints. Returns "" when no interval remains.
	 */
	public static String getTimeSpan(String fromString, ArrayList<Integer> startPoints, ArrayList<Integer> stopPoints) {
		ArrayList<Interval> list = new ArrayList<Interval>();
		if (!StringUtils.isEmpty(fromString) && !"null".equals(fromString)) {
			String[] timesArray = fromString.split("/");

			for (int i = 0; i < timesArray.length; i++) {
				String[] strings = timesArray[i].split("-");
				if (Integer.valueOf(strings[0]) > Integer.valueOf(strings[1])) {
					list.add(new Interval(Integer.valueOf(strings[1]), Integer.valueOf(strings[0])));
				} else {
					list.add(new Interval(Integer.valueOf(strings[0]), Integer.valueOf(strings[1])));
				}
			}
		}

		if (startPoints != null && startPoints.size() > 0) {
			for (int i = 0; i < startPoints.size(); i++) {
				list.add(new Interval(startPoints.get(i), stopPoints.get(i)));
			}
		}

		List<Interval> calcList = calc(list);

		String result = "";
		if (calcList != null) {
			for (int i = 0; i < calcList.size(); i++) {
				Interval it = calcList.get(i);
				result += it.getLeft() + "-" + it.getRight() + "/";
			}
		}
		value.clear();
		return result;
	}

	/**
	 * Neither string is reordered, so a reversed span such as "40-10" is dropped by check. Returns
	 * null when both strings yield no spans, and "" when every span is reversed.
	 */
	public static String getTimeSpan(String fromString, String toString) {
		ArrayList<Interval> list = new ArrayList<Interval>();
		if (!StringUtils.isEmpty(fromString) && !"null".equals(fromString)) {
			String[] fromSplit = fromString.split("/");

			for (int i = 0; i < fromSplit.length; i++) {
				String[] s = fromSplit[i].split("-");
				if (s != null && s.length > 0) {
					list.add(new Interval(Integer.valueOf(s[0]), Integer.valueOf(s[1])));
				}
			}
		}

		if (!StringUtils.isEmpty(toString) && !"null".equals(toString)) {
			String[] toSplit = toString.split("/");

			for (int i = 0; i < toSplit.length; i++) {
				String[] s = toSplit[i].split("-");
				if (s != null && s.length > 0) {
					list.add(new Interval(Integer.valueOf(s[0]), Integer.valueOf(s[1])));
				}
			}
		}
		if (list.size() == 0)
			return null;
		List<Interval> calcList = calc(list);

		String result = "";
		if (calcList != null) {
			for (int i = 0; i < calcList.size(); i++) {
				Interval it = calcList.get(i);
				result += it.getLeft() + "-" + it.getRight() + "/";
			}
		}
		value.clear();
		return result;
	}

	/**
	 * Seeds value with the first interval only when value is empty, then fits each further
	 * interval in. An interval whose left end falls inside an existing one extends that interval;
	 * otherwise it is inserted at its sorted position and refresh absorbs what it covers. Returns
	 * value itself, not a copy.
	 */
	public static List<Interval> calc(ArrayList<Interval> param) {
		Interval[] interval = check(param);
		if (interval == null || interval.length == 0)
			return null;
		if (value.size() == 0 && interval.length >= 1) {
			value.add(interval[0]);
		}
		for (int i = 1; i < interval.length; i++) {
			int[] left_position = getPosition(value, 0, interval[i].getLeft());
			if (left_position[0] == 1) {
				int[] right_position = getPosition(value, left_position[1], interval[i].getRight());
				if (right_position[0] == 1) {
					// Both ends fall inside different intervals. For example, value [0-10, 20-30,
					// 40-50] with 5-25 makes 0-10 take 30 as its right end and drops 20-30, giving
					// [0-30, 40-50].
					if (left_position[1] != right_position[1]) {

						value.get(left_position[1]).setRight(value.get(right_position[1]).getRight());
						for (int j = left_position[1] + 1; j <= right_position[1]; j++) {
							value.remove(left_position[1] + 1);
						}
					}
				} else {
					// The right end lands in a gap. For example, 5-35 on [0-10, 20-30, 40-50] gets
					// right position 2, so 0-10 becomes 0-35, and 20-30, lying wholly between, is
					// removed.
					value.get(left_position[1]).setRight(interval[i].getRight());
					for (int j = left_position[1] + 1; j < right_position[1]; j++) {
						value.remove(left_position[1] + 1);
					}
				}
			} else {
				value.add(left_position[1], interval[i]);
				refresh(left_position[1]);
			}
		}
		return value;
	}

	/**
	 * Called after an insertion at index. If the new right end falls inside a later interval, that
	 * interval's right end is taken and everything up to it is removed; otherwise the intervals
	 * before the right end's insertion point are removed as fully covered.
	 */
	public static void refresh(int index) {
		Interval temp = value.get(index);
		int[] index_right_position = getPosition(value, index + 1, temp.getRight());
		if (index_right_position[0] == 1) {
			Interval include_right = value.get(index_right_position[1]);
			temp.setRight(include_right.getRight());

			for (int i = index + 1; i <= index_right_position[1]; i++) {
				value.remove(index + 1);
			}
		} else if (index_right_position[0] == 0) {
			for (int i = index + 1; i < index_right_position[1]; i++) {
				value.remove(index + 1);
			}
		}
	}

	/**
	 * Requires value to be sorted and disjoint. Returns {1, i} when interval i, searched from
	 * index from onward, contains point. Otherwise returns {0, i}, where i is the index at which
	 * point would be inserted, or value.size() when point lies past the end.
	 */
	public static int[] getPosition(List<Interval> value, int from, int point) {

		if (from >= value.size()) {
			return new int[] { 0, value.size() };
		}
		if (point < value.get(from).getLeft()) {
			return new int[] { 0, from };
		}

		for (int i = from; i < value.size() - 1; i++) {
			Interval tmp = value.get(i);
			if (tmp.isContain(point)) {
				return new int[] { 1, i };
			}
			Interval tmp_later = value.get(i + 1);
			if (point > tmp.getRight() && point < tmp_later.getLeft()) {
				return new int[] { 0, i + 1 };
			}
		}
		Interval last = value.get(value.size() - 1);
		if (last.isContain(point)) {
			return new int[] { 1, value.size() - 1 };
		}

		return new int[] { 0, value.size() };
	}

	/**
	 * Works on copies made with Interval's copy constructor, so the setRight calls in calc change
	 * no caller object. Drops intervals whose right end is below their left end.
	 */
	public static Interval[] check(ArrayList<Interval> temp) {
		Interval[] interval = new Interval[temp.size()];
		for (int i = 0; i < interval.length; i++) {
			interval[i] = new Interval(temp.get(i));
		}
		int length = interval.length;
		for (int i = 0; i < interval.length; i++) {
			if (interval[i].getRight() < interval[i].getLeft()) {
				interval[i] = null;
				length--;
			}
		}

		Interval[] result = new Interval[length];
		int index = 0;
		for (int i = 0; i < interval.length; i++) {
			if (interval[i] != null) {
				result[index] = interval[i];
				index++;
			}
		}
		return result;
	}

	/**
	 * Instance accessor for the shared static list, which is empty again after each getTimeSpan
	 * call returns.
	 */
	public List<Interval> getValue() {
		return value;
	}

}
