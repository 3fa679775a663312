// Stand-in for the Huawei billing agent's pay result handler (the billing service is not part of this build).
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.PayResultInfo;

public interface PayHandler {
    void onResult(int retCode, PayResultInfo payInfo);
}
