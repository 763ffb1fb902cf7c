/*
 * Shows popup pickers anchored to a view so the user can choose a date, a date and hour, or an
 * hour alone, and writes the choice into a TextView. Each show method inflates a layout, seeds the
 * shared selection fields from the Calendar, attaches listeners that overwrite those fields as
 * wheels turn, and installs an OK handler that checks the choice against the present before
 * setting text and dismissing. Selection fields, pickers, tv_ok and pw are shared by every show
 * method, so a later call rebinds them, and an earlier popup's handlers would then read and
 * dismiss the newer ones. The calendar is created once, and the timestamp-based methods move it to
 * the tag's time, so later calls start from that moved time.
 */
package com.jalrarex.common.date;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月日/月日时/小时/年月日时 选择弹窗
 */
public class DateTimeUtils {

    // parament 参数
    private Calendar calendar;
    /**
     * Used to inflate each popup layout and to show the rejection toasts.
     */
    private Context context;
    /**
     * Refers to the popup shown most recently; OK and backdrop handlers dismiss whatever it refers
     * to at click time.
     */
    private PopupWindow pw;
    private View v;
    /**
     * Epoch seconds: read from the anchor TextView's tag (times 1000 for Date's milliseconds) and,
     * in showYearMoonHour, replaced by the accepted choice.
     */
    private long m_timestamp = 0;

    // view 控件
    private YearPicker yp_year; // 只包含年的滑轮
    /**
     * The year, month and day wheels are used only by yearMoonDay, while dp_test and tp_test serve
     * the date-and-hour popups.
     */
    private MonthPicker mp_month; // 只包含月的滑轮
    private WheelView dp_day; // 只包含日的滑轮
    private DatePicker dp_test;// 包括年月日星期的控件
    private TimePicker tp_test;// 包括小时的控件
    private TextView tv_ok;

    // assistant 助理
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * The select values feed getDay and the future-date check; they are 1-based, matching getDay's
     * month switch.
     */
    private int selectYear;
    private int selectMonth;
    private int selectDay;
    private int currentHour;
    private int currentMinute;// 当前分钟
    private int selectHour;
    private int selectMinute;

    /**
     * selectDate plus selectTime is the text written by showMoonHour; showHour writes selectTime
     * alone.
     */
    private String selectDate;
    private String selectTime;
    /**
     * Zero-padded pieces later joined into a yyyyMMddHH key, e.g. 2015, 9, 13, 8 gives
     * "2015091308".
     */
    private String textYear;
    private String textMonth;
    private String textDay;
    private String textDayOfW;
    private String textHour;
    /**
     * The Calendar is captured once here, so "now" for every popup is the construction time unless
     * a method moves it.
     */
    public DateTimeUtils(Context context, View v) {
        this.context = context;
        this.v = v;
        calendar = Calendar.getInstance();
    }



