/*
 * Runs platform plug-ins outside the platform's own runtime. Each entry point reads a JSON
 * request, builds the event arguments, calls the plug-in's events in the platform's order, and
 * prints the outcome to standard output. The request supplies "entityName" and "operation", and
 * optionally "operateType", "ids" and the values that ExampleHost turns into entities and an
 * option. runOperation reuses the validator setup and the error conversion that runValidator uses,
 * so a validator sees the same keys either way.
 */
package kd.fi.bd.example;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The platform's part for validators, operation plug-ins and convert plug-ins. */
class OperationHost {

    /** A validator on the entities of the input ("ids", "dataEntities"): prints its errors. */
    static void runValidator(AbstractValidator validator, JSONObject in) {
        // Each entity is wrapped with its position in the list, so that error entries can be
        // traced back to the entity they refuse.
        ExtendedDataEntity[] extended = extended(ExampleHost.dataEntities(in));
        try {
            validate(validator, in, extended);
        } catch (KDBizException e) {
            // The exception is added to the validator's own result, so it is printed together with
            // any errors the validator had recorded before throwing.
            validator.getValidateResult().addErrorInfo(error(e));
        }
        printErrors(validator.getValidateResult().getAllErrorInfo());
    }

    /**
     * The index of each wrapper is its 0-based list position. For example, entities [a, b] give
     * wrappers with indexes 0 and 1. An empty list gives an empty array.
     */
    private static ExtendedDataEntity[] extended(List<DynamicObject> entities) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(entities.get(i), i);
        }
        return extended;
    }

    /** The operation type: "operateType", else the operation key. */
    private static String operateType(JSONObject in) {
        // containsKey is used instead of a null check, so an "operateType" key present with a null
        // value yields null rather than the operation key. For example, {"operation":"submit"}
        // gives "submit".
        return in.containsKey("operateType") ? in.getString("operateType") : in.getString("operation");
    }

    /**
     * Every setter runs before validate(), so the validator sees its entity, keys, option and
     * entities when its checks run.
     */
    private static void validate(AbstractValidator validator, JSONObject in, ExtendedDataEntity[] extended) {
        validator.setEntityKey(in.getString("entityName"));
        validator.setOperateKey(in.getString("operation"));
        validator.setOperateType(operateType(in));
        validator.setOption(ExampleHost.option(in));
        validator.setDataEntities(extended);
        validator.validate();
    }

    /**
     * The message of the exception becomes an entry at ErrorLevel.Error with an empty primary key.
     */
    private static OperateErrorInfo error(KDBizException e) {
        return new OperateErrorInfo("", ErrorLevel.Error, null, e.getMessage());
    }

    /**
     * An empty list prints only "errors: 0".
     */
    private static void printErrors(List<? extends IOperateInfo> errors) {
        System.out.println("errors: " + errors.size());
        for (IOperateInfo error : errors) {
            System.out.println("  [" + error.getPkValue() + "] " + error.getMessage());
        }
    }

    /**
     * The operation's events in their order: the plug-in's validators, then the transaction on the entities no
     * validator refused (none left: no transaction) with the standard work of the operation type on the entities the
     * plug-in hands on (rows it refuses fail the result), then the return; a KDBizException becomes an error of the
     * result.
     */
    static void runOperation(AbstractOperationServicePlugIn plugin, JSONObject in) {
        String entity = in.getString("entityName");
        // The plug-in and the host write into this one result object: the host marks refused rows
        // and merges the standard work into it.
        OperationResult result = new OperationResult();
        plugin.setEntityKey(entity);
        plugin.setOperateKey(in.getString("operation"));
        plugin.setOption(ExampleHost.option(in));
        plugin.setOperationResult(result);
        try {
            // The field list is new and empty, and the host does not read it afterwards.
            plugin.onPreparePropertys(new PreparePropertysEventArgs(new ArrayList<String>()));
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugin.onAddValidators(validators);
            // Only the entities that no validator refused go on. The refused ones are already
            // marked failed in the result.
            DynamicObject[] objs = validate(validators.getValidators(), in, ExampleHost.dataEntities(in), result);
            // When every entity is refused, no transaction event fires, but onReturnOperation
            // below still does.
            if (objs.length > 0) {
                BeforeOperationArgs before = new BeforeOperationArgs(objs);
                plugin.beforeExecuteOperationTransaction(before);
                // On cancel, the result fails with the plug-in's message. The begin, end and after
                // events and the standard work are all skipped.
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                } else {
                    // The entities are taken back from the event arguments after each event rather
                    // than reused from objs, so a plug-in that changes the set in one event
                    // changes what the next step receives.
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(before.getDataEntities());
                    plugin.beginOperationTransaction(begin);
                    objs = begin.getDataEntities();
                    OperationResult done = OperationServiceHelper.executeOperate(operateType(in), entity, objs,
                            plugin.getOption());
                    // Successful primary keys are merged even when the work failed in part. Bill
                    // numbers and errors are merged only on failure.
                    result.getSuccessPkIds().addAll(done.getSuccessPkIds());
                    if (!done.isSuccess()) {
                        result.setSuccess(false);
                        result.getBillNos().putAll(done.getBillNos());
                        result.getAllErrorInfo().addAll(done.getAllErrorInfo());
                    }
                    // The end and after events run whether or not the standard work succeeded.
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(objs));
                    plugin.afterExecuteOperationTransaction(new AfterOperationArgs(objs));
                }
            }
        } catch (KDBizException e) {
            // A KDBizException from any earlier step skips the steps still left, but the return
            // event and the printing below still run.
            result.setSuccess(false);
            result.addErrorInfo(error(e));
        }
        plugin.onReturnOperation(new ReturnOperationArgs(result));
        System.out.println(in.getString("operation") + ": " + result.getSuccessPkIds());
        System.out.println("success: " + result.isSuccess() + ", message: " + result.getMessage());
        printErrors(result.getAllErrorOrValidateInfo());
    }

    /**
     * Runs the validators in priority order on one batch, each seeing the results of the earlier ones; the entities
     * with an error (by position) are marked failed in the result, the others go on as the validators hold them.
     */
    private static DynamicObject[] validate(List<AbstractValidator> validators, JSONObject in, List<DynamicObject> entities,
            OperationResult result) {
        ExtendedDataEntity[] extended = extended(entities);
        // The list held by the event arguments is sorted in place, with the lowest priority value
        // first.
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority));
        for (AbstractValidator validator : validators) {
            // Earlier errors are copied into each validator's context before it runs, so a later
            // validator can see which rows are already refused.
            for (ValidateResult earlier : result.getValidateResult().getValidateErrors()) {
                validator.getValidateContext().getValidateResults().addValidateError(earlier);
            }
            validate(validator, in, extended);
            result.getValidateResult().addValidateError(validator.getValidateResult());
        }
        // Positions are collected in a set, so an entity with several errors is counted once. For
        // example, with three entities and two errors at index 1, refused is {1}. Entities 0 and 2
        // go on, and the primary key of entity 1 is mapped to its "number" value in the bill
        // numbers.
        Set<Integer> refused = new HashSet<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                refused.add(info.getDataEntityIndex());
            }
        }
        List<DynamicObject> objs = new ArrayList<>();
        // The entities that go on keep their input order.
        for (ExtendedDataEntity dataEntity : extended) {
            if (refused.contains(dataEntity.getDataEntityIndex())) {
                result.setSuccess(false);
                result.getBillNos().put(dataEntity.getBillPkId(), dataEntity.getDataEntity().getString("number"));
            } else {
                objs.add(dataEntity.getDataEntity());
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /** A convert (push) plug-in on the source rows of "entityName" named by "ids": the rows it lets through or what it refused. */
    static void runConvert(AbstractConvertPlugIn plugin, JSONObject in) {
        String entity = in.getString("entityName");
        plugin.setSrcMainType(EntityMetadataCache.getDataEntityType(entity));
        List<QFilter> filters = new ArrayList<>();
        // The initial filter restricts the source rows to the ids given in the request. The
        // plug-in may add to these filters or replace them through the event arguments.
        filters.add(new QFilter("id", "in", ExampleHost.plainList(in.getJSONArray("ids"))));
        BeforeGetSourceDataEventArgs e = new BeforeGetSourceDataEventArgs(filters);
        try {
            plugin.beforeGetSourceData(e);
        } catch (KDBizException ex) {
            System.out.println("refused: " + ex.getMessage());
            return;
        }
        // The primary keys are queried with the filters as the plug-in left them, not with the
        // initial id filter alone.
        System.out.println("source rows: " + QueryServiceHelper.queryPrimaryKeys(entity, e.getQFilters().toArray(new QFilter[0]), null, -1));
    }
}
