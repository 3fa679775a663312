// Stand-in for the Huawei billing service's order query entity (the billing service is not part of this build).
package com.huawei.hms.support.api.entity.pay;

public class OrderRequest {
    public String requestId;
    public String time;
    public String keyType;
    public String merchantId;
    public String sign;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
