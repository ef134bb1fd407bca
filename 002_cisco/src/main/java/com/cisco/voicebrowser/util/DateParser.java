package com.cisco.voicebrowser.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tries one fixed pattern first, then the locale's FULL, LONG, MEDIUM and SHORT styles. The first
 * format that parses wins, and null means every format failed.
 */
public class DateParser {

    /** This is the date format used for VoiceBrowser date comparison */
    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz (zzz) yyy";

    /*
     * Constructor
     */
    public DateParser() {
    }

    /**
     * return Date object represented by value if parse successful
     * return null if parsing failed.
     */
    public static Date parseDate(String value, Locale locale) {
        Date date = null;

        // adding more date format parsing.
        DateFormat fdf = DateFormat.getDateInstance(DateFormat.FULL, locale);
        DateFormat ldf = DateFormat.getDateInstance(DateFormat.LONG, locale);
        DateFormat mdf = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        // DateFormat.parse(String) only needs the start of the text to match; trailing text is
        // ignored.
        try {
            DateFormat rdf = new SimpleDateFormat(DATE_FORMAT);
            date = rdf.parse(value);
        } catch (ParseException e) {
            try {
                date = fdf.parse(value);
            } catch (ParseException e1) {
                try {
                    date = ldf.parse(value);
                } catch (ParseException e2) {
                    try {
                        date = mdf.parse(value);
                    } catch (ParseException e3) {
                        try {
                            date = sdf.parse(value);
                        } catch (ParseException e4) {
                            date = null;
                        }
                    }
                }
            }
        }

        return date;

    }

    /**
     * return Date object represented by value if parse successful return null
     * if parsing failed. The parsing first tries the VoiceBrowser date format,
     * then the locale's full, long, medium and short time formats.
     */
    public static Date parseTime(String value, Locale locale) {
        // Same fallback order as parseDate, but with the locale's time styles.
        Date date = null;

        // adding more date format parsing.
        DateFormat ftf = DateFormat.getTimeInstance(DateFormat.FULL, locale);
        DateFormat ltf = DateFormat.getTimeInstance(DateFormat.LONG, locale);
        DateFormat mtf = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        DateFormat stf = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

        try {
            DateFormat rdf = new SimpleDateFormat(DATE_FORMAT);

            date = rdf.parse(value);
        } catch (ParseException e) {
            try {
                date = ftf.parse(value);
            } catch (ParseException e1) {
                try {
                    date = ltf.parse(value);
                } catch (ParseException e2) {
                    try {
                        date = mtf.parse(value);
                    } catch (ParseException e3) {
                        try {
                            date = stf.parse(value);
                        } catch (ParseException e4) {
                            date = null;
                        }
                    }
                }
            }
        }
        return date;
    }


    public static void main(String[] argv) {

    }
}
