/*
 * Sends a Volley JSON request for one of the traffic-situation server methods and hands the
 * payload found under "d" to a TrafficRequestListener, along with the request's
 * TrafficRequestType. The caller supplies the URL and optional body, and Volley errors go to the
 * listener without a type.
 */
package cz.ixvovo.android.network;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficRequest extends JsonObjectRequest {
    private TrafficRequestType mType;

    private TrafficRequestListener mListener;


    public TrafficRequest(String url, JSONObject jobj, final TrafficRequestListener listener,
                          TrafficRequestType type) {
        super(url, jobj, null, null);
        this.mType = type;
        this.mListener = listener;
    }

    public TrafficRequestType getTrafficRequestType() {
        return mType;
    }

    public TrafficRequestListener getTrafficListener() {
        return mListener;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // A missing or JSON-null "d" means no callback at all. A "d" that is not an object
            // throws JSONException, which is only printed, so the listener hears nothing in either
            // case.
            final JSONObject jsonrs = !response.isNull("d") ?
                    response.getJSONObject("d") : null;
            if (jsonrs != null && mListener != null) {
                mListener.onResponse(jsonrs,mType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void deliverError(VolleyError error) {
        if (mListener != null)
            mListener.onVolleyError(error);
    }


    /**
     * Each constant maps to a server method name that differs from it only in the case of its
     * first letter.
     */
    public enum TrafficRequestType {
        aktualniSituaceOkoli,
        aktualniSituaceOkoliUseky,
        situaceUsekyDefinice,
        situaceKomunikaceUseky,
        aktualniSituaceHledat,
        situaceOblibeneDleIDs;


        public String getMethodName() {
            switch (this) {
                case aktualniSituaceOkoli:
                    return "AktualniSituaceOkoli";
                case aktualniSituaceOkoliUseky:
                    return "AktualniSituaceOkoliUseky";
                case situaceUsekyDefinice:
                    return "SituaceUsekyDefinice";
                case situaceKomunikaceUseky:
                    return "SituaceKomunikaceUseky";
                case aktualniSituaceHledat:
                    return "AktualniSituaceHledat";
                case situaceOblibeneDleIDs:
                    return "SituaceOblibeneDleIDs";
            }
            return null;
        }
    }

    public interface TrafficRequestListener {
        void onResponse(final JSONObject response, TrafficRequestType type);

        /**
         * No type is passed here, so a listener shared by several requests cannot tell which one
         * failed.
         */
        void onVolleyError(VolleyError throwable);
    }
}
