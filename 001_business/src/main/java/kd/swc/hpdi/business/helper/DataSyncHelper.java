/*
 * Copies rows from a source database into a target table, driven by pairs of source and target
 * settings that are registered with add and run by execute. Each pair becomes a SettingGroup whose
 * own DataSyncEntity carries that group's rows from phase to phase. execute first validates every
 * group, then queries all groups, then applies each optional afterQuery hook, and only then
 * inserts every group in one transaction. Rows travel as maps keyed by lowercased column name and
 * are turned into arrays ordered by insertFields, so the selected column names must match the
 * insert field names. In diff mode, a row is skipped when its key already exists in the target
 * table or was already taken by an earlier row.
 */
package kd.swc.hpdi.business.helper;

import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *          数据迁移辅助类.
 *          从源库查询数据，并按配置写入目标库;
 *          具体使用:
 *          DataSyncHelper.build()
 *                        .add(new SourceSetting(DATA_SOURCE_CTX)
 *                              .fromTable("T_SWC_STATUS")
 *                              .route(xxx)
 *                              .where("fstatustype in (10,30)")
 *                              .selectFields("fid,fstatustype,fstatuscode,fisdefault,fname,fdescription,fenable,fmodifydate,fisinternal"),
 *                            new TargetSetting(DB_NAME)
 *                              .fromTable("T_SWC_STATUS")
 *                              .insertFields("fid,fstatustype,fstatuscode,fisdefault,fname,fdescription,fenable,fmodifydate,fisinternal")
 *                              .diffMode("fstatuscode,fname,fstatustype")
 *                  ).add(new SourceSetting(DATA_SOURCE_CTX)
 *                              .querySQL("SELECT .... FROM ..."),
 *                        new TargetSetting(DB_NAME)
 *                              .fromTable("T_SWC_STATUS")
 *                              .insertFields("fid,fstatustype,fstatuscode,fisdefault,fname,fdescription,fenable,fmodifydate,fisinternal")
 *                  )
 *                  .execute();
 *          其中:
 *              {@link SourceSetting#querySQL(String)}的优先级高于{@link SourceSetting#selectFields(String)}。
 *              SELECT结果为List<Map<String, Object>>，单条map对象都是针对单行记录，只存在field和field对应的数据，所以需要SELECT的字段与insert的字段一致。
 *
 */
public class DataSyncHelper {

    private static final Log LOGGER = LogFactory.getLog(DataSyncHelper.class);
    /**
     * Groups run in the order they were added, both when querying and when inserting.
     */
    private List<SettingGroup> settingGroups;

    private DataSyncHelper() {
    }

    private DataSyncHelper(List<SettingGroup> settingGroup) {
        this.settingGroups = settingGroup;
    }

    /**
     * 开启构建模式。
     * @return  DataSyncHelper对象.
     */
    public static DataSyncHelper build() {
        // The capacity of 10 is only the starting size; the list grows as groups are added.
        List<SettingGroup> settingGroups = new ArrayList<>(10);
        return new DataSyncHelper(settingGroups);
    }

    /**
     * 添加规则.
     * @param sourceSetting {@link SourceSetting}
     * @param targetSetting {@link TargetSetting}
     */
    public DataSyncHelper add(@NotNull SourceSetting sourceSetting, @NotNull TargetSetting targetSetting) {
        // The SettingGroup constructor creates a fresh DataSyncEntity, so each group's query
        // results stay separate.
        this.settingGroups.add(new SettingGroup(sourceSetting, targetSetting));
        return this;
    }

    /**
     * Runs each group's source SQL and stores the rows in that group's entity; no insert starts
     * until every group has been queried.
     */
    private DataSyncHelper query() {
        for (SettingGroup settingGroup : settingGroups) {
            SourceSetting sourceSetting = settingGroup.getSourceSetting();
            DataSyncEntity entity = settingGroup.getEntity();
            List<Map<String, Object>> sourceData = SWCDbUtil.query(sourceSetting.getDbRoute(), sourceSetting.buildSQL(), null, resultSet -> {
                // 多条记录
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                List<String> nameSet = new ArrayList<>(16);
                for (int i = 1; i <= columnCount; i++) {
                    // Names are lowercased with Locale.ROOT so that they match the lowercased
                    // insertFields and uniqueIndex entries used later as map keys, without
                    // locale-specific case rules.
                    nameSet.add(metaData.getColumnName(i).toLowerCase(Locale.ROOT));
                }
                List<Map<String, Object>> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    // 单条记录 ==> Map<name, value>
                    Map<String, Object> tempMap = new LinkedHashMap<>(columnCount * 2);
                    for (String name : nameSet) {
                        // JDBC looks up column labels case-insensitively, so reading by the
                        // lowercased name still finds the column.
                        tempMap.put(name, resultSet.getObject(name));
                    }
                    result.add(tempMap);
                }
                return result;
            });
            entity.setQueryResult(sourceData);
        }
        return this;
    }

    /**
     * Without a hook, the raw query result passes through unchanged; with one, its return value
     * replaces the rows, so the hook must return a list that getInsertParams can iterate.
     */
    private DataSyncHelper afterQuery() {
        for (SettingGroup settingGroup : settingGroups) {
            SourceSetting sourceSetting = settingGroup.getSourceSetting();
            DataSyncEntity entity = settingGroup.getEntity();
            Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQueryFunction = sourceSetting.getAfterQueryFunction();
            List<Map<String, Object>> afterQuery = afterQueryFunction == null
                    ? entity.getQueryResult()
                    : afterQueryFunction.apply(entity.getQueryResult());
            entity.setAfterQueryResult(afterQuery);
        }
        return this;
    }

    /**
     * 执行.
     */
    public void execute() {
        // Validation happens before any database access, so one misconfigured group stops the
        // whole run before anything is read or written.
        validate();
        // Order matters: afterQuery reads the results that query stored, and insert reads the
        // results that afterQuery stored.
        this.query().afterQuery().insert();
    }

    private void validate() {
        Assert.notEmpty(settingGroups, "settingGroups can not bu null.");
        // The index i in the messages identifies which added group failed.
        for (int i = 0; i < settingGroups.size(); i++) {
            SettingGroup settingGroup = settingGroups.get(i);
            SourceSetting sourceSetting = settingGroup.getSourceSetting();
            TargetSetting targetSetting = settingGroup.getTargetSetting();
            Assert.notNull(sourceSetting, "settingGroups " + i + " element sourceSetting can not be null.");
            Assert.notNull(targetSetting, "settingGroups " + i + " element targetSetting can not be null.");
            sourceSetting.validate();
            targetSetting.validate();
        }
    }

    /**
     * The hook receives the insert field names and the positional rows, and whatever it returns is
     * what gets batch-inserted, so each returned array must keep the insertFields order and length
     * to fit the placeholders; without a hook, the rows pass unchanged.
     */
    private List<Object[]> beforeInsert(TargetSetting targetSetting, List<Object[]> insertParams) {
        BiFunction<List<String>, List<Object[]>, List<Object[]>> beforeInsertFunction = targetSetting.getBeforeInsertFunction();
        if (beforeInsertFunction == null) {
            beforeInsertFunction = (fields, maps) -> maps;
        }
        return beforeInsertFunction.apply(targetSetting.getInsertFields(), insertParams);
    }

    private void insert() {
        // 开启事务
        try (TXHandle required = TX.required()) {
            try {
                for (SettingGroup settingGroup : settingGroups) {
                    TargetSetting targetSetting = settingGroup.getTargetSetting();
                    List<Object[]> insertParams = settingGroup.getEntity().getInsertParams(targetSetting);
                    // An empty parameter list skips both the hook and the batch for that group,
                    // for example when diff mode finds that every source row already exists.
                    if (CollectionUtils.isEmpty(insertParams)) {
                        continue;
                    }
                    List<Object[]> objects = beforeInsert(targetSetting, insertParams);
                    SWCDbUtil.executeBatch(targetSetting.getDbRoute(), targetSetting.buildSQL(), objects);
                }
            } catch (Exception ex) {
                LOGGER.info("insert data error.", ex);
                // Marking rollback before rethrowing undoes the batches that earlier groups wrote
                // in this same transaction.
                required.markRollback();
                // The ErrorCode has an empty code and carries the original exception's message.
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }

    /**
     * 数据实体.
     */
    private static class DataSyncEntity {

        DataSyncEntity() {
        }

        /**
         * sql查询的结果.
         */
        private List<Map<String, Object>> queryResult;

        private List<Map<String, Object>> getQueryResult() {
            return queryResult;
        }

        private void setQueryResult(List<Map<String, Object>> queryResult) {
            this.queryResult = queryResult;
        }

        /**
         * 组装insert参数.
         *
         *
         */
        private List<Object[]> getInsertParams(TargetSetting targetSetting) {
            // 数据落地的模式
            String insertType = targetSetting.getInsertType();
            // Builds one Object[] per row in insertFields order; in diff mode it first loads the
            // existing keys from the target table and drops rows whose key is already present.
            Set<String> diffKeySet = Collections.emptySet();
            List<String> uniqueIndex = targetSetting.getUniqueIndex();
            // The mode is compared case-insensitively with "diff"; any other value, including the
            // default "all", inserts every row.
            boolean diffMode = "diff".equalsIgnoreCase(insertType);
            if (diffMode) {
                // Selects only the uniqueIndex columns from the whole target table and joins each
                // row's values with "_", so for uniqueIndex fstatuscode,fname a row ("A01",
                // "Draft") becomes the key "A01_Draft".
                diffKeySet = SWCDbUtil.query(targetSetting.getDbRoute(),
                        MessageFormat.format("SELECT {0} FROM {1}", String.join(",", uniqueIndex), targetSetting.getTable()),
                        null, resultSet -> {
                    Set<String> result = new HashSet<>(16);
                    while (resultSet.next()) {
                        List<String> tempKey = new ArrayList<>(10);
                        for (String index : uniqueIndex) {
                            // getString returns null for SQL NULL, and String.join writes it as
                            // "null", which is the same text String.valueOf gives for a missing or
                            // null source value.
                            tempKey.add(resultSet.getString(index));
                        }
                        // Only an empty uniqueIndex gives an empty key, and TargetSetting.validate
                        // rules that out in diff mode.
                        if (CollectionUtils.isEmpty(tempKey)) {
                            continue;
                        }
                        result.add(String.join("_", tempKey));
                    }
                    return result;
                });
            }

            List<String> insertFields = targetSetting.getInsertFields();
            List<Map<String, Object>> queryResult = getAfterQueryResult();
            // The capacity is twice the row count, which already covers every row, so the list
            // never resizes here.
            List<Object[]> result = new ArrayList<>(queryResult.size() * 2);
            for (Map<String, Object> objectMap : queryResult) {
                if (diffMode) {
                    // The source key is built the same way, from the lowercased field names, so a
                    // match needs the string forms of the values to be identical on both sides.
                    String tempKey = uniqueIndex.stream().map(item -> String.valueOf(objectMap.get(item))).collect(Collectors.joining("_"));
                    // add returns false both for keys already in the target and for keys taken by
                    // an earlier source row in this run, so only the first occurrence of a
                    // duplicate is inserted.
                    if (!diffKeySet.add(tempKey)) {
                        continue;
                    }
                }
                // 按insertFields的顺序取出单行的值
                result.add(insertFields.stream().map(objectMap::get).toArray());
            }
            return result;
        }

        /**
         * after Query 之后的结果,默认情况下insert params与queryResult一致.
         */
        private List<Map<String, Object>> afterQueryResult;

        private List<Map<String, Object>> getAfterQueryResult() {
            return afterQueryResult;
        }

        private void setAfterQueryResult(List<Map<String, Object>> afterQueryResult) {
            this.afterQueryResult = afterQueryResult;
        }
    }

    /**
     * 查询组.
     */
    public static class SettingGroup {

        /**
         * Created in the constructor and never replaced by the add path, it holds this group's
         * query and afterQuery results between phases.
         */
        private DataSyncEntity entity;

        private SourceSetting sourceSetting;
        private TargetSetting targetSetting;

        private SourceSetting getSourceSetting() {
            return sourceSetting;
        }

        private void setSourceSetting(SourceSetting sourceSetting) {
            this.sourceSetting = sourceSetting;
        }

        private TargetSetting getTargetSetting() {
            return targetSetting;
        }

        private void setTargetSetting(TargetSetting targetSetting) {
            this.targetSetting = targetSetting;
        }

        private void setEntity(DataSyncEntity entity) {
            this.entity = entity;
        }

        private DataSyncEntity getEntity() {
            return entity;
        }

        private SettingGroup() {
        }

        private SettingGroup(SourceSetting sourceSetting, TargetSetting targetSetting) {
            this.sourceSetting = sourceSetting;
            this.targetSetting = targetSetting;
            this.entity = new DataSyncEntity();
        }
    }

    /**
     * 数据源查询设置.
     */
    public static class SourceSetting {
        private DBRoute dbRoute;
        private String table;
        private List<String> selectFields;
        /**
         * The default condition keeps the generated WHERE clause valid when where is never called.
         */
        private String condition = "1 = 1";
        /**
         * When it is non-empty it is run as given, and table, selectFields and condition are
         * ignored.
         */
        private String querySQL;
        private Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQueryFunction;

        private DBRoute getDbRoute() {
            return dbRoute;
        }

        private String getTable() {
            return table;
        }

        private List<String> getSelectFields() {
            return selectFields;
        }

        private String getCondition() {
            return condition;
        }

        public SourceSetting fromTable(String table) {
            this.table = table;
            return this;
        }

        public SourceSetting querySQL(String querySQL) {
            this.querySQL = querySQL;
            return this;
        }

        public SourceSetting where(String condition) {
            this.condition = condition;
            return this;
        }

        public SourceSetting route(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
            return this;
        }

        public SourceSetting selectFields(String selectFields) {
            if (SWCStringUtils.isEmpty(selectFields)) {
                throw new NullPointerException("selectFields can not be null.");
            }
            // For " fid, FName" this gives [fid, fname]; unlike diffMode, empty entries from
            // consecutive commas are kept.
            this.selectFields = Arrays.stream(selectFields.trim().split(",")).map(item -> item.trim().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toList());
            return this;
        }

        public SourceSetting afterQuery(Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQueryFunction) {
            this.afterQueryFunction = afterQueryFunction;
            return this;
        }

        /**
         * Without querySQL, fromTable T_SWC_STATUS and selectFields "fid,fname" produce "SELECT
         * fid,fname FROM T_SWC_STATUS WHERE 1 = 1".
         */
        private String buildSQL() {
            if (!SWCStringUtils.isEmpty(querySQL)) {
                return querySQL;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(selectFields.stream().collect(Collectors.joining(","))).append(" FROM ")
                    .append(table).append(" WHERE ").append(condition);
            return sql.toString();
        }

        private void validate() {
            Assert.notNull(dbRoute, "SourceSetting dbRoute can not be null.");
            // Table and fields are required only when no querySQL is set, which matches the
            // precedence in buildSQL.
            if (SWCStringUtils.isEmpty(querySQL)) {
                Assert.notNull(table, "SourceSetting table can not be null.");
                Assert.notEmpty(selectFields, "SourceSetting selectFields can not be null.");
            }
        }

        private SourceSetting() {
        }

        public SourceSetting(DBRoute route) {
            this.dbRoute = route;
        }

        private Function<List<Map<String, Object>>, List<Map<String, Object>>> getAfterQueryFunction() {
            return afterQueryFunction;
        }
    }

    /**
     * Describes where rows are written: the route, table and ordered insert fields, plus an
     * optional hook on the positional rows and an optional diff mode keyed by uniqueIndex.
     */
    public static class TargetSetting {
        private DBRoute dbRoute;
        private String table;
        private List<String> insertFields;
        private BiFunction<List<String>, List<Object[]>, List<Object[]>> beforeInsertFunction;
        // 插入类型，全量(all)，差异(diff)
        private String getInsertType() {
            return insertType;
        }

        // 插入类型
        private String insertType = "all";

        // 唯一索引
        private List<String> uniqueIndex;

        /**
         * This is set only by diffMode and is null in the default "all" mode.
         */
        private List<String> getUniqueIndex() {
            return uniqueIndex;
        }

        private TargetSetting() {
        }

        public TargetSetting(DBRoute route) {
            this.dbRoute = route;
        }

        private DBRoute getDbRoute() {
            return dbRoute;
        }

        public TargetSetting beforeInsert(BiFunction<List<String>, List<Object[]>, List<Object[]>> beforeInsertFunction) {
            this.beforeInsertFunction = beforeInsertFunction;
            return this;
        }

        private String getTable() {
            return table;
        }

        private List<String> getInsertFields() {
            return insertFields;
        }

        public TargetSetting fromTable(String table) {
            this.table = table;
            return this;
        }

        public TargetSetting route(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
            return this;
        }

        /**
         * Switches to diff mode and sets the key columns: trimmed, lowercased and with blanks
         * removed, so " fstatuscode, FName ," gives [fstatuscode, fname]; input that is only
         * commas leaves the list empty, and validate then rejects it.
         */
        public TargetSetting diffMode(String uniqueIndex) {
            Assert.notNull(uniqueIndex);
            String[] split = uniqueIndex.trim().split(",");
            this.uniqueIndex = Arrays.stream(split).map(item -> item.trim().toLowerCase(Locale.ROOT))
                    .filter(SWCStringUtils::isNotEmpty).collect(Collectors.toList());
            this.insertType = "diff";
            return this;
        }

        /**
         * There is one placeholder per insert field, matching the array length built in
         * getInsertParams; fields fid,fname on table T give "INSERT INTO
         * T(fid,fname)VALUES(?,?);".
         */
        private String buildSQL() {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(table)
                    .append("(").append(insertFields.stream().collect(Collectors.joining(","))).append(")")
                    .append("VALUES(").append(insertFields.stream().map(item -> "?").collect(Collectors.joining(",")))
                    .append(");");
            return sql.toString();
        }

        public TargetSetting insertFields(String selectFields) {
            Assert.isTrue(!SWCStringUtils.isEmpty(selectFields), "selectFields can not be null.");
            // Lowercasing makes these names match the map keys built from the query's column
            // names; a name with no matching column inserts null.
            insertFields = Arrays.stream(selectFields.trim().split(",")).map(item -> item.trim().toLowerCase(Locale.ROOT))
                    .collect(Collectors.toList());
            return this;
        }

        private BiFunction<List<String>, List<Object[]>, List<Object[]>> getBeforeInsertFunction() {
            return beforeInsertFunction;
        }

        private void validate() {
            Assert.notNull(dbRoute, "TargetSetting dbRoute can not be null.");
            Assert.notNull(table, "TargetSetting table can not be null.");
            Assert.notEmpty(insertFields, "TargetSetting insertFields can not be null.");
            // Diff mode needs at least one key column, because an empty key would make every row's
            // key the same empty string.
            if ("diff".equalsIgnoreCase(insertType)) {
                Assert.isTrue(!CollectionUtils.isEmpty(this.uniqueIndex),
                        "insertType is diff, the TargetSetting uniqueIndex can not be empty.");
            }
        }
    }
}
