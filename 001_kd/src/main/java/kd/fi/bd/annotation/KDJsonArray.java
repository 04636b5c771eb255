package kd.fi.bd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记序列化里的 list 属性
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface KDJsonArray {

    /**
     * 标记序号，序列化必须按此顺序 升序
     */
    int seq() default 0;

    /**
     * 标记子模型类
     */
    String className() default "";


    /**
     * 对象模型转 javabean 反射用到的读取方法
     */
    String readMethod() default "";


    /**
     * javabean 转对象模型反射用到的写入方法
     */
    String writeMethod() default "";

}
