/*
 * Reads and writes object fields by reflection and converts between camelCase field names and
 * upper-case underscore column names. Reads go through getClassField, which searches the runtime
 * class and then each superclass. setBeanProperty looks only at fields declared on the runtime
 * class and passes the value through valueTypeConvert before Field.set. getBeanValues joins the
 * field listing with the read path into name=value text, and the getter-based helpers build
 * accessor names with getBeanMethodName and getPrefix.
 */
package com.zaldavan.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 该类实现对JavaBean对象属性访问的操作．
 * 
 */
public class BeanHelper {

	/**
	 * 获得JavaBean属性访问方法名
	 * 
	 * @param prefix
	 *            方法名前缀
	 * @param propertyName
	 *            属性名
	 * @return 返回JavaBean属性的取值或者赋值方法名
	 */
	private static String getBeanMethodName(String prefix, String propertyName) {
		// Capitalises only the first character, e.g. ("get", "userName") gives getUserName; an
		// empty name throws at charAt(0), so callers check the length first.
		return prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
	}

	/**
	 * 取得JavaBean对象属性值
	 * 
	 * @param bean
	 *            JavaBean对象
	 * @param propertyName
	 *            JavaBean对象的属性名
	 * @return 返回propertyName指定的JavaBean对象属性名的属性值，若获取属性值失败，则返回Null
	 */
	public static Object getBeanProperty(Object bean, String propertyName) {
		// Null or empty names give null; otherwise the search climbs the class hierarchy, so
		// inherited private fields are found too.
		if (propertyName != null && propertyName.length() > 0) {
			Class cls = bean.getClass();
			return getClassField(bean, cls, propertyName);
		}
		return null;
	}

