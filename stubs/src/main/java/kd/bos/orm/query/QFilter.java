// Stand-in for the host platform's query filter: a condition with and/or nests, evaluated by the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String IS_NULL = "is null";

    public static final String IS_NOT_NULL = "is not null";

    public static final String EMPTY_OR_NOT_EXISTS = "empty or not exists";

    private String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, IS_NULL, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, IS_NOT_NULL, null);
    }

    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, EMPTY_OR_NOT_EXISTS, null);
    }

    /** ANDs the filter into this one (in place) and returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** ORs the filter into this one (in place) and returns this. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters in order; with deep, also the nests of nested filters. */
    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value);
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return text.append(')').toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
