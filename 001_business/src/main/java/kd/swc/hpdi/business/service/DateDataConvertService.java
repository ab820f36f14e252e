/*
 * Converts imported text to a Date through a single, lazily created instance. It tries a
 * milliseconds form before the fixed patterns, and returns null when nothing fits.
 */
package kd.swc.hpdi.business.service;

import java.text.ParseException;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DateDataConvertService implements IDataConvertService<Date> {

    private static final Log LOGGER = LogFactory.getLog(DateDataConvertService.class);

    /**
     * Each pattern is tried only on text of exactly its length: 19, 10 and 10 characters.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};

    private DateDataConvertService() {}

    private static class Load {
        private static DateDataConvertService instance = new DateDataConvertService();
    }

    public static final DateDataConvertService getInstance() {
        return Load.instance;
    }

    /**
     * Parses data[0] as "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "yyyy/MM/dd", or as milliseconds;
     * null when it is empty or fits none.
     */
    @Override
    public Date convert(String... data) {
        if (data == null || data.length == 0 || SWCStringUtils.isEmpty(data[0])) {
            return null;
        }
        String text = data[0].trim();
        // Nine or more digits are read as milliseconds. An eight-digit run fails this test and
        // matches no pattern length, so it gives null. A digit string too long for a long makes
        // parseLong throw NumberFormatException.
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PATTERNS) {
            // A 10-character text is tried against both 10-character patterns in order, and the
            // first one that parses wins.
            if (text.length() != pattern.length()) {
                continue;
            }
            try {
                return SWCDateTimeUtils.parseDate(text, pattern);
            } catch (ParseException ex) {
                // A parse failure is only logged, and the next pattern is tried.
                LOGGER.info("DateDataConvertService: {} is not {}", text, pattern);
            }
        }
        return null;
    }
}
