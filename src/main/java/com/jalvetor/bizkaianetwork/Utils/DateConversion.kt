package com.jalvetor.bizkaianetwork.Utils

import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date texts. Server dates ("USA") are "yyyy-MM-dd HH:mm:ss"; Long timestamps from the server
 * (created_at) are epoch seconds.
 */
object DateConversion {

    private const val USA = "yyyy-MM-dd HH:mm:ss"
    private const val DASH = "dd-MM-yyyy"

    private fun locale(context: Context?): Locale =
        context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()

    /** Epoch seconds to a medium date and short time in the app's language. */
    fun getMidDateTime(context: Context, seconds: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale(context)).format(Date(seconds * 1000))

    /** Epoch seconds to "day short-month hour:minute", e.g. "7 mar. 14:05". */
    fun getMidDateTimeMonthShort(context: Context?, seconds: Long): String =
        SimpleDateFormat("d MMM HH:mm", locale(context)).format(Date(seconds * 1000))

    /** Milliseconds to the on-screen date. */
    fun getDashMidDateTime(context: Context, millis: Long): String =
        SimpleDateFormat(DASH, Locale.US).format(Date(millis))

    /** Milliseconds to the server's date format. */
    fun getDashMidDateTimeUSA(context: Context, millis: Long): String =
        SimpleDateFormat(USA, Locale.US).format(Date(millis))

    /** Server date to the on-screen date; text that does not parse is shown as it came. */
    fun USA_EUR(context: Context, date: String?): String {
        val d = parse(date) ?: return date ?: ""
        return SimpleDateFormat(DASH, Locale.US).format(d)
    }

    /** Server date to epoch milliseconds, 0 when missing or unreadable. */
    fun getTimestampUSADate(context: Context, date: String?): Long = parse(date)?.time ?: 0L

    private fun parse(date: String?): Date? =
        try { if (date == null) null else SimpleDateFormat(USA, Locale.US).parse(date) } catch (e: Exception) { null }
}
