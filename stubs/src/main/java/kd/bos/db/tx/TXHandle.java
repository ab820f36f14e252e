// Stand-in for the host platform's transaction handle: no real transaction, nothing is undone.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void commit() {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
