/*
 * Orders by the time of the wrapped Date.
 */
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the SDK's date value, ordered by time so that a query can compare it.
 */
public class BmobDate implements Serializable, Comparable<BmobDate> {

	private static final long serialVersionUID = 1L;

	private final Date date;

	public BmobDate(Date date) {
		this.date = date;
	}

	@Override
	public int compareTo(BmobDate other) {
		return date.compareTo(other.date);
	}

}
