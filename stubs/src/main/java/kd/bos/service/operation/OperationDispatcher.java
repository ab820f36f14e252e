// Stand-in for the host platform's operation service: finds an operation's type and op plug-ins in the project's metadata and runs its whole lifecycle.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;

import standin.MetadataLines;

/**
 * The operations metadata is every classpath file {@value #METADATA}; one line per operation:
 * {@code entity[,entity...] operationKey operationType operationName [plugInClass ...]}.
 * An operation key with no line has no plug-ins and, when it is a type's name, that type.
 */
public final class OperationDispatcher {

    public static final String METADATA = "hpdi-operations.txt";

    private static final Log LOG = LogFactory.getLog(OperationDispatcher.class);

    /** The type's effect: a status field and its value; save, delete and donothing are handled apart. */
    private static final Map<String, String[]> STATUS_EFFECTS = new HashMap<>();

    static {
        STATUS_EFFECTS.put("submit", new String[] {"status", "B"});
        STATUS_EFFECTS.put("unsubmit", new String[] {"status", "A"});
        STATUS_EFFECTS.put("audit", new String[] {"status", "C"});
        STATUS_EFFECTS.put("unaudit", new String[] {"status", "A"});
        STATUS_EFFECTS.put("enable", new String[] {"enable", "1"});
        STATUS_EFFECTS.put("disable", new String[] {"enable", "0"});
        STATUS_EFFECTS.put("discard", new String[] {"status", "F"});
    }

    private static Map<String, Operation> operations;

    private OperationDispatcher() {
    }

    private static final class Operation {
        private final String type;
        private final String name;
        private final List<String> plugIns;