	public static Object getBeanProperty0(Object bean, String propertyName) {
		if (propertyName != null && propertyName.length() > 0) {
			Class cls = bean.getClass();
			try {
				Field field = cls.getDeclaredField(propertyName);
				field.setAccessible(true);
				return field.get(bean);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A field declared on c is made accessible and read; any failure retries on the superclass,
	 * until that is null past Object. A found field holding null also returns null without
	 * climbing, so a missing field and a null one look the same to callers.
	 */
	public static Object getClassField(Object bean, Class c, String fieldName) {
		if (c == null) return null;
		try {
			Field field = c.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(bean);
		} catch (Exception e) {
			Class superClass = c.getSuperclass();
			Object obj = getClassField(bean, superClass, fieldName);
			if (obj != null) return obj;
		}
		return null;
	}

	/**
	 * getMethod also finds inherited public accessors; every failure is swallowed and gives null.
	 */
	private static Object getBeanPropertyByMethod(Object bean, String propertyName) {
		if (propertyName != null && propertyName.length() > 0) {
			Class cls = bean.getClass();
			String prefix = getPrefix(cls, propertyName);
			String methodName = getBeanMethodName(prefix, propertyName);
			try {
				Method m = cls.getMethod(methodName);
				return m.invoke(bean);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Includes static and private fields declared on the runtime class, none inherited, in the
	 * order getDeclaredFields returns them.
	 */
	public static Iterator getBeanPropertyNames(Object bean) {
		Class cls = bean.getClass();
		Field[] fields = cls.getDeclaredFields();
		List fieldNames = new ArrayList();
		for (int i = 0; i < fields.length; i++) {
			fieldNames.add(fields[i].getName());
		}
		return fieldNames.iterator();
	}
	
	/**
	 * Gives text such as a=1,b=null, with commas only between entries.
	 */
	public static String getBeanValues(Object bean) {
		StringBuffer list = new StringBuffer();
		Iterator props = getBeanPropertyNames(bean);
		while(props.hasNext()){
			String propName = (String)props.next();
			Object propValue = getBeanProperty(bean,propName);
			list.append(propName).append("=").append(propValue);
			if(props.hasNext()){
				list.append(",");
			}
		}
		return list.toString();
	}

	private static Iterator getBeanPropertyNamesByMethod(Object bean) {
		Class cls = bean.getClass();
		Method[] methods = cls.getDeclaredMethods();
		List propList = new ArrayList();
		for (int i = 0; i < methods.length; i++) {
			String propName = getPropertyNameByMethod(methods[i]);
			if (propName == null) continue;
			propList.add(propName);
		}
		return propList.iterator();
	}

	/**
	 * is is chosen only when a public isX() returns primitive boolean; a Boolean return type, a
	 * missing method or any lookup failure gives get.
	 */
	private static String getPrefix(Class cls, String propertyName) {
		try {
			Method m = cls.getMethod(getBeanMethodName("is", propertyName));
			if (!m.getReturnType().isAssignableFrom(boolean.class)) { return "get"; }
			return "is";
		} catch (Exception e) {
			return "get";
		}
	}

	/**
	 * Needs no parameters, a name longer than three characters and a get or is prefix, with get
	 * checked first. The first letter after the prefix is lower-cased if A-Z, kept if a-z, and
	 * anything else rejects the method: getUserName gives userName, isActive gives active, get_x
	 * gives null, and isA fails the length check.
	 */
	private static String getPropertyNameByMethod(Method m) {
		if (m.getParameterTypes().length != 0) { return null; }
		String methodName = m.getName();
		if (methodName.length() <= 3) return null;
		if (!methodName.startsWith("is") && !methodName.startsWith("get")) {
			return null;
		}
		char[] cs = null;
		if (methodName.startsWith("get")) {
			cs = methodName.substring(3).toCharArray();
		} else if (methodName.startsWith("is")) {
			cs = methodName.substring(2).toCharArray();
		}
		if (cs[0] >= 'A' && cs[0] <= 'Z') {
			cs[0] = Character.toLowerCase(cs[0]);
		} else if (cs[0] >= 'a' && cs[0] <= 'z') {
		} else {
			return null;
		}
		return new String(cs);
	}

	public static void main(String[] args) {
		Object bean = new ParamSql.TextParam("name", 1, false);
		Iterator it = BeanHelper.getBeanPropertyNames(bean);
		while (it.hasNext()) {
			String pName = (String) it.next();
			System.out.print(pName + " ==== ");
			System.out.println("Name:"+BeanHelper.getBeanProperty(bean, pName).getClass().getName());
		}
	}

	/**
	 * 设置JavaBean对象属性值
	 * 
	 * @param bean
	 *            JavaBean对象
	 * @param propertyName
	 *            JavaBean对象的属性名
	 * @param propertyValue
	 *            JavaBean对象属性值
	 * @return 返回值为true，则为设置属性值成功，否则失败
	 */
	public static boolean setBeanProperty(Object bean, String propertyName, Object propertyValue) {
		// Returns false only for a null or empty name; otherwise it returns true or throws. A null
		// value converts to null, so the field is left as it was and true is still returned.
		if (propertyName != null && propertyName.length() > 0) {
			Class cls = bean.getClass();
			Field field = null;
			try {
				field = cls.getDeclaredField(propertyName);
				field.setAccessible(true);
				Class type = field.getType();
				Object value = valueTypeConvert(type, propertyValue);
				if(value != null){
					field.set(bean, value);					
				}
			} catch (Exception e) {
				String msg = "";
				// field is still null only when getDeclaredField failed, which gives
				// PropertyNotFoundException; failures after it was found, in conversion or
				// Field.set, become a RuntimeException naming the expected and provided types.
				if (field == null) {
					msg = "Can not find bean property [" + propertyName + "]";
					throw new PropertyNotFoundException(msg, e);
				}else{
					System.out.println("field:" + field + "| field.getType:" + field.getType()
					+ " |propertyValue:" + propertyValue);
				}
				msg = "Can not set bean property [" + propertyName + "], type [" + field.getType().getName()
						+ "] is desired, but type ["
						+ (propertyValue == null ? "null" : propertyValue.getClass().getName()) + "] is provided.";
				throw new RuntimeException(msg, e);
			}
			return true;
		}
		return false;
	}

	private static void setNullValue(Object bean, Field field)
			throws IllegalArgumentException,
			IllegalAccessException {
		Class type = field.getType();
		if (type.isAssignableFrom(int.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(long.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(float.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(double.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(byte.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(short.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(boolean.class)) {
			field.set(bean, null);
		} else if (type.isAssignableFrom(String.class)) {
			field.set(bean, null);
		}
	}
	
	/**
	 * A value already assignable is returned unchanged; int.class accepts only int, so an Integer
	 * for an int field is rebuilt in its branch. Numeric branches cast to Number, so the String
	 * "5" for an int throws ClassCastException, and narrowing follows Number, e.g. 300 as byte
	 * gives 44. Types without a branch get the value unchanged. Booleans are parsed from text,
	 * true only for "true" in any case.
	 */
	private static Object valueTypeConvert(Class type, Object propertyValue) {
		if(propertyValue == null){
			return null;
		}
		if(type.isAssignableFrom(propertyValue.getClass())){
			return propertyValue;
		}
		Object value = propertyValue;
		if (type.isAssignableFrom(int.class)) {
			value = new Integer(((Number) propertyValue).intValue());
		} else if (type.isAssignableFrom(long.class)) {
			value = new Long(((Number) propertyValue).longValue());
		} else if (type.isAssignableFrom(float.class)) {
			value = new Float(((Number) propertyValue).floatValue());
		} else if (type.isAssignableFrom(double.class)) {
			value = new Double(((Number) propertyValue).doubleValue());
		} else if (type.isAssignableFrom(byte.class)) {
			value = new Byte(((Number) propertyValue).byteValue());
		} else if (type.isAssignableFrom(short.class)) {
			value = new Short(((Number) propertyValue).shortValue());
		} else if (type.isAssignableFrom(boolean.class)) {
			value = Boolean.valueOf(propertyValue.toString());
		} else if (type.isAssignableFrom(String.class)) {
			value = propertyValue.toString();
		}
		return value;
	}


	/**
	 * The setter's parameter type must be exactly the value's runtime class, so an Integer will
	 * not find setX(int); propertyValue must be non-null, since getClass runs outside the try.
	 */
	private static boolean setBeanPropertyByMethod(Object bean, String propertyName,
			Object propertyValue) {
		if (propertyName != null && propertyName.length() > 0) {
			Class cls = bean.getClass();
			Class valueClass = propertyValue.getClass();
			String methodName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
			try {
				Method m = cls.getMethod(methodName, valueClass);
				m.invoke(bean, propertyValue);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 将jabvaBean属性名转换成对应的数据库标识符名 操作方法：将jabvaBean属性名全部转换成大写（除去变换时增加的附加字符）。
	 * 转换方法：在jabvaBean属性名各个大写字母字符前面加下划线（_）。
	 * example:ThisISProperty->THIS_I_S_PROPERTY
	 * 
	 * @param propertyName
	 *            jabvaBean属性名
	 * @return 返回对应的数据库标识符名
	 */
	public static String toColumnName(String propertyName) {
		// Every A-Z after the first character gets its own underscore before upper-casing:
		// userName becomes USER_NAME, and URL becomes U_R_L.
		if (propertyName == null) return null;
		if (propertyName.length() == 0) return "";
		String columnName = "";
		columnName += propertyName.charAt(0);
		for (int i = 1; i < propertyName.length(); i++) {
			char ch = propertyName.charAt(i);
			if (ch >= 'A' && ch <= 'Z') columnName += "_";
			columnName += ch;
		}
		return columnName.toUpperCase();
	}

	/**
	 * 将数据库标识符名转化成jabvaBean属性名 操作规则： 在标识符表达式中各字符全部转换成小写字母字符。
	 * 转换方法：对各个单独的标识符字符串中各字符段中未字母字符段头大写，并去掉下划线字符。 example:THIS_I_S_PROPERTY-
	 * >thisISProperty
	 * 
	 * @param columnName
	 *            数据库标识符名
	 * @return 返回对应的JavaBean属性名
	 */
	public static String toPropertyName(String columnName) {
		// The else binds to the inner if, so underscores are dropped; a character right after one
		// is upper-cased and all others are lower-cased. USER_NAME gives userName, A__B gives aB,
		// _ID gives _Id.
		if (columnName == null) return null;
		if (columnName.length() == 0) return "";
		String propertyName = "";
		propertyName += Character.toLowerCase(columnName.charAt(0));
		for (int i = 1; i < columnName.length(); i++) {
			char ch = columnName.charAt(i);
			char lastChar = columnName.charAt(i - 1);
			if (ch != '_') if (lastChar == '_') {
				propertyName += Character.toUpperCase(ch);
			} else {
				propertyName += Character.toLowerCase(ch);
			}
		}
		return propertyName;
	}
	
	/**
	 * Thrown by setBeanProperty when no field of that name is declared on the runtime class; the
	 * reflective failure is kept as the cause.
	 */
	public static class PropertyNotFoundException extends RuntimeException {

		private static final long serialVersionUID = -6449673488523089399L;

		public PropertyNotFoundException(String msg, Exception e) {
			super(msg, e);
		}
		
	}
}
