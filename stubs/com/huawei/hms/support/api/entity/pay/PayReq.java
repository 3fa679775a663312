// Stand-in for the Huawei billing service's pay request entity (the billing service is not part of this build).
package com.huawei.hms.support.api.entity.pay;

public class PayReq {
    public String productName;
    public String productDesc;
    public String applicationID;
    public String requestId;
    public String amount;
    public String merchantId;
    public String serviceCatalog;
    public String merchantName;
    public int sdkChannel;
    public String urlVer;
    public String currency;
    public String country;
    public String extReserved;
    public String sign;

    public String getRequestId() {
        return requestId;
    }
}