        private Operation(String type, String name, List<String> plugIns) {
            this.type = type;
            this.name = name;
            this.plugIns = plugIns;
        }
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        Operation operation = find(entity, operationKey);
        OperateOption opOption = option != null ? option : OperateOption.create();
        OperationResult result = new OperationResult();
        DynamicObject[] rows = dataEntities != null ? dataEntities : new DynamicObject[0];
        if (rows.length == 0) {
            return result;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<DynamicObject, Map<String, Object>> loaded = new HashMap<>();
        for (DynamicObject row : rows) {
            loaded.put(row, new HashMap<>(row.getValues()));
        }
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(operation, entityType, opOption, result);
        try {
            List<String> fieldKeys = new ArrayList<>();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.setDataEntities(rows);
                plugIn.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
            }
            rows = validate(operationKey, entity, operation, entityType, plugIns, rows, opOption, result);
            if (rows.length == 0) {
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.setDataEntities(rows);
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, rows));
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, rows);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.setDataEntities(beginArgs.getDataEntities());
                plugIn.beginOperationTransaction(beginArgs);
            }
            rows = beginArgs.getDataEntities() != null ? beginArgs.getDataEntities() : new DynamicObject[0];
            applyEffect(operation.type, entity, entityType, rows, loaded);
            List<Object> pkIds = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                pkIds.add(row.getPkValue());
            }
            result.setSuccessPkIds(pkIds);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.setDataEntities(rows);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, rows));
            }
            if ("delete".equals(operation.type)) {
                // Removed as the transaction ends: a plug-in that saves the rows in
                // endOperationTransaction would update rows that no longer exist.
                DataStore.delete(entity, pkIds.toArray());
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.setDataEntities(rows);
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, rows));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onReturnOperation(new ReturnOperationArgs(result));
            }
        } catch (RuntimeException e) {
            // No database transaction surrounds the steps above, so rows that applyEffect or
            // DataStore.delete already wrote stay written when a later plug-in throws; the
            // platform runs these steps in a transaction that it rolls back on failure.
            LOG.error("operation " + operationKey + " on " + entity + " failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** Runs the validators the plug-ins add; rows they report drop out (all rows under option strictvalidation). */
    private static DynamicObject[] validate(String operationKey, String entity, Operation operation,
            MainEntityType entityType, List<AbstractOperationServicePlugIn> plugIns, DynamicObject[] rows,
            OperateOption option, OperationResult result) {
        List<AbstractValidator> validators = new ArrayList<>();
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(rows, validators);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(addArgs);
        }
        if (validators.isEmpty()) {
            return rows;
        }
        Map<DynamicObject, ExtendedDataEntity> extended = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            extended.put(row, new ExtendedDataEntity(row));
        }
        ExtendedDataEntity[] all = extended.values().toArray(new ExtendedDataEntity[0]);
        List<ExtendedDataEntity> failed = new ArrayList<>();
        ValidateContext context = new ValidateContext(entityType);
        for (AbstractValidator validator : validators) {
            validator.initialize(all, option, operationKey, entity, operation.name, context, result);
            validator.validate();
            failed.addAll(validator.getFalseDataEntities());
        }
        if (failed.isEmpty()) {
            return rows;
        }
        result.setMessage(ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11", "bos-mservice-operation"));
        if ("true".equals(option.getVariableValue("strictvalidation", "false"))) {
            return new DynamicObject[0];
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (Map.Entry<DynamicObject, ExtendedDataEntity> entry : extended.entrySet()) {
            if (!failed.contains(entry.getValue())) {
                passed.add(entry.getKey());
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(Operation operation, MainEntityType entityType,
            OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>(operation.plugIns.size());
        for (String className : operation.plugIns) {
            try {
                AbstractOperationServicePlugIn plugIn =
                        (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.initialize(entityType, option, result);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("op plug-in " + className + " can't be created", e);
            }
        }
        return plugIns;
    }

    /**
     * The type's own effect inside the transaction: save stores the rows, a new row of a history-model
     * entity as its own business object (boid = its id) and current version; a status type sets its
     * field and writes it with the fields the plug-ins changed on the rows since the operation began.
     */
    private static void applyEffect(String type, String entity, MainEntityType entityType, DynamicObject[] rows,
            Map<DynamicObject, Map<String, Object>> loaded) {
        if ("save".equals(type)) {
            String[] model = EntityMetadataCache.model(entity);
            for (DynamicObject row : rows) {
                if (model != null && "history".equals(model[0]) && DataStore.find(entity, row.getPkValue()) == null) {
                    row.set("id", row.getLong("id") != 0L ? row.getLong("id") : DB.genLongId(entity));
                    row.set("boid", row.getLong("id"));
                    row.set("iscurrentversion", "1");
                }
            }
            DataStore.save(entity, rows);
        } else if (STATUS_EFFECTS.containsKey(type) && rows.length > 0) {
            String field = STATUS_EFFECTS.get(type)[0];
            if ("status".equals(field) && (rows[0].containsProperty("billstatus")
                    || entityType.getProperties().containsKey("billstatus"))) {
                field = "billstatus";
            }
            for (DynamicObject row : rows) {
                row.set(field, STATUS_EFFECTS.get(type)[1]);
                if (DataStore.find(entity, row.getPkValue()) == null) {
                    continue;
                }
                Map<String, Object> before = loaded.containsKey(row) ? loaded.get(row) : new HashMap<>();
                DynamicObject change = new DynamicObject(row.getDataEntityType());
                change.set("id", row.getPkValue());
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (value.getKey().equals(field) || !before.containsKey(value.getKey())
                            || before.get(value.getKey()) != value.getValue()) {
                        change.set(value.getKey(), value.getValue());
                    }
                }
                DataStore.save(entity, new DynamicObject[] {change});
            }
        }
    }

    private static Operation find(String entity, String operationKey) {
        Operation operation = load().get(entity + " " + operationKey);
        if (operation != null) {
            return operation;
        }
        String type = "save".equals(operationKey) || "delete".equals(operationKey)
                || STATUS_EFFECTS.containsKey(operationKey) ? operationKey : "donothing";
        return new Operation(type, operationKey, Collections.<String>emptyList());
    }

    private static synchronized Map<String, Operation> load() {
        if (operations != null) {
            return operations;
        }
        Map<String, Operation> loaded = new HashMap<>();
        for (String line : MetadataLines.read(METADATA)) {
            String[] parts = line.split("\\s+");
            Operation operation = new Operation(parts[2], parts[3],
                    Arrays.asList(Arrays.copyOfRange(parts, 4, parts.length)));
            for (String entity : parts[0].split(",")) {
                loaded.put(entity + " " + parts[1], operation);
            }
        }
        operations = loaded;
        return operations;
    }
}
