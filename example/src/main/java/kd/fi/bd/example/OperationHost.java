package kd.fi.bd.example;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The platform's part for validators and operation plug-ins. */
class OperationHost {

    static List<OperateErrorInfo> runValidator(AbstractValidator validator, JSONObject in, List<DynamicObject> entities) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(entities.get(i), i);
        }
        validator.setEntityKey(in.getString("entityName"));
        validator.setOperateKey(in.getString("operation"));
        validator.setOption(ExampleHost.option(in));
        validator.setDataEntities(extended);
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo();
    }

    static void printErrors(List<? extends IOperateInfo> errors) {
        System.out.println("errors: " + errors.size());
        for (IOperateInfo error : errors) {
            System.out.println("  [" + error.getPkValue() + "] " + error.getMessage());
        }
    }

    /** The operation's events in their order; entities that fail a validator are left out of the rest. */
    static void runOperation(AbstractOperationServicePlugIn plugin, JSONObject in) {
        String entity = in.getString("entityName");
        String operation = in.getString("operation");
        OperationResult result = new OperationResult();
        plugin.setEntityKey(entity);
        plugin.setOperateKey(operation);
        plugin.setOption(ExampleHost.option(in));
        plugin.setOperationResult(result);
        plugin.onPreparePropertys(new PreparePropertysEventArgs(new ArrayList<String>()));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugin.onAddValidators(validators);
        List<DynamicObject> entities = ExampleHost.dataEntities(in);
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            for (OperateErrorInfo error : runValidator(validator, in, entities)) {
                errors.add(error);
                entities.removeIf(obj -> String.valueOf(obj.getPkValue()).equals(String.valueOf(error.getPkValue())));
            }
        }
        printErrors(errors);
        DynamicObject[] objs = entities.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(objs);
        plugin.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            System.out.println("cancelled: " + before.getCancelMessage());
            return;
        }
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
        List<Object> ids = new ArrayList<>();
        if ("save".equals(operation)) {
            SaveServiceHelper.save(objs);
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
        } else if ("delete".equals(operation)) {
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
        }
        plugin.endOperationTransaction(new EndOperationTransactionArgs(objs));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(objs));
        plugin.onReturnOperation(new ReturnOperationArgs(result));
        System.out.println(operation + ": " + ids);
        System.out.println("result message: " + result.getMessage());
        printErrors(result.getAllErrorOrValidateInfo());
    }

    /** A convert (push) plug-in on the source rows of "entityName" named by "ids". */
    static void runConvert(AbstractConvertPlugIn plugin, JSONObject in) {
        throw new UnsupportedOperationException("convert kind not written yet");
    }
}
