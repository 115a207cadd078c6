package vip.ylyw.crmapi.api.models.results;

import com.alibaba.fastjson.JSONObject;
import com.ralbevex.webapi.response.ApiResult;

/**
 * The server's reply {"code":200,"msg":"...","company":...}: code 200 is success, msg the error text
 * and company the payload.
 */
public class JsonResult extends JSONObject implements ApiResult<Object> {

    /**
     * The raw "company" value, whatever its JSON type.
     */
    @Override
    public Object getData() {
        return get("company");
    }

    @Override
    public String getError() {
        return getString("msg");
    }

    @Override
    public boolean isSuccess() {
        // getIntValue gives 0 for a missing code, so a reply without one is a failure.
        return getIntValue("code") == 200;
    }
}
