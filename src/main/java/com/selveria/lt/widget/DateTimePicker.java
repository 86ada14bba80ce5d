package com.selveria.lt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.selveria.lt.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker above a time picker, read and written as one java.util.Date.
 */
public class DateTimePicker extends LinearLayout {

	private DatePicker m_datePicker;
	private TimePicker m_timePicker;
	/** Holds the seconds of the date passed to initDate, which neither picker shows. */
	private Calendar m_calendar = Calendar.getInstance();

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_datetimepicker, this, true);
		m_datePicker = (DatePicker) findViewById(R.id.DatePicker);
		m_timePicker = (TimePicker) findViewById(R.id.TimePicker);
		// Both pickers start at the current time.
		initDate(m_calendar.getTime());
	}

	@SuppressWarnings("deprecation")
	public void initDate(Date date) {
		m_calendar.setTime(date);
		// Milliseconds are dropped, so getDate returns whole seconds.
		m_calendar.set(Calendar.MILLISECOND, 0);
		// DatePicker months are 0-based like Calendar.MONTH, so they pass through unchanged.
		m_datePicker.updateDate(m_calendar.get(Calendar.YEAR),
				m_calendar.get(Calendar.MONTH),
				m_calendar.get(Calendar.DAY_OF_MONTH));
		m_timePicker.setCurrentHour(m_calendar.get(Calendar.HOUR_OF_DAY));
		m_timePicker.setCurrentMinute(m_calendar.get(Calendar.MINUTE));
	}

	/**
	 * Callers clear focus first, so a value still being typed in a picker is committed.
	 */
	@SuppressWarnings("deprecation")
	public Date getDate() {
		// The clone keeps m_calendar's seconds and time zone and leaves it unchanged. set() does
		// not touch SECOND, so 10:05:42 re-picked as 11:30 gives 11:30:42.
		Calendar c = (Calendar) m_calendar.clone();
		c.set(m_datePicker.getYear(), m_datePicker.getMonth(), m_datePicker.getDayOfMonth(),
				m_timePicker.getCurrentHour(), m_timePicker.getCurrentMinute());
		return c.getTime();
	}

	public void setIs24HourView(boolean is24HourView) {
		m_timePicker.setIs24HourView(is24HourView);
	}
}
