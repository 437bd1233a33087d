/*
 * Converts epoch milliseconds into day counts and formatted strings, and computes ages from
 * "yyyyMMdd" birth dates. All formatting and calendar arithmetic use the device's default time
 * zone and locale.
 */
package jp.co.bravazo.android.fortune_lib.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateUtility {

    private DateUtility() {
        super();
    }

    /**
     * 2つのDateのミリ秒期間から、[日]の差を計算する
     * @param dateFrom
     * @param dateTo
     * @return
     */
    public static int diffDays(long dateFrom, long dateTo) {
        // Integer division truncates toward zero: 36 hours (129,600,000 ms) gives 1, and a
        // negative span of 1.5 days gives -1.
        int dayDiff = (int) ((dateTo - dateFrom) / 86400000L);
        return dayDiff;
    }



    /**
     * 任意の日付フォーマットに沿って、Dateを文字列に変換する
     * @param date     変換元の日付
     * @param format    変換後の日付フォーマット
     * @return
     */
    public static String convertDateToString(long date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 日付フォーマットに沿って、Dateを文字列に変換する
     * @param data 変換元の日付
     * @return
     */
    public static String convertDateToString(long data) {
        String format = "yyyyMMdd_HHmmss_SSS";
        return convertDateToString(data, format);
    }

    public static List<String> getDateStrings(long time, int day) {
        // Returns "yyyyMMdd" strings for day consecutive calendar days, starting with the day that
        // contains time. A day of 0 gives an empty list, and a negative day throws
        // IllegalArgumentException from the ArrayList constructor.
        List<String> dateStrings = new ArrayList<String>(day);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        for (int i = 0; i < day; i++) {
            String dateString = sdf.format(cal.getTime());
            dateStrings.add(dateString);
            // Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a month is
            // followed by the 1st of the next.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dateStrings;
    }

    /**
     * 生年月日から年齢を計算する
     * @param birthDate
     * @return
     */
    public static int calcAge(String birthDate) {
        // Subtracts the birth year from the current year, then removes one if this year's birthday
        // has not arrived. For example, someone born in June and checked in May 24 years later
        // gives 24 - 1 = 23. Unparseable input gives 0.
        int age = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            Calendar birthday = Calendar.getInstance();
            birthday.setTime(sdf.parse(birthDate));

            Calendar today = Calendar.getInstance();

            age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);

            // Clearing YEAR on both calendars leaves them comparing only month, day and time of
            // day. The birthday sits at midnight, so on the birthday itself the new age already
            // counts.
            birthday.clear(Calendar.YEAR);
            today.clear(Calendar.YEAR);

            if (birthday.after(today)) {
                age--;
            }
        } catch (Exception e) {
            // 生年月日が不正な場合は０を返す
            age = 0;
        }
        return age;
    }
}
