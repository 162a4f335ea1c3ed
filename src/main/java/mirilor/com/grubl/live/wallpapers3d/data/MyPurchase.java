/*
 * Wraps a purchase record given as a JSON string and a signature. The constructor sorts records
 * into two kinds. Marker signatures carry a SKU as the JSON argument and get a timestamp appended,
 * so no two records share a signature. Ordinary records have their JSON parsed for orderId and
 * productId. The getters test the same marker prefixes to choose between returning raw strings and
 * reading parsed fields.
 */
package mirilor.com.grubl.live.wallpapers3d.data;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class MyPurchase {
    private final String mOriginalJson;
    /**
     * Not final because marker signatures are extended with a timestamp in the constructor;
     * signatureCopy keeps the value as passed.
     */
    private String mSignature;
    private final String originalJsonCopy;
    private final String signatureCopy;
    private JSONObject mParsedJson = null;
    private JSONObject fallbackJson = null;


    /**
     * A null signature throws NullPointerException at the first equals; for a non-marker
     * signature, malformed JSON throws JSONException.
     */
    public MyPurchase(String originalJson, String signature)
            throws JSONException {
        mOriginalJson = originalJson;
        originalJsonCopy = originalJson;
        mSignature = signature;
        signatureCopy = signature;

        // Marker signatures carry no JSON to parse; the signature is made unique with a timestamp instead
        if (mSignature.equals("offer100") || mSignature.equals("fake4") || mSignature.equals("fake") ||
                mSignature.equals("rate") || mSignature.equals("fb_post") || mSignature.equals("premium") ||
                mSignature.startsWith("Huawei")) {
            mSignature += String.valueOf(System.currentTimeMillis());
        } else {
            mParsedJson = new JSONObject(originalJson);
            fallbackJson = new JSONObject(originalJson);

        }

    }

    /**
     * Uses startsWith rather than equals because the constructor appended milliseconds, so "rate"
     * is stored as "rate" followed by digits.
     */
    public String getOrderId() {
        // Marker purchases report their signature as the order id
        if (mSignature.startsWith("offer100") || mSignature.startsWith("fake4") || mSignature.startsWith("fake") ||
                mSignature.startsWith("rate") || mSignature.startsWith("premium") || mSignature.startsWith("fb_post") ||
                mSignature.startsWith("Huawei")) {
            return mSignature;
        }
        // optString returns an empty string when orderId is absent, rather than throwing.
        return mParsedJson == null || mParsedJson.toString().isEmpty() ? fallbackJson.optString("orderId") : mParsedJson.optString("orderId");
    }


    public String getSku() {
        // Marker purchases hold the SKU directly in the original JSON string
        if (mSignature.startsWith("offer100") || mSignature.startsWith("fake4") || mSignature.startsWith("fake") ||
                mSignature.startsWith("rate") || mSignature.startsWith("premium") || mSignature.startsWith("fb_post") ||
                mSignature.startsWith("Huawei")) {
            return mOriginalJson;
        }

        return mParsedJson == null || mParsedJson.toString().isEmpty() ? fallbackJson.optString("productId") : mParsedJson.optString("productId");
    }


    @Override
    public String toString() {
        // Falls back to the signature as passed when there is no JSON text to show.
        return mOriginalJson == null || mOriginalJson.isEmpty() ? "Purchase. Json: " + signatureCopy : "Purchase. Json: " + mOriginalJson;
    }
}
