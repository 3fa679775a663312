// Stand-in for the Huawei billing agent's order query handler (the billing service is not part of this build).
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.OrderResult;

public interface GetOrderHandler {
    void onResult(int retCode, OrderResult checkPayResult);
}
