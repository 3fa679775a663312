// Stand-in for the Huawei billing agent and its pay service (the billing service is not part of this build).
// The service answers unpaid, with a final failure code, on the main thread. Only a test's own call to
// answerPaid(true) makes it answer paid; its answers are then signed with the service's own key, which the
// app does not hold.
package com.huawei.android.hms.agent;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.android.hms.agent.pay.handler.GetOrderHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class HMSAgent {
    public static class Pay {
        /** The service's final answer for an order that was not paid. */
        public static final int UNPAID = 30099;

        private static boolean paid = false;
        private static KeyPair serviceKey;

        public static void answerPaid(boolean answerPaid) {
            paid = answerPaid;
        }

        public static void pay(PayReq payReq, final PayHandler handler) {
            Log.i("HMSAgent", "pay " + PaySignUtil.getStringForSign(payReq));
            final PayResultInfo info = new PayResultInfo();
            info.requestId = payReq.requestId;
            info.amount = payReq.amount;
            info.returnCode = paid ? 0 : UNPAID;
            info.sign = paid ? sign(info) : null;
            answer(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(info.returnCode, paid ? info : null);
                }
            });
        }

        public static void getOrderDetail(OrderRequest request, final GetOrderHandler handler) {
            Log.i("HMSAgent", "getOrderDetail " + PaySignUtil.getStringForSign(request));
            final OrderResult result = new OrderResult();
            result.requestId = request.requestId;
            result.returnCode = paid ? 0 : UNPAID;
            result.returnDesc = paid ? "paid" : "order not paid";
            result.sign = paid ? sign(result) : null;
            answer(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(result.returnCode, result);
                }
            });
        }

        private static void answer(Runnable answer) {
            new Handler(Looper.getMainLooper()).post(answer);
        }

        private static String sign(Object entity) {
            try {
                if (serviceKey == null) {
                    serviceKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            return PaySignUtil.rsaSign(PaySignUtil.getStringForSign(entity),
                    Base64.getEncoder().encodeToString(serviceKey.getPrivate().getEncoded()));
        }
    }
}
