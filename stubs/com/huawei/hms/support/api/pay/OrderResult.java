// Stand-in for the Huawei billing service's order query result entity (the billing service is not part of this build).
package com.huawei.hms.support.api.pay;

public class OrderResult {
    public int returnCode;
    public String returnDesc;
    public String requestId;
    public String sign;

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public String getRequestId() {
        return requestId;
    }
}
