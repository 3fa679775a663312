/*
 * Shows Android dialogs for the Unity game and runs in-app purchases through the HMS pay agent. A
 * purchase maps a product id to a price, name and description, builds and RSA-signs a PayReq, and
 * caches its request id in MyActivity.sp with the value false. A signature-checked success is
 * delivered to Unity through paySuccessed. Certain return codes or a failed signature check fall
 * back to checkPay, which queries getOrderDetail for each cached false entry and clears entries
 * once they are resolved. The request id carries the product id after a dash, so a later query can
 * still deliver the right item.
 */
package com.ixderex.servise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.android.hms.agent.pay.handler.GetOrderHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.ixderex.main.MyActivity;
import com.ixderex.main.MyApplication;
import com.unity3d.player.UnityPlayer;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class MyDialog {
    /**
     * Builds the dialog on UnityPlayer.currentActivity. Only the positive button leads on to
     * MyActivity.showRewardAd, passing rewardParam through unchanged. The negative button only
     * closes the dialog.
     */
    public static void reward(final String rewardParam){
        AlertDialog.Builder trueBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        trueBuilder.setTitle("广告奖励");
        trueBuilder.setMessage("看广告获得钞票40,000");
        trueBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MyActivity.showRewardAd(rewardParam);
            }
        });
        trueBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        trueBuilder.create().show();
    }

    /**
     * Shows a single-button notice that has no callback beyond closing itself.
     */
    public static void noAds(){
        AlertDialog.Builder trueBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        trueBuilder.setMessage("暂无广告");
        trueBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        trueBuilder.create().show();
    }

    /**
     * These static fields are shared by every MyDialog instance. hw_pay writes them and then
     * passes them straight to createPayReq.
     */
    private static float amount ;
    private static String productName;
    private static String desc;
    /**
     * Static entry point that creates a throwaway instance, because hw_pay and the cache helpers
     * are instance methods.
     */
    public static void pay(final String productId){
        new MyDialog().hw_pay(productId);
    }
    public void hw_pay(final String productId){
        Log.i("myLog", "productId=="+productId);
        // Each known id sets the price in yuan together with its name and description. For
        // example, "300000" gives amount 15, which createPayReq formats as "15.00".
        switch(productId){
            case "40000":
                amount= 3 ;
                productName = "40000钞票";
                desc = "获得40000钞票";
                break;
            case "80000":
                amount= 6 ;
                productName = "80000钞票";
                desc = "获得80000钞票";
                break;
            case "300000":
                amount= 15 ;
                productName = "300000钞票";
                desc = "获得300000钞票";
                break;
            case "650000":
                amount= 25 ;
                productName = "650000钞票";
                desc = "获得650000钞票";
                break;
            case "double":
                amount = 4;
                productName = "永久的获取双倍钞票";
                desc = "永久的每次获得钞票是原来的两倍";
                break;
        }
        Log.i("Unity", "pay amount...");
        PayReq payReq = createPayReq(amount, productName, desc, productId);
        // The request is signed over PaySignUtil's sign string with the private key constant. Any
        // field changed after this line would not be covered by the signature.
        payReq.sign = PaySignUtil.rsaSign(PaySignUtil.getStringForSign(payReq), MyApplication.HW_PRIV_KEY);
        HMSAgent.Pay.pay(payReq, new PayHandler() {
            @Override
            public void onResult(int retCode, PayResultInfo payInfo) {
                // Delivery requires both retCode 0 and a PayResultInfo that passes the public-key
                // check. A success whose signature check fails is not dropped but re-verified
                // through checkPay.
                if (retCode == 0 && payInfo != null) {
                    // 判断签名是否成功
                    boolean checkRst = PaySignUtil.checkSign(payInfo, MyApplication.HW_PUBL_KEY);
                    MyActivity.showLog("pay: onResult: pay success and checksign=" + checkRst);
                    if (checkRst) {
                        paySuccessed(productId);
                    } else {
                        checkPay();
                    }
                } else if(retCode == -1005 ||
                        retCode == 30002 ||
                        retCode == 30005){
                    checkPay();
                } else {
                    MyActivity.showLog("0pay: onResult: pay fail=" + retCode);
                }
            }
        });
        MyActivity.showLog("1payReq.getRequestId()=" + payReq.getRequestId());
        // Marks the request as unverified so that checkPay can find it later. The entry is removed
        // only inside getOrderDetail's callback.
        addRequestIdToCache(payReq.getRequestId());
    }

    /**
     * param is not read. Confirming calls System.exit(0), which ends the whole process rather than
     * just the activity.
     */
    public static void exitGame(final String param){
        AlertDialog.Builder trueBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        trueBuilder.setTitle("退出游戏");
        trueBuilder.setMessage("确定要退出游戏吗");
        trueBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        trueBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        trueBuilder.create().show();
    }

    /**
     * 添加缓存的requestId，将未验证的订单放入本地缓存文件
     * @param requestId
     */
    private void addRequestIdToCache(String requestId) {
        SharedPreferences sp = MyActivity.sp;
        // commit() writes synchronously, so the entry is on disk before any later read of sp.
        sp.edit().putBoolean(requestId, false).commit();
    }

    /**
     * 从缓存中删除requestId
     *
     * @param requestId
     */
    private void removeCacheRequestId(String requestId) {
        SharedPreferences sp = MyActivity.sp;
        sp.edit().remove(requestId).commit();
    }

    /**
     * 检查本地缓存中是否有未验证的订单，有的话，进行验证
     */
    public void checkPay() {
        SharedPreferences sp = MyActivity.sp;
        // Every Boolean false value in MyActivity.sp is taken as a pending request id. Non-Boolean
        // values and true values are skipped.
        Map<String, ?> allUnCheckedPays = sp.getAll();
        Set<? extends Map.Entry<String, ?>> setAllUnChecked = allUnCheckedPays.entrySet();
        //未完成订单标识
        boolean hasUnConfirmedPayRecorder = false;
        for (Map.Entry<String, ?> ele : setAllUnChecked) {
            if (ele == null) {
                continue;
            }
            Object valueObj = ele.getValue();
            if (valueObj != null && valueObj instanceof Boolean) {
                Boolean valueBoolean = (Boolean) valueObj;
                if (!valueBoolean) {
                    String reqId = ele.getKey();
                    MyActivity.showLog("-1checkPay: reqId===" + reqId);
                    // One order query is started for each pending id. Each query's callback may
                    // itself call checkPay again, which rescans the whole cache.
                    getOrderDetail(reqId);
                    //发现未完成订单
                    hasUnConfirmedPayRecorder = true;
                }
            }
        }

        if (!hasUnConfirmedPayRecorder) {
            MyActivity.showLog("2checkPay: no pay to check");
        }
    }

    /**
     * 根据requestId，验证订单
     * @param requestId 唯一标识订单的id
     */
    public void getOrderDetail(String requestId) {
        // The id is copied into a final local so the anonymous handler can use it after this
        // method returns.
        final String reqId =requestId;
        OrderRequest request = new OrderRequest();
        MyActivity.showLog("3checkPay: begin=" + reqId);
        request.setRequestId(requestId);
        // The current millisecond time is included in the signed request, so every query carries a
        // fresh signature.
        request.setTime(String.valueOf(System.currentTimeMillis()));
        request.setKeyType("1");
        request.setMerchantId(MyApplication.HWCPID);
        request.sign = PaySignUtil.rsaSign(PaySignUtil.getStringForSign(request), MyApplication.HW_PRIV_KEY);
        HMSAgent.Pay.getOrderDetail(request, new GetOrderHandler() {
            @Override
            public void onResult(int retCode, OrderResult checkPayResult) {
                MyActivity.showLog("4checkPay: requId=" + reqId + "  retCode=" + retCode);
                // A result counts only when the return code inside it matches retCode. A null
                // result or a mismatch leads to a requery.
                if (checkPayResult != null && checkPayResult.getReturnCode() == retCode) {
                    if (retCode == 0) {
                        // 验证签名
                        boolean checkRst = PaySignUtil.checkSign(checkPayResult, MyApplication.HW_PUBL_KEY);
                        if (checkRst) {
                            // 验证签名通过后，发货
                            MyActivity.showLog("5checkPay: Pay successfully, distribution of goods");
                            //requestId 中 "-" 之后的部分是商品id
                            String customerId = reqId.substring(reqId.indexOf("-")+1,reqId.length());
                            paySuccessed(customerId);
                        } else {
                            MyActivity.showLog("6checkPay: Failed to verify signature, pay failed");
                        }
                        // 返回正确，订单完成，删除缓存记录
                        removeCacheRequestId(checkPayResult.getRequestId());
                    } else if (retCode == 30012 ||
                            retCode == 30013 ||
                            retCode == 30002) {
                        MyActivity.showLog("7checkPay: Pay failed. errorCode=" + retCode + "  errMsg=" + checkPayResult.getReturnDesc());
                        //需要继续验证
                        checkPay();
                    } else if(retCode == 30005){
                        MyActivity.showLog("8checkPay: A network problem caused the payment to fail. errorCode=" + retCode + "  errMsg=" + checkPayResult.getReturnDesc());
                        //需要继续验证
                        checkPay();
                    } else {
                        MyActivity.showLog("9checkPay: Pay failed. errorCode=" + retCode + "  errMsg=" + checkPayResult.getReturnDesc());
                        // 失败时，删除缓存订单
                        removeCacheRequestId(reqId);
                    }
                } else {
                    MyActivity.showLog("10checkPay: Pay failed. errorCode=" + retCode);
                    checkPay();
                }
            }
        });
    }

    private PayReq createPayReq(float amount, String productName, String desc , String productId) {
        PayReq payReq = new PayReq();
        //requestId用于唯一标识一笔交易：时间戳加五位随机码，防止同一时刻多次点击生成相同的requestId
        DateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        // nextInt() % 100000 lies in -99999..99999, and the next line folds negatives, giving
        // 0..99999. %05d then pads the number, so 42 becomes "00042", and the id is always the
        // timestamp plus five digits.
        int random = new SecureRandom().nextInt() % 100000;
        random = random < 0 ? -random : random;
        String requestId = format.format(new Date());
        requestId = String.format("%s%05d", requestId, random);
        // Two-decimal string form of the price, for example 6 becomes "6.00". It is built before
        // any other fields are set.
        String amountstr = String.format("%.2f", amount);
        payReq.productName = productName;

        //接入HMSSDK的应用ID
        payReq.applicationID =MyApplication.HWAPPID;
        //订单号后附商品id，查单时据此发货
        payReq.requestId = requestId + "-" + productId;
        payReq.amount = amountstr;
        payReq.merchantId = MyApplication.HWCPID;
        payReq.serviceCatalog = "X5";
        payReq.merchantName = "示例公司";
        payReq.sdkChannel = 1;

        // 接口版本
        payReq.urlVer = "2";
        payReq.productDesc = desc;
        payReq.currency = "CNY";
        payReq.country = "CN";
        payReq.extReserved = "示例公司";
        return payReq;
    }

    /**
     * Sends the id to the Unity object "StoreEvents", method "DoReward". Both the direct pay path
     * and the order-query path deliver through here.
     */
    public static void paySuccessed(final String prodectId){
        UnityPlayer.UnitySendMessage("StoreEvents", "DoReward", prodectId);
    }
}
