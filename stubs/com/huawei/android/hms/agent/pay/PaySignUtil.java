// Stand-in for the Huawei billing agent's signing helper (the billing service is not part of this build).
// It signs and checks for real: SHA256withRSA over the entity's fields, sorted by name, as key=value&...
package com.huawei.android.hms.agent.pay;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class PaySignUtil {
    private static final String ALGORITHM = "SHA256withRSA";

    /** The entity's public fields but the signature, sorted by name, as name=value joined by '&'. */
    public static String getStringForSign(Object entity) {
        Map<String, String> fields = new TreeMap<>();
        for (Field field : entity.getClass().getFields()) {
            try {
                Object value = field.get(entity);
                if (!field.getName().equals("sign") && !Modifier.isStatic(field.getModifiers()) && value != null) {
                    fields.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        return content.toString();
    }

    /** Signs the content with a Base64 PKCS#8 RSA private key; null when the key can't sign. */
    public static String rsaSign(String content, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            Log.e("PaySignUtil", "rsaSign failed: " + e);
            return null;
        }
    }

    /** Checks a result's signature with a Base64 X.509 RSA public key; false when it can't be verified. */
    public static boolean checkSign(Object result, String publicKey) {
        try {
            String sign = (String) result.getClass().getField("sign").get(result);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(key);
            signature.update(getStringForSign(result).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            Log.e("PaySignUtil", "checkSign failed: " + e);
            return false;
        }
    }
}
