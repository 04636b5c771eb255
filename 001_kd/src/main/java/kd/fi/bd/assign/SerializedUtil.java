/*
 * Converts objects to and from Base64 text using standard Java object serialization.
 */
package kd.fi.bd.assign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class SerializedUtil {

	/**
	 * Expects text made by toSerializedString. Bad Base64, a broken stream or an unknown class all
	 * surface as a KDException with a system error code.
	 */
	public static Object fromSerializedString(String s) {
    	try {
    		ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
    		ObjectInputStream is = new ObjectInputStream(in);
    		return is.readObject();
    	}catch(Exception e) {
    		throw new KDException(e,BosErrorCode.systemError);
    	}
    }

	/**
	 * The object graph must be Serializable, otherwise the failure is wrapped in the same
	 * KDException.
	 */
	public static String toSerializedString(Object obj) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(obj);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}catch(Exception e) {
			throw new KDException(e,BosErrorCode.systemError);
		}
	}
}
