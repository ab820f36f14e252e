/*
 * Turns the first given string into a Long by stripping every non-digit character, through a
 * singleton created lazily by the nested Load class.
 */
package kd.swc.hpdi.business.service;

import kd.swc.hsbp.common.util.SWCStringUtils;

public class LongDataConvertService implements IDataConvertService<Long> {

    private LongDataConvertService() {};

    private static class Load {
        private static LongDataConvertService instance = new LongDataConvertService();
    }

    public static final LongDataConvertService getInstance() {
        return Load.instance;
    }

    @Override
    public Long convert(String... data) {
        if (data == null || data.length == 0 || SWCStringUtils.isEmpty(data[0])) {
            return null;
        }
        // Signs and decimal points are stripped too, so "-12.5" gives 125; a digit run beyond Long
        // range makes Long.valueOf throw NumberFormatException.
        String replaceData = data[0].replaceAll("[^0-9]", "");
        if (SWCStringUtils.isEmpty(replaceData)) {
            return null;
        }
        return Long.valueOf(replaceData);
    }

}
