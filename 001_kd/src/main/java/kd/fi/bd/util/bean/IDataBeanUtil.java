/*
 * Reflection helpers built on commons-beanutils' BeanUtilsBean2, with one shared instance per
 * context class loader. The field collectors walk from a class up through its superclasses.
 * addChildItemToMap uses the inherited property accessors to index a child by its key and link it
 * back to its parent. The static helpers look up getters, setters, constructors and classes by
 * name: the getter, setter and method lookups turn any failure into null, while the constructor
 * and class lookups throw IllegalArgumentException.
 */
package kd.fi.bd.util.bean;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.data.IDataValueUtil;

import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.ContextClassLoaderLocal;

public class IDataBeanUtil extends BeanUtilsBean2 {

	/**
	 * ContextClassLoaderLocal keeps a separate instance for each context class loader, created by
	 * initialValue on the first get.
	 */
	private static final ContextClassLoaderLocal<IDataBeanUtil> BEANS_BY_CLASSLOADER =
			new ContextClassLoaderLocal<IDataBeanUtil>() {
				@Override
				protected IDataBeanUtil initialValue() {
					return new IDataBeanUtil();
				}
			};

	public static IDataBeanUtil getInstance() {
		return BEANS_BY_CLASSLOADER.get();
	}

	public static void setInstance(final IDataBeanUtil newInstance) {
		BEANS_BY_CLASSLOADER.set(newInstance);
	}

	/**
	 * Walks up the class chain until getSuperclass returns null, collecting the fields declared at
	 * each level, subclass fields first; a null class returns null.
	 */
	public <A> Field[] getAllNestedFields(Class targetBean) {
		if (targetBean == null) {
			return null;
		}
		Field[] currentBeanFields;
		List<Field> fieldList = new ArrayList<>();
		while (targetBean != null) {
			if ((currentBeanFields = targetBean.getDeclaredFields()) != null) {
				fieldList.addAll(Arrays.asList(currentBeanFields));
			}
			targetBean = targetBean.getSuperclass();
		}
		// An empty result comes back as an empty array.
		return fieldList.toArray(new Field[0]);
	}

	/**
	 * Same walk as getAllNestedFields, keeping only annotated fields; levels with no match add
	 * nothing, because getAnnotationFields returns null for them.
	 */
	public <A extends Annotation> Field[] getAllNestedAnnotationFields(Class targetBean,
																	   Class<A> annotationClass) {
		if (targetBean == null || annotationClass == null) {
			return null;
		}
		Field[] currentBeanFields;
		List<Field> fieldList = new ArrayList<Field>();
		while (targetBean != null) {
			if ((currentBeanFields = this.getAnnotationFields(targetBean, annotationClass))
					!= null) {
				fieldList.addAll(Arrays.asList(currentBeanFields));
			}
			targetBean = targetBean.getSuperclass();
		}
		// An empty result comes back as an empty array.
		return fieldList.toArray(new Field[0]);
	}

	/**
	 * Get the annotated fields declared directly on the class
	 */
	public <A extends Annotation> Field[] getAnnotationFields(Class targetBean,
															  Class<A> annotationClass) {
		if (targetBean == null || annotationClass == null) {
			return null;
		}
		// i counts matches in a buffer sized for all declared fields, which is then trimmed.
		// Example: 5 fields with 2 annotated gives a buffer of 5 and a result of 2. No fields or
		// no matches returns null, not an empty array.
		int i = 0;
		Field[] fields = targetBean.getDeclaredFields();
		if (fields == null || fields.length < 1) {
			return null;
		}
		fields = new Field[fields.length];
		for (Field field : targetBean.getDeclaredFields()) {
			if (field.isAnnotationPresent(annotationClass)) {
				fields[i++] = field;
			}
		}
		Field[] result = null;
		if (i > 0) {
			result = new Field[i];
			System.arraycopy(fields, 0, result, 0, i);
		}
		return result;
	}

	public <A extends Annotation> Field getFirstAnnotationField(Class targetBean,
																Class<A> annotationClass) {
		Field[] fields = getAnnotationFields(targetBean, annotationClass);
		// Returns the first element of getAnnotationFields, or null when nothing is annotated.
		return fields == null || fields.length < 1 ? null : fields[0];
	}

