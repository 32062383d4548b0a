/*
 * A null result, or any errcode other than "0000" such as "9999", counts as failure.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

public class ResultContant {
	public static boolean isSuccess(JSONObject result) {
		return result != null && "0000".equals(result.getString("errcode"));
	}
}
