/*
 * Converts imported text to a Boolean through a single, lazily created instance.
 */
package kd.swc.hpdi.business.service;

import kd.swc.hsbp.common.util.SWCStringUtils;

public class BooleanDataConvertService implements IDataConvertService<Boolean> {

    private BooleanDataConvertService() {}

    /**
     * The JVM initialises this holder once, on the first getInstance call, which creates the
     * instance.
     */
    private static class Load {
        private static BooleanDataConvertService instance = new BooleanDataConvertService();
    }

    public static final BooleanDataConvertService getInstance() {
        return Load.instance;
    }

    /**
     * "1" and "true" (any case) give true, other text false; null when data[0] is empty.
     */
    @Override
    public Boolean convert(String... data) {
        if (data == null || data.length == 0 || SWCStringUtils.isEmpty(data[0])) {
            return null;
        }
        String text = data[0].trim();
        // The text is trimmed first, so " TRUE " gives true, while "yes" or "2" give false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
