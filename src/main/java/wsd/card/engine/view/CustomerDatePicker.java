/*
 * Shows a day column and optional hour and minute columns, each a VerticalTextSpinner whose labels
 * are made on demand by a generator as an offset from one shared start Calendar. The constructor
 * loads localized strings into static fields, reads the row and time attributes, inflates a layout
 * and then builds the generators. setDateAndTime and setDateAndTimeInMillis move the start and
 * record its hour and minute in the generators. getDateInMillis and DateStringGenerator both shift
 * mTimeStartColumn temporarily and always put it back, so the start stays fixed between calls.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import wsd.funny.card.R;

public class CustomerDatePicker extends FrameLayout implements VerticalTextSpinner.OnChangedListener {

	/**
	 * Milliseconds in 24 hours (86,400,000); a day-column index is multiplied by this and added to
	 * the start.
	 */
	public static final long DAY_GAP = 24*3600*1000L;
	/**
	 * Weekday names ordered Monday first: index 0 is Monday and index 6 is Sunday, matching the
	 * mapping in DateStringGenerator.
	 */
	private static final int[] weeklyRes = {
			R.string.week_index_1,
			R.string.week_index_2,
			R.string.week_index_3,
			R.string.week_index_4,
			R.string.week_index_5,
			R.string.week_index_6,
			R.string.week_index_7,
	};
	/**
	 * These are static, so every instance shares them and each constructor overwrites them; the
	 * generators read them when building labels.
	 */
	private static String dateTagMonth = null;
	private static String dateTagDay = null;
	private static String dateToday = null;
	private static String dateFormat = null;
	
	boolean mShowDate;
	boolean mShowTime;
    int mRowCount;
    
    VerticalTextSpinner mDatePicker;
    VerticalTextSpinner mHourPicker;
    VerticalTextSpinner mMinPicker;
	
    /**
     * Every column index is an offset from this instant; it starts at construction time.
     */
    private Calendar mTimeStartColumn = Calendar.getInstance();
    DateStringGenerator mDSG = null;
    HoureStringGenerator mHSG = null;
    MinStringGenerator mMSG = null;
    
    private String[] weeklyShow = null;
    
    public CustomerDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }
    
    public CustomerDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	Log.i("XXX", "CustomerDatePicker ");

    	Resources res = context.getResources();
    	weeklyShow = new String[7];
    	for (int i = 0; i < 7; i++) {
    		weeklyShow[i] = res.getString(weeklyRes[i]);
    	}
    	
    	dateTagMonth = res.getString(R.string.date_picker_tag_month);
    	dateTagDay = res.getString(R.string.date_picker_tag_day);
    	dateToday = res.getString(R.string.date_picker_tag_today);
    	dateFormat = res.getString(R.string.date_picker_date_format);
    	Log.i("XXX", "dateFormat:" + dateFormat);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomerDatePicker);
        mShowTime = typedArray.getBoolean(R.styleable.CustomerDatePicker_dpShowTime, true);
        // Defaults to 5 rows; any value below 5 inflates the small layout instead.
        mRowCount = typedArray.getInt(R.styleable.CustomerDatePicker_dpVisibleRows, 5);
        typedArray.recycle();
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mRowCount < 5) {
        	inflater.inflate(R.layout.customer_date_picker_small, this, true);
        } else {
        	inflater.inflate(R.layout.customer_date_picker, this, true);
        }
        
        findViewById(R.id.date_spinner);
        mDatePicker = (VerticalTextSpinner) findViewById(R.id.date_spinner);
        
        mHourPicker = (VerticalTextSpinner) findViewById(R.id.hour_spinner);
        mMinPicker = (VerticalTextSpinner) findViewById(R.id.min_spinner);
        
        // The generators must be created after dateFormat is loaded above, because
        // DateStringGenerator builds its formatter from it when constructed.
        mDSG = new DateStringGenerator();
        mHSG = new HoureStringGenerator();
        mMSG = new MinStringGenerator();
        
        // Both calls need the spinners found above; passing mTimeStartColumn to itself keeps the
        // construction time as the start.
        setTimeShow(mShowTime);
        setDateAndTime(mTimeStartColumn);
    }

    public CustomerDatePicker(Context context) {
        this(context, null);
    }
    
	public void setDateAndTime(Calendar tRightNow) {
		// Only the milliseconds are copied, so later changes to the caller's Calendar do not move
		// the picker.
		mTimeStartColumn.setTimeInMillis(tRightNow.getTimeInMillis());
		
		mDatePicker.setTextGenerator(mDSG);
        
		// Recording the start hour makes index 0 of the hour column show that hour.
		mHSG.mHourStart = mTimeStartColumn.get(Calendar.HOUR_OF_DAY);
        mHourPicker.setTextGenerator(mHSG);
        
        mMSG.mMinStart = mTimeStartColumn.get(Calendar.MINUTE);
        mMinPicker.setTextGenerator(mMSG);
	}
	
	public void setTimeShow(boolean tShow) {
		mShowTime = tShow;
		if (mShowTime) {
        	mHourPicker.setVisibility(View.VISIBLE);
        	mMinPicker.setVisibility(View.VISIBLE);
        } else {
        	mHourPicker.setVisibility(View.GONE);
        	mMinPicker.setVisibility(View.GONE);
        }
        requestLayout();
	}
	
	public void hideDay(boolean hide) {
		if(hide) {
			mDatePicker.setVisibility(View.GONE);	
		} else {
			mDatePicker.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the same flag and hour and minute visibility as setTimeShow, but does not call
	 * requestLayout.
	 */
	public void setDateShow(boolean tShow) {
		mShowTime = tShow;
		if (mShowTime) {
        	mHourPicker.setVisibility(View.VISIBLE);
        	mMinPicker.setVisibility(View.VISIBLE);
        } else {
        	mHourPicker.setVisibility(View.GONE);
        	mMinPicker.setVisibility(View.GONE);
        }
	}
	
	public long getDateInMillis() {
		// Saved so the start can be restored before returning.
		long tStore = mTimeStartColumn.getTimeInMillis();
		
		int indexTemp = 0;
		
		//1.日期
		Log.i("XXX", "mDatePicker.getCurrIndex():" + mDatePicker.getCurrIndex());
		// Example: day index 2 moves the start forward by 2 × 86,400,000 ms before the hour and
		// minute are set on that day.
		mTimeStartColumn.setTimeInMillis(mDatePicker.getCurrIndex()*DAY_GAP + tStore);
		//2.小时
		indexTemp = mHourPicker.getCurrIndex();
		// Wraps a negative index into range, e.g. -3 becomes 21; with a start hour of 9, (9 + 21)
		// % 24 gives 6, three hours before the start.
		if(indexTemp < 0) {
			indexTemp = (indexTemp%24) + 24;
		}
		// The hour only wraps within the day chosen by the date column; scrolling past 23 does not
		// change the date.
		mTimeStartColumn.set(Calendar.HOUR_OF_DAY, Math.abs((mHSG.mHourStart + indexTemp))%24);
		//3.分钟
		indexTemp = mMinPicker.getCurrIndex();
		if(indexTemp < 0) {
			indexTemp = (indexTemp%60) + 60;
		}
		mTimeStartColumn.set(Calendar.MINUTE, Math.abs((mMSG.mMinStart + indexTemp))%60);
		
		long tRes = mTimeStartColumn.getTimeInMillis();
		// Restoring the start keeps later labels and later calls measured from the same instant.
		mTimeStartColumn.setTimeInMillis(tStore);
		return tRes;
	}
	
	/**
	 * Spinner moves are not tracked; the values are read only when getDateInMillis is called.
	 */
	@Override
	public void onChanged(VerticalTextSpinner spinner, int oldPos, int newPos) {

	}
	
	public void setDateAndTimeInMillis(long newTime) {
		mTimeStartColumn.setTimeInMillis(newTime);
		
		mDatePicker.setTextGenerator(mDSG);
		
		mHSG.mHourStart = mTimeStartColumn.get(Calendar.HOUR_OF_DAY);
        mHourPicker.setTextGenerator(mHSG);
        
        mMSG.mMinStart = mTimeStartColumn.get(Calendar.MINUTE);
        mMinPicker.setTextGenerator(mMSG);
	}
	
    /**
     * Index 0 shows the today label; any other index shows the start shifted by that many days,
     * formatted with dateFormat and followed by the weekday name.
     */
    class DateStringGenerator implements VerticalTextSpinner.TextGenerator {
    	private SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    	@Override
		public String getStringByIndex(int index) {
    		String s;
    		if(index == 0) {
    			s = dateToday;
    		} else {
    			// The shared calendar is shifted and shifted back below; leaving it shifted would
    			// move every later label and the result of getDateInMillis.
    			mTimeStartColumn.setTimeInMillis(mTimeStartColumn.getTimeInMillis() + (index *DAY_GAP));
    			String strRes = sdf.format(mTimeStartColumn.getTime());
    			int dayOfWeek = mTimeStartColumn.get(Calendar.DAY_OF_WEEK);
    			// Calendar numbers Sunday as 1 through Saturday as 7; subtracting 2 maps Monday to
    			// 0 and Saturday to 5, and Sunday goes to 6.
    			if(dayOfWeek == Calendar.SUNDAY) {
    				dayOfWeek = 6;
    			} else {
    				dayOfWeek -= 2;
    			}
    			s = strRes + weeklyShow[dayOfWeek];
    			mTimeStartColumn.setTimeInMillis(mTimeStartColumn.getTimeInMillis() - (index *DAY_GAP));
    		}
    		
			return s;
		}

		@Override
		public int getStringCount() {
			return -1;
		}
	 } 
    
    class HoureStringGenerator implements VerticalTextSpinner.TextGenerator {
        /**
         * The default is overwritten by setDateAndTime during construction.
         */
        public int mHourStart = 9;
        public String[] hourArray = new String[24];
        
        public HoureStringGenerator() {
        	for(int i=0; i < 24; i++) {
        		if(i < 10) {
        			hourArray[i] = "0" + i;
        		} else {
        			hourArray[i] = i + "";
        		}
        	}
        }
        
    	@Override
		public String getStringByIndex(int index) {
    		// Uses the same wrapping as getDateInMillis so labels match the stored value; e.g.
    		// start 22 and index 5 gives 27 % 24 = 3, shown as "03".
    		if(index < 0) {
    			index = (index%24) + 24;
    		}
    		
			return hourArray[Math.abs((mHourStart+index))%24];
		}

		@Override
		public int getStringCount() {
			return 24;
		}
    } 
    
    class MinStringGenerator implements VerticalTextSpinner.TextGenerator {
        public int mMinStart = 20;
        /**
         * Labels "00" to "59"; e.g. start 50 and index 15 gives 65 % 60 = 5, shown as "05".
         */
        public String[] minArray = new String[60];
        public MinStringGenerator() {
        	for(int i=0; i < 60; i++) {
        		if(i < 10) {
        			minArray[i] = "0" + i;
        		} else {
        			minArray[i] = i + "";
        		}
        	}
        }
        
    	@Override
		public String getStringByIndex(int index) {
    		if(index < 0) {
    			index = (index%60) + 60;
    		}
			return minArray[Math.abs((mMinStart+index))%60];
		}

		@Override
		public int getStringCount() {
			return 60;
		}
    } 
}
