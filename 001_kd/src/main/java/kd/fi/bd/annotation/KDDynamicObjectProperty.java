package kd.fi.bd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <h1>dynamicObject属性标识</h1>
 * 用于标记属性，仅用在属性上，表示该字段对应一个 DymanicObject 属性
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KDDynamicObjectProperty {

    /**
     * 对应 dyn 中的属性名
     */
    public String DymField() default "";

}
