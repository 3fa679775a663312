// Stand-in for the Huawei billing service's pay result entity (the billing service is not part of this build).
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
    public int returnCode;
    public String requestId;
    public String amount;
    public String sign;
}
