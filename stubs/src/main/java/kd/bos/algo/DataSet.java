// Stand-in for the host platform's row cursor over a query result.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();
}
