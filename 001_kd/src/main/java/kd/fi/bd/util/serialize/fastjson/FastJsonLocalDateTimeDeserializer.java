/*
 * Lets fastjson write a Date as its epoch-millisecond long and read such a long back into a Date.
 */
package kd.fi.bd.util.serialize.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * 支持fastjson反序列化Date
 * 
 *
 */
public class FastJsonLocalDateTimeDeserializer implements ObjectDeserializer, ObjectSerializer {

	@Override
	public Date deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
		// 反序列化 <-
		Long timeValue = (Long) parser.parseObject(long.class);
		// A null parsed value gives a null Date rather than an error.
		Date result = null;
		if (timeValue != null) {
			result = new Date(timeValue);
		}
		return result;
	}

	@Override
	public int getFastMatchToken() {
		return 0;
	}

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
			throws IOException {
		// 序列化->
		final long result = object instanceof Date ? ((Date) object).getTime() : -1L;
		serializer.out.writeLong(result);
	}

}