	/**
	 * targetMap put（key = idValue； value = childItem）
	 *
	 * @param targetObject     父级
	 * @param targetObjectId   父级ID
	 */
	public <T> Map<String, T> addChildItemToMap(Object targetObject,
												Object targetObjectId, Map<String, T> targetMap, T childItem,
												String keyPropertyName,
												String parentPropertyName, String parentIdPropertyName) throws KDBizException {
		// A null child returns the map unchanged, which may be null. A null map is replaced by an
		// insertion-ordered LinkedHashMap, so callers must use the returned map.
		if (childItem == null) {
			return targetMap;
		} else if (targetMap == null) {
			targetMap = new LinkedHashMap<>();
		}
		try {
			// idValue
			targetMap.put(
					String.valueOf(this.getSimpleProperty(childItem, keyPropertyName)),
					childItem);
			if (parentPropertyName != null) {
				// item.parent = targetObject
				setProperty(childItem, parentPropertyName, targetObject);
			}
			if (parentIdPropertyName != null) {
				// item.parent ID = targetObjectId
				setProperty(childItem, parentIdPropertyName, targetObjectId);
			}
		} catch (Exception ex) {
			// Any reflection failure, including one after the put has already happened, is
			// rethrown as KDBizException with an empty error code.
			throw new KDBizException(ex,
					new ErrorCode("", ex.getLocalizedMessage()));
		}
		return targetMap;
	}


	/**
	 * The method name is "get" plus propertyName exactly as given, so "Name" finds getName; only
	 * public no-arg methods are found, and any failure yields null.
	 */
	public static Object invokeGetMethod(Object sourceObj, String propertyName) {
		if (sourceObj == null || propertyName == null) {
			return null;
		}
		Method method;
		try {
			method = sourceObj.getClass().getMethod("get" + propertyName);
			return method.invoke(sourceObj);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Parameter types come from the runtime classes of the arguments, so a setter declared with a
	 * primitive or a supertype, or a null argument, is not matched and null is returned; otherwise
	 * the setter's own return value is passed back, which is null for void setters.
	 */
	public static Object invokeSetMethod(Object sourceObj, String propertyName,
										 Object... params) {
		if (sourceObj == null || propertyName == null) {
			return null;
		}
		Method method;
		try {
			Class[] classes = null;
			if (params != null && params.length > 0) {
				classes = new Class[params.length];
				for (int i = 0; i < params.length; i++) {
					classes[i] = params[i].getClass();
				}
			}
			method = sourceObj.getClass().getMethod("set" + propertyName, classes);
			return method.invoke(sourceObj, params);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Finds only public methods with no parameters, inherited ones included.
	 */
	public static Method getMethod(Class srcClass, String methodName) {
		if (srcClass == null || methodName == null) {
			return null;
		}
		Method method;
		try {
			method = srcClass.getMethod(methodName);
			return method;
		} catch (Exception ex) {
			return null;
		}
	}

	public static Method getMethod(Object sourceObj, String methodName) {
		if (sourceObj == null) {
			return null;
		}
		return getMethod(sourceObj.getClass(), methodName);
	}

	public static <T> Constructor<T> getConstructor(final Class<T> clazz,
													final Class... parameterTypes) {
		try {
			return clazz.getConstructor(parameterTypes);
		} catch (final Exception ex) {
			throw new IllegalArgumentException(
					String.format("Class[%s] not support parameterTypes[%s] Constructor!",
							clazz, Arrays.toString(parameterTypes)),
					ex);
		}
	}

	/**
	 * With arguments, the constructor is matched on the arguments' runtime classes; with none, the
	 * public no-arg constructor is used. Any failure becomes IllegalArgumentException.
	 */
	public static <T> T getClassNewInstance(Class<T> classType, Object... objects) {
		if (classType == null) {
			return null;
		}
		try {
			T result;
			if (objects != null && objects.length > 0) {
				Class[] paramTypes = new Class[objects.length];
				for (int i = 0; i < objects.length; i++) {
					paramTypes[i] = objects[i].getClass();
				}
				result = getConstructor(classType, paramTypes).newInstance(objects);
			} else {
				result = classType.newInstance();
			}
			return result;
		} catch (final Exception ex) {
			throw new IllegalArgumentException(
					String.format("Class[%s] not support parameterTypes[%s] Constructor!",
							classType,
							Arrays.toString(objects)),
					ex);
		}
	}

	/**
	 * 根据类型的完整名称，获取类型
	 *
	 * @param classFullName 类型的完整名称
	 * @return 名称为NULL时返回NULL，类型不存在时抛出IllegalArgumentException
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassByName(String classFullName) {
		if (classFullName == null) {
			return null;
		}
		Class<T> result = null;
		try {
			// Class.forName loads through this class's loader and initializes the class.
			result = (Class<T>) Class.forName(classFullName);
			return result;
		} catch (Exception ex) {
			throw new IllegalArgumentException(String.format("Invalid Class Name: %s", classFullName), ex);
		}
	}

	/**
	 * 根据类型的完整名称，获取类型
	 * @param valueArray 数组参数
	 * @param accessIndex 类型完整名称所在valueArray中的下标
	 * @return 名称为NULL时返回NULL，类型不存在时抛出IllegalArgumentException
	 */
	public static <T> Class<T> getClassByName(final Object[] valueArray, final int accessIndex) {
		// The name is read from valueArray at accessIndex through IDataValueUtil.getString, then
		// resolved as in the single-argument overload.
		return getClassByName(IDataValueUtil.getString(valueArray, accessIndex));
	}
}
