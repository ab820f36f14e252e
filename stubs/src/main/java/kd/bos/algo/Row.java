// Stand-in for the host platform's result row: values by column or field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    String getString(String name);

    Long getLong(String name);

    Date getDate(String name);

    BigDecimal getBigDecimal(String name);
}