    // 年月日
    public void yearMoonDay(int w, int h, int buttomHeight, final TextView v, final int tag) {
        View contentView;
        // A tag of 0 picks one layout and any other value the order layout; both must supply the
        // year_test, month_test, day_test, tv_ok and rl_layout ids looked up below.
        if (tag == 0) {
            contentView = View.inflate(context, R.layout.year_moon_day, null);
        } else {
            contentView = View.inflate(context, R.layout.order_year_moon_day,
                    null);
        }

        int month = calendar.get(Calendar.MONTH);
        month = month == 0 ? month + 1 : month;
        currentYear = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so one is added to compare against the 1-based selectMonth.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectYear = currentYear;
        // The month and day start at 1 rather than today, so the first day wheel is built for
        // January of the current year.
        selectMonth = 1;
        selectDay = 1;
        yp_year = (YearPicker) contentView.findViewById(R.id.year_test);
        mp_month = (MonthPicker) contentView.findViewById(R.id.month_test);
        dp_day = (WheelView) contentView.findViewById(R.id.day_test);
        tv_ok = (TextView) contentView.findViewById(R.id.tv_ok);

        yp_year.setOnChangeListener(year_onchanghelistener);
        mp_month.setOnChangeListener(month_onchanghelistener);
        // Must run after selectYear, selectMonth and dp_day are set, because getDay reads them to
        // size the wheel.
        initDay();

        dp_day.setVisibleItems(7);
        LinearLayout.LayoutParams newDays_param = new LinearLayout.LayoutParams(200,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dp_day.setLayoutParams(newDays_param);
        dp_day.setCyclic(true);

        // The popup is focusable and sized to the area below the offset; with h 1920 and
        // buttomHeight 120 it is 1800 high, placed 120 down from the window's top-left.
        pw = new PopupWindow(contentView, w, h - buttomHeight, true);
        pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, buttomHeight);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The day is read from the wheel at click time; item index 0 is day 1 because the
                // adapter starts at 1.
                selectDay = dp_day.getCurrentItem() + 1;

                // Compares year, then month, then day; with today 2015-9-13, choosing 2015-9-14
                // hits the third branch, shows the toast and keeps the popup open.
                if (selectYear > currentYear) {
                    AppUtil.makeText(context, "不能选择大于今天的时间\n        请重新选择");
                } else if (selectYear == currentYear && selectMonth > currentMonth) {
                    AppUtil.makeText(context, "不能选择大于今天的时间\n        请重新选择");
                } else if (selectYear == currentYear && selectMonth == currentMonth && selectDay > currentDay) {
                    AppUtil.makeText(context, "不能选择大于今天的时间\n        请重新选择");
                } else {
                    // Both branches write the same unpadded text, e.g. "2015-9-3".
                    if (tag == 0) {
                        v.setText(Integer.toString(selectYear) + "-"
                                + selectMonth + "-" + selectDay);
                    } else {
                        v.setText(Integer.toString(selectYear) + "-"
                                + selectMonth + "-" + selectDay);
                    }
                    pw.dismiss();
                }
            }
        });

        // Tapping the backdrop closes the popup without writing anything.
        contentView.findViewById(R.id.rl_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                    }
                });
    }

    // 月日时
    public void showMoonHour(int w, int h, int buttomHeight, final TextView v) {
        View contentView = View.inflate(context,
                R.layout.dialog_select_time, null);

        // 初始化数据
        int month = calendar.get(Calendar.MONTH) + 1;
        // 每次重设置显示的初始时间
        selectDate = calendar.get(Calendar.YEAR) + "-" + month + "-"
                + calendar.get(Calendar.DAY_OF_MONTH)// 年月日
                + DatePicker.getDayOfWeekCN(calendar
                .get(Calendar.DAY_OF_WEEK));// 周几
        // The chained assignment makes the selected and current day both today's day of month.
        selectDay = currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 初始化小时的数据
        selectHour = currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectTime = currentHour + "时";

        // 初始化控件
        dp_test = (DatePicker) contentView.findViewById(R.id.dp_test);
        tp_test = (TimePicker) contentView.findViewById(R.id.tp_test);
        tv_ok = (TextView) contentView.findViewById(R.id.tv_ok);

        dp_test.setOnChangeListener(dp_onchanghelistener);
        tp_test.setOnChangeListener(tp_onchanghelistener);

        pw = new PopupWindow(contentView, w, h - buttomHeight, true);
        pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, buttomHeight);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 筛选掉不合法区域（小于当前时间）
                if (selectDay == currentDay) {
                    if (selectHour < currentHour) {
                        Toast.makeText(context, "不能选择过去的时间\n        请重新选择",
                                Toast.LENGTH_SHORT).show();
                    } else if (selectHour == currentHour && selectMinute < currentMinute) {
                        Toast.makeText(context, "不能选择过去的时间\n        请重新选择",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Before any wheel moves, selectDate uses dashes; after a date change the
                        // listener rebuilds it, giving e.g. "2015年9月13日星期日8时".
                        v.setText(selectDate + selectTime);
                        pw.dismiss();
                    }
                } else {
                    v.setText(selectDate + selectTime);
                    pw.dismiss();
                }
            }
        });

        contentView.findViewById(R.id.rl_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                    }
                });
    }

    // 年月日时
    public void showYearMoonHour(int w, int h, int bottomHeight, final TextView v) {
        View contentView = View.inflate(context,
                R.layout.dialog_select_time, null);
        // The tag is expected to hold epoch seconds, e.g. "1442102400" becomes 1442102400000 ms
        // for Date.
        String str = v.getTag().toString();
        if(str!=null && !str.equals("")) {
            m_timestamp = Long.parseLong(str);
            Date curDate = new Date(m_timestamp * 1000);
            // This moves the shared calendar, so showMoonHour and showHour called later on this
            // instance start from this time too.
            calendar.setTime(curDate);
        }

        int month = calendar.get(Calendar.MONTH) + 1;

        // 每次重设置显示的初始时间
        textDayOfW = DatePicker.getDayOfWeekCN(calendar.get(Calendar.DAY_OF_WEEK));
        selectDate = calendar.get(Calendar.YEAR) + "-" + month + "-"
                + calendar.get(Calendar.DAY_OF_MONTH)// 年月日
                + textDayOfW;// 周几
        selectDay = currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 初始化小时的数据
        selectHour = currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectTime = currentHour + "时";

        // 初始化控件
        dp_test = (DatePicker) contentView.findViewById(R.id.dp_test);
        tp_test = (TimePicker) contentView.findViewById(R.id.tp_test);
        // reset pushes the calendar into both pickers so the wheels start at the same time as the
        // seeded fields.
        dp_test.reset(context, calendar);
        tp_test.reset(context, calendar);

        tv_ok = (TextView) contentView.findViewById(R.id.tv_ok);

        dp_test.setOnChangeListener(dp_onchanghelistener);
        tp_test.setOnChangeListener(tp_onchanghelistener);

        pw = new PopupWindow(contentView, w, h - bottomHeight, true);
        pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, bottomHeight);

        // Seeding the text fields here lets OK work even if no wheel is turned; the picker
        // listeners overwrite them on each change.
        textYear = String.format("%04d", calendar.get(Calendar.YEAR));
        textMonth = String.format("%02d", month);
        textDay = String.format("%02d", selectDay);
        textHour = String.format("%02d", selectHour);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key carries no minutes, so it denotes the start of the chosen hour, and it
                // is compared against the present in seconds.
                String dateKey = textYear + textMonth + textDay + textHour;
                long curTimestamp = System.currentTimeMillis() / 1000;
                m_timestamp = DateUtil.getStringToDate(dateKey, "yyyyMMddHH");

                if(m_timestamp < curTimestamp) {
                    Toast.makeText(context, "不能选择过去的时间\n        请重新选择",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String time = DateUtil.getDateToStringWithFormat(m_timestamp, "yyyy-MM-dd HH:mm");
                    v.setText(time);
                    // The tag keeps the accepted timestamp; the next call reads it back through
                    // toString and parseLong, so reopening starts from that choice.
                    v.setTag(m_timestamp);
                    pw.dismiss();
                }
            }
        });

        contentView.findViewById(R.id.rl_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                    }
                });
    }

    // 修改年月日时
    public void modifyMoonHour(int w, int h, int bottomHeight, final TextView v, final timeCallBack callBack) {
        View contentView = View.inflate(context,
                R.layout.dialog_select_time, null);
        // String.valueOf turns a null tag into "null", which fails parseLong; the catch then
        // leaves the calendar unchanged.
        String str = String.valueOf(v.getTag());
        try {
            if (str != null && !str.equals("")) {
                m_timestamp = Long.parseLong(str);
                Date curDate = new Date(m_timestamp * 1000);
                calendar.setTime(curDate);
            }
        } catch (Exception e) {
        }

        int month = calendar.get(Calendar.MONTH) + 1;

        // 每次重设置显示的初始时间
        textDayOfW = DatePicker.getDayOfWeekCN(calendar.get(Calendar.DAY_OF_WEEK));
        selectDate = calendar.get(Calendar.YEAR) + "-" + month + "-"
                + calendar.get(Calendar.DAY_OF_MONTH)// 年月日
                + textDayOfW;// 周几
        selectDay = currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 初始化小时的数据
        selectHour = currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectTime = currentHour + "时";

        // 初始化控件
        dp_test = (DatePicker) contentView.findViewById(R.id.dp_test);
        tp_test = (TimePicker) contentView.findViewById(R.id.tp_test);
        dp_test.reset(context, calendar);
        tp_test.reset(context, calendar);

        tv_ok = (TextView) contentView.findViewById(R.id.tv_ok);

        dp_test.setOnChangeListener(dp_onchanghelistener);
        tp_test.setOnChangeListener(tp_onchanghelistener);

        pw = new PopupWindow(contentView, w, h - bottomHeight, true);
        pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, bottomHeight);

        textYear = String.format("%04d", calendar.get(Calendar.YEAR));
        textMonth = String.format("%02d", month);
        textDay = String.format("%02d", selectDay);
        textHour = String.format("%02d", selectHour);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dateKey = textYear + textMonth + textDay + textHour;
                long curTimestamp = System.currentTimeMillis() / 1000;
                // Unlike showYearMoonHour, the choice stays local and m_timestamp keeps the value
                // read from the tag.
                long timeStamp = DateUtil.getStringToDate(dateKey, "yyyyMMddHH");
                if (timeStamp < curTimestamp) {
                    Toast.makeText(context, "不能选择过去的时间\n        请重新选择",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String time = DateUtil.getDateToStringWithFormat(timeStamp, "yyyy-MM-dd HH:mm");
                    v.setTag(timeStamp);
                    v.setText(time);

                    pw.dismiss();
                    // The callback is optional and runs after dismissal with the accepted time in
                    // seconds.
                    if (callBack != null){
                        callBack.onCallBack(timeStamp);
                    }
                }
            }
        });

        contentView.findViewById(R.id.rl_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                    }
                });
    }


    // 小时
    public void showHour(int w, int h, int buttomHeight, final TextView v) {
        View timeView = View.inflate(context, R.layout.pup_time_item, null);

        // Only the hour is seeded; it is shown without the "时" suffix and no validation happens on
        // OK.
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectTime = currentHour + "";
        tp_test = (TimePicker) timeView.findViewById(R.id.puptp_test);
        tv_ok = (TextView) timeView.findViewById(R.id.tv_ok);
        tp_test.setOnChangeListener(tp_onchanghelistener);

        pw = new PopupWindow(timeView, w, h - buttomHeight, true);
        pw.showAtLocation(v, Gravity.NO_GRAVITY, 0, buttomHeight);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.setText(selectTime);
                pw.dismiss();
            }
        });

        timeView.findViewById(R.id.rl_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                    }
                });
    }

    /**
     * 初始化日期的wheel*
     **/
    private void initDay() {
        // Rebuilt whenever year or month changes; days run from 1 to getDay() and are shown two
        // digits wide.
        dp_day.setAdapter(new NumericWheelAdapter(1, getDay(), "%02d"));
    }

    /**
     * 计算月份天数*
     **/
    private int getDay() {
        // Any year divisible by 4 is counted as leap, so 2016 gives February 29 days and 2015
        // gives 28.
        boolean leapYear = false;
        int maxDay = 31;
        switch (selectYear % 4) {
            case 0:
                leapYear = true;
                break;
        }
        switch (selectMonth) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                maxDay = 31;
                break;
            case 2:
                if (leapYear)
                    maxDay = 29;
                else
                    maxDay = 28;
                break;

            // Covers 4, 6, 9 and 11, and also any value outside 1 to 12.
            default:
                maxDay = 30;
                break;
        }

        return maxDay;
    }

    YearPicker.OnChangeListener year_onchanghelistener = new YearPicker.OnChangeListener() {

        @Override
        public void onChange(int year) {
            // February's length depends on the year, so the day wheel is rebuilt as well.
            selectYear = year;
            // February's length depends on the year, so the day wheel is rebuilt as well.
            initDay();
        }
    };

    MonthPicker.OnChangeListener month_onchanghelistener = new MonthPicker.OnChangeListener() {

        @Override
        public void onChange(int month) {
            selectMonth = month;
            // Rebuilding sizes the wheel for the new month, e.g. switching to 4 gives 30 days.
            initDay();
        }
    };

    DayPicker.OnChangeListener day_onchanghelistener = new DayPicker.OnChangeListener() {

        @Override
        public void onChange(int day) {
            selectDay = day;
        }
    };

    DatePicker.OnChangeListener dp_onchanghelistener = new DatePicker.OnChangeListener() {

        /**
         * @param day_of_week : 星期几
         */
        @Override
        public void onChange(int year, int month, int day, int day_of_week) {

            selectDay = day;
            // Replaces selectDate in the Chinese year-month-day form, so text written after a date
            // change differs from the dashed initial form.
            selectDate = year + "年" + month + "月" + day + "日"+ DatePicker.getDayOfWeekCN(day_of_week);// 2015年9月13日星期日

            // Keeps the key pieces for the yyyyMMddHH check in step with the wheel.
            textYear = String.format("%04d", year);
            textMonth = String.format("%02d", month);
            textDay = String.format("%02d", day);
            textDayOfW = DatePicker.getDayOfWeekCN(day_of_week);
        }

    };
    TimePicker.OnChangeListener tp_onchanghelistener = new TimePicker.OnChangeListener() {

        @Override
        public void onChange(int hour) {
            // Updates both the display text and the padded key piece, so every popup using tp_test
            // sees the new hour.
            selectTime = (hour + "");
            selectHour = hour;
            textHour = String.format("%02d", hour);
        }
    };
    /**
     * Receives the accepted time in epoch seconds from modifyMoonHour.
     */
    public interface timeCallBack {
        public void onCallBack(long time_stamp);
    }

}
